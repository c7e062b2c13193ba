package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoPlayer extends Module2 {
   private static final String[] names = new String[5];
   private static final Object[] cache = new Object[5];
   boolean running;
   boolean busy;
   private final BooleanSetting enabledTrigger = BooleanSetting.createLabeled(
      this, decodeText0(1448, 328505336080860L), false, decodeText1(1449, 328505336080860L)
   );
   private final BooleanSetting preferenceTrigger = BooleanSetting.createLabeled(
      this, decodeText2(1450, 328505336080860L), false, decodeText3(1451, 328505336080860L)
   );
   private final BooleanSetting pauseTrigger =
      BooleanSetting.createLabeled(
         this,
         decodeText4(1452, 328505336080860L),
         false,
         decodeText5(1453, 328505336080860L)
      );
   private final BooleanSetting activeTrigger = BooleanSetting.createLabeled(
      this, decodeText15(1454, 328505336080860L), false, decodeText16(1455, 328505336080860L)
   );
   private final RangeSetting scoreRange = RangeSetting.create(
      this, decodeText17(1456, 328505336080860L), decodeText18(1457, 328505336080860L), "", 0.0, 150.0, 200.0, 300.0, 5.0
   );
   private final ItemGroup cardFilter = ItemGroup.createGroupFromList(
      this, decodeText19(1458, 328505336080860L), decodeText20(1459, 328505336080860L), ItemGroup.COLOR_RED, Collections.emptyList()
   );
   private final Timer moveTimer = new Timer();
   private int selectedIndex;
   private ArrayList<Integer> pendingIndices;
   private final int[] priorityCodesB;
   private final int[] priorityCodesA;
   private final int[] priorityCodesD;
   private final int[] priorityCodesC;

   static {
      initTables();
   }

   public AutoPlayer() {
      super(TextPool.text(1446), -208, Category.COMBAT, TextPool.text(1447));
      this.running = false;
      this.busy = false;
      this.selectedIndex = -1;
      this.pendingIndices = new ArrayList<>();
      this.addSettings(this.enabledTrigger, this.preferenceTrigger, this.pauseTrigger, this.activeTrigger, this.scoreRange, this.cardFilter);
      if (GameVersion.getVersion() >= 35) {
         this.priorityCodesB = new int[]{};
         this.priorityCodesA = new int[]{623, 627, 631, 635, 639, 643};
         this.priorityCodesD = new int[]{};
         this.priorityCodesC = new int[]{};
      } else {
         this.priorityCodesB = new int[]{};
         this.priorityCodesA = new int[]{};
         this.priorityCodesD = new int[]{};
         this.priorityCodesC = new int[]{};
      }
   }

   private static void initTables() {
      Object[] entries = cache;
      entries[0] = "";
      entries[1] = int.class;
      names[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   public boolean isActive() {
      return this.isToggled() && this.running;
   }

   private ArrayList<Integer> filterCandidates(ArrayList<Integer> indices) {
      double bestLeftScore = 0.0;
      double bestAScore = 0.0;
      double bestBScore = 0.0;
      double bestCScore = 0.0;
      double bestDScore = 0.0;
      int bestLeftIndex = -1;
      int bestAIndex = -1;
      int bestBIndex = -1;
      int bestCIndex = -1;
      int bestDIndex = -1;
      ArrayList<Integer> filtered = new ArrayList<>();
      ProgramInfo info = new ProgramInfo(Game.getProgram().getValue());
      NameResolver view = info.getNameView();

      for (int idx = 0; idx < indices.size(); idx++) {
         CombatTarget slot = view.resolveAt(indices.get(idx));
         if (!slot.isNull()) {
            ObjectSource flags = slot.getFlags();
            if (!flags.isEmpty()) {
               if (flags.hasFlag(Settings3.FOOD)) {
                  filtered.add(indices.get(idx));
               } else if (flags.hasFlag(Settings3.TARGET)) {
                  double score = Config.score(slot);
                  if (score > bestLeftScore) {
                     bestLeftIndex = indices.get(idx);
                     bestLeftScore = score;
                  }
               } else if (flags.hasFlag(Settings3.WEAPON)) {
                  int type = this.classifyPriority(slot);
                  if (type != -1) {
                     Rating rating = new Rating(flags.getCode());
                     if (type == 8 && slot.getLabel().contains(decodeText23(1471, 328505336080860L))) {
                        double score = this.computeBonus(slot) + rating.size();
                        if (score > bestDScore) {
                           bestAIndex = (Integer)pendingIndices.get(idx);
                           bestDScore = score;
                        }
                     } else if (type == 7 && slot.getLabel().contains(decodeText24(1472, 328505336080860L))) {
                        double score = this.computeBonus(slot) + rating.size();
                        if (score > bestCScore) {
                           bestBIndex = (Integer)pendingIndices.get(idx);
                           bestCScore = score;
                        }
                     } else if (type == 6 && slot.getLabel().contains(decodeText25(1473, 328505336080860L))) {
                        double score = this.computeBonus(slot) + rating.size();
                        if (score > bestAScore) {
                           bestCIndex = (Integer)pendingIndices.get(idx);
                           bestAScore = score;
                        }
                     } else if (type == 5 && slot.getLabel().contains(decodeText26(1474, 328505336080860L))) {
                        double score = this.computeBonus(slot) + rating.size();
                        if (score > bestBScore) {
                           bestDIndex = (Integer)pendingIndices.get(idx);
                           bestBScore = score;
                        }
                     }
                  }
               } else {
                  filtered.add(indices.get(idx));
               }
            }
         }
      }

      filtered.add(bestLeftIndex);
      filtered.add(bestAIndex);
      filtered.add(bestBIndex);
      filtered.add(bestCIndex);
      filtered.add(bestDIndex);
      ArrayList<Integer> negativeOne = new ArrayList<>();
      negativeOne.add(-1);
      filtered.removeAll(negativeOne);
      return filtered;
   }

   @Override
   public void onUpdate(UpdateEvent event) {
      if (Client.INSTANCE.getModules().get(ProductionManager.class).hasPending()
         || Client.INSTANCE.getModules().get(ModuleB.class).isEnabled()
         || Client.INSTANCE.getModules().get(CandidateSorter.class).isEnabled()
         || Client.INSTANCE.getRoot().isReady()) {
         this.running = false;
      } else if (Game.getPlayer().isNull() || Game.getWorld().isNull()) {
         return;
      } else if (this.busy && this.pendingIndices.isEmpty()) {
         if (this.moveTimer.hasElapsed((long)Bounds4.value(this.scoreRange))) {
            this.running = true;
            Game.getPlayer().pressSlot();
            this.busy = false;
            this.selectedIndex = -1;
         }

         this.running = false;
      } else if (Game.getProgram().isNull() || !Game.getProgram().hasFlag(Settings3.TOOL)) {
         this.running = false;
      } else {
         ProgramInfo program = new ProgramInfo(Game.getProgram());
         if (this.enabledTrigger.compute() && !this.matchesTargetName(program)) {
            this.running = false;
         } else if (this.pauseTrigger.compute() || !this.isBoardClear()) {
            if (!this.pendingIndices.isEmpty()) {
               int nextIndex = this.pendingIndices.get(0);
               int penalty = this.scorePair(this.selectedIndex, nextIndex);
               if (this.moveTimer.hasElapsed((long)(Bounds4.value(this.scoreRange) + penalty))) {
                  this.running = true;
                  this.selectedIndex = nextIndex;
                  Game.getInputs().clickSlot(program.getHandle().getId(), nextIndex, 0, 1, Game.getPlayer());
                  this.moveTimer.start();
                  this.pendingIndices.remove(0);
               }
            } else {
               this.running = false;
               if (!this.pauseTrigger.compute()) {
                  this.busy = true;
                  this.moveTimer.start();
               }

               this.selectedIndex = -1;
               this.pendingIndices.clear();
               this.pendingIndices.clear();
               NameResolver view = program.getNameView();

               for (int pos = 0; pos < view.indexOf(); pos++) {
                  CombatTarget selected = view.resolveAt(pos);
                  if (!selected.isNull()) {
                     if (!selected.toString().contains(decodeText22(1460, 328505336080860L))) {
                        if (!this.cardFilter.matchesAny(selected, true) && (!this.preferenceTrigger.compute() || !this.isAllowedAction(selected))) {
                           this.pendingIndices.add(pos);
                        }
                     }
                  }
               }

               if (this.preferenceTrigger.compute()) {
                  this.pendingIndices = this.filterCandidates(this.pendingIndices);
               }

               if (this.activeTrigger.compute()) {
                  if (this.activeTrigger.compute()) {
                     Collections.shuffle(this.pendingIndices);

                     try {
                        this.pendingIndices.sort(new TargetComparator(this.selectedIndex));
                     } catch (Exception ignored) {
                     }
                  }
               }
            }
         } else {
            this.busy = true;
            this.moveTimer.start();
            this.running = false;
         }
      }
   }

   private int scorePair(int aIndex, int bIndex) {
      int aCol = aIndex % 9;
      int aRow = (aIndex - aCol) / 9;
      int bCol = bIndex % 9;
      int bRow = (bIndex - bCol) / 9;
      double factor = Clock.distance(bCol, bRow, aCol, aRow);
      if (factor < 3.0) {
         factor = 0.0;
      }

      return (int)(factor * 30.0);
   }

   // true only when every slot from 9 to 44 holds an item without the excluded text
   private boolean isBoardClear() {
      ListWrapper inventoryItems = Game.getPlayer().getInventory();

      for (int i = 9; i <= 44; i++) {
         CombatTarget stack = inventoryItems.at(i).getStack();
         if (stack.isNull() || stack.toString().contains(decodeText6(1470, 328505336080860L))) {
            return false;
         }
      }

      return true;
   }

   private boolean isAllowedAction(CombatTarget target) {
      ObjectSource flags = target.getFlags();
      if (flags.isValid() && flags.hasFlag(Settings3.TARGET)) {
         return Config.score(target) <= this.sumBestValue();
      }

      if (target.getFlags().isValid() && target.getFlags().hasFlag(Settings3.WEAPON)) {
         if (this.classifyPriority(target) == -1) {
            Client.log(decodeText21(1465, 328505336080860L));
            return true;
         }

         if (this.classifyPriority(target) != -1) {
            return !this.isPreferredTarget(this.classifyPriority(target), target);
         }
      }

      if (!target.getFlags().isValid() || !target.getFlags().hasFlag(Settings3.FOOD)) {
         return false;
      }

      return this.isFollowUpTarget(target);
   }

   private double sumBestValue() {
      LocalPlayer player = Game.getPlayer();
      double bestScore = 0.0;

      for (int i = 0; i < 45; i++) {
         if (player.getInventory().at(i).isOccupied()) {
            CombatTarget tool = player.getInventory().at(i).getStack();
            if (tool.getFlags().isValid() && tool.getFlags().hasFlag(Settings3.TARGET) && Config.score(tool) > bestScore) {
               bestScore = Config.score(tool);
            }
         }
      }

      return bestScore;
   }

   private boolean matchesTargetName(ProgramInfo program) {
      NameResolver view = program.getNameView();
      String candidateName = program.getName10();
      if (GameVersion.getVersion() >= 35) {
         String selectedName = StringTable.lookup(decodeText11(1461, 328505336080860L)).getTextValue().toLowerCase();
         String currentName = StringTable.lookup(decodeText12(1462, 328505336080860L)).getTextValue().toLowerCase();
         if (!candidateName.equalsIgnoreCase(selectedName)) {
            return !candidateName.equalsIgnoreCase(currentName) ? false : true;
         }

         return true;
      } else {
         String selectedName = StringTable.lookup(decodeText13(1463, 328505336080860L)).getText().toLowerCase();
         String currentName = StringTable.lookup(decodeText14(1464, 328505336080860L)).getText().toLowerCase();
         if (view.isResolved() && !candidateName.equalsIgnoreCase(selectedName) && !candidateName.equalsIgnoreCase(currentName)) {
            return false;
         }
      }

      return true;
   }

   private boolean isFollowUpTarget(CombatTarget target) {
      ObjectSource flags = target.getFlags();

      if (!flags.isValid() || !flags.hasFlag(Settings3.FOOD)) {
         return false;
      }
      ListProxy raw = new ListProxy(flags.getCode());

      for (Object entryObj : raw.candidatesFor(target)) {
         IndexedEntry s = new IndexedEntry(entryObj);
         if (s.index() == 19 || s.index() == 7) {
            return true;
         }

         if (s.index() == 2 || s.index() == 18) {
            return true;
         }

         if (s.index() == 15) {
            return true;
         }
      }

      return false;
   }

   private boolean isPreferredTarget(int selectedType, CombatTarget selected) {
      boolean betterWeapon = false;
      boolean erased = false;
      boolean betterName = false;
      LocalPlayer player = Game.getPlayer();
      if (!player.isNull()) {
         for (int i = 0; i < 45; i++) {
            if (player.getInventory().at(i).isOccupied()) {
               CombatTarget candidate = player.getInventory().at(i).getStack();
               if (!candidate.isNull()) {
                  if (!candidate.getFlags().isEmpty()) {
                     if (candidate.getFlags().hasFlag(Settings3.WEAPON)) {
                        Rating candidateRating = new Rating(candidate.getFlags().getCode());
                        if (selectedType == 8 && candidate.getLabel().contains(decodeText7(1466, 328505336080860L))) {
                           betterName = this.computeBonus(candidate) + candidateRating.size() > this.computeBonus(selected) + new Rating(selected.getFlags().getCode()).size();
                        }

                        if (selectedType == 7 && candidate.getLabel().contains(decodeText8(1467, 328505336080860L))) {
                           betterName = this.computeBonus(candidate) + candidateRating.size() > this.computeBonus(selected) + new Rating(selected.getFlags().getCode()).size();
                        }

                        if (selectedType == 6 && candidate.getLabel().contains(decodeText9(1468, 328505336080860L))) {
                           betterName = this.computeBonus(candidate) + candidateRating.size() > this.computeBonus(selected) + new Rating(selected.getFlags().getCode()).size();
                        }

                        if (selectedType == 5 && candidate.getLabel().contains(decodeText10(1469, 328505336080860L))) {
                           betterName = this.computeBonus(candidate) + candidateRating.size() > this.computeBonus(selected) + new Rating(selected.getFlags().getCode()).size();
                        }

                        if (betterName) {
                           break;
                        }
                     }
                  }
               }
            }
         }

         Rating selectedRating = new Rating(selected.getFlags().getCode());
         if (selectedType == 8) {
            CombatTarget sword = new CombatTarget(player.getHotbar().getSlots()[0]);
            if (sword.isNull()) {
               betterWeapon = true;
            } else {
               erased = this.computeBonus(selected) + selectedRating.size() > this.computeBonus(sword) + new Rating(sword.getFlags().getCode()).size();
            }
         }

         if (selectedType == 7) {
            CombatTarget axe = new CombatTarget(player.getHotbar().getSlots()[1]);
            if (axe.isNull()) {
               betterWeapon = true;
            } else {
               erased = this.computeBonus(selected) + selectedRating.size() > this.computeBonus(axe) + new Rating(axe.getFlags().getCode()).size();
            }
         }

         if (selectedType == 6) {
            CombatTarget pickaxe = new CombatTarget(player.getHotbar().getSlots()[2]);
            if (pickaxe.isNull()) {
               betterWeapon = true;
            } else {
               erased = this.computeBonus(selected) + selectedRating.size() > this.computeBonus(pickaxe) + new Rating(pickaxe.getFlags().getCode()).size();
            }
         }

         if (selectedType == 5) {
            CombatTarget shovel = new CombatTarget(player.getHotbar().getSlots()[3]);
            if (shovel.isNull()) {
               betterWeapon = true;
            } else {
               erased = this.computeBonus(selected) + selectedRating.size() > this.computeBonus(shovel) + new Rating(shovel.getFlags().getCode()).size();
            }
         }

         if (betterWeapon && !betterName) {
            return true;
         } else if (erased && !betterName) {
            return true;
         } else if (erased) {
            return true;
         } else {
            return !betterName ? true : false;
         }
      } else {
         return true;
      }
   }

   private double computeBonus(CombatTarget target) {
      if (!target.isEquipped() || !target.getFlags().hasFlag(Settings3.WEAPON)) {
         return 0.0;
      }

      Rating rating = new Rating(target.getFlags());
      int baseRating = rating.size();
      return baseRating + (100 - baseRating * 4) * Program.bindAttribute(0, target) * 4 * 0.0075;
   }

   private int classifyPriority(CombatTarget target) {
      for (int code : this.priorityCodesB) {
         if (target.getFlags().getId() == code) {
            return 8;
         }
      }

      for (int code : this.priorityCodesC) {
         if (target.getFlags().getId() == code) {
            return 7;
         }
      }

      for (int code : this.priorityCodesA) {
         if (target.getFlags().getId() == code) {
            return 6;
         }
      }

      for (int code : this.priorityCodesD) {
         if (target.getFlags().getId() == code) {
            return 5;
         }
      }

      return -1;
   }

   // Decrypts the table entry selected by the key in place and returns its slot.
   private static int decodeSlot(long key) {
      int slot = (int)(key >>> 46);
      if (names[slot] != null) {
         return slot;
      } else if (!(cache[slot] instanceof String)) {
         return slot;
      } else {
         int seed = switch ((int)(key >>> 42 & 63L)) {
            case 0 -> 33;
            case 1 -> 40;
            case 2 -> 53;
            case 3 -> 46;
            case 4 -> 49;
            case 5 -> 0;
            case 6 -> 4;
            case 7 -> 43;
            case 8 -> 19;
            case 9 -> 35;
            case 10 -> 41;
            case 11 -> 29;
            case 12 -> 60;
            case 13 -> 10;
            case 14 -> 15;
            case 15 -> 56;
            case 16 -> 18;
            case 17 -> 3;
            case 18 -> 12;
            case 19 -> 2;
            case 20 -> 44;
            case 21 -> 21;
            case 22 -> 13;
            case 23 -> 24;
            case 24 -> 47;
            case 25 -> 39;
            case 26 -> 38;
            case 27 -> 8;
            case 28 -> 14;
            case 29 -> 25;
            case 30 -> 30;
            case 31 -> 1;
            case 32 -> 7;
            case 33 -> 32;
            case 34 -> 54;
            case 35 -> 62;
            case 36 -> 11;
            case 37 -> 55;
            case 38 -> 28;
            case 39 -> 37;
            case 40 -> 31;
            case 41 -> 20;
            case 42 -> 45;
            case 43 -> 6;
            case 44 -> 23;
            case 45 -> 22;
            case 46 -> 48;
            case 47 -> 5;
            case 48 -> 42;
            case 49 -> 52;
            case 50 -> 59;
            case 51 -> 26;
            case 52 -> 34;
            case 53 -> 16;
            case 54 -> 17;
            case 55 -> 63;
            case 56 -> 61;
            case 57 -> 9;
            case 58 -> 27;
            case 59 -> 36;
            case 60 -> 51;
            case 61 -> 57;
            case 62 -> 58;
            default -> 50;
         };
         int shift = seed;
         int[] shifts = new int[6];

         for (int i = 0; i < 6; i++) {
            int value = (int)(key >>> 7 * (5 - i) & 127L);
            value -= shift;
            if (value < 0) {
               value += 128;
            }

            shifts[i] = value;
         }

         char[] chars = ((String)cache[slot]).toCharArray();

         for (int i = 0; i < chars.length; i++) {
            int value = shifts[i % shifts.length];
            if (value == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ value);
         }

         names[slot] = new String(chars);
         return slot;
      }
   }

   private static Class loadClass(long key) {
      Object reference = null;
      int slot = decodeSlot(key);
      Object entry = cache[slot];

      try {
         if (entry instanceof String) {
            Class loaded = Class.forName(names[slot]);
            cache[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object entry = cache[slot];
      if (entry instanceof String) {
         String parts = names[slot];
         int pos = parts.indexOf(8);
         Class reference = loadClass(Long.parseLong(parts.substring(0, pos), 36));
         pos++;
         int nameEnd = parts.indexOf(8, pos);
         String mName = parts.substring(pos, nameEnd);

         // counts the type ids after the name: the parameters first, the return type last
         int typeCount = -1;
         int scan = nameEnd;
         do {
            typeCount++;
            scan++;
         } while ((scan = parts.indexOf(8, scan)) > -1);

         int paramCount = typeCount - 1;
         Class[] mParams = new Class[paramCount];
         Class mReturn = null;
         int start = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int end = parts.indexOf(8, start);
            mReturn = loadClass(Long.parseLong(parts.substring(start, end), 36));
            if (i < paramCount) {
               mParams[i] = mReturn;
            }

            start = end + 1;
         }

         Class objClass = reference;
         while (true) {
            Method rm = findDeclaredMethod(objClass, mName, mReturn, paramCount, mParams);
            if (rm != null) {
               cache[slot] = rm;
               return rm;
            }

            if (objClass.getName().equals("java.lang.Object")) {
               break;
            }

            if ((objClass = objClass.getSuperclass()) == null) {
               loadClass(251892587714416L);
               break;
            }
         }

         Class ifaceOwner = reference;
         while (true) {
            Class[] objIf = ifaceOwner.getInterfaces();
            if (objIf != null) {
               for (int i = 0; i < objIf.length; i++) {
                  Method rm = findMethodInHierarchy(objIf[i], mName, mReturn, paramCount, mParams);
                  if (rm != null) {
                     cache[slot] = rm;
                     return rm;
                  }
               }
            }

            if (ifaceOwner.getName().equals("java.lang.Object")) {
               break;
            }

            if ((ifaceOwner = ifaceOwner.getSuperclass()) == null) {
               ifaceOwner = loadClass(251892587714416L);
            }
         }

         StringBuffer msg = new StringBuffer();
         msg.append("NoSuchMethodException in ").append(reference.getName()).append(' ').append(mReturn.getName()).append(' ').append(mName).append('(');

         for (int i = 0; i < paramCount; i++) {
            msg.append(mParams[i].getName());
            if (i + 1 < paramCount) {
               msg.append(", ");
            }
         }

         msg.append(')');
         throw new RuntimeException(msg.toString());
      } else {
         return (Method)entry;
      }
   }

   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object entry = cache[slot];
      if (entry instanceof String) {
         String parts = names[slot];
         int pos = parts.indexOf(8);
         Class reference = loadClass(Long.parseLong(parts.substring(0, pos), 36));
         pos++;
         int nameEnd = parts.indexOf(8, pos);
         String fName = parts.substring(pos, nameEnd);
         nameEnd++;
         Class fType = loadClass(Long.parseLong(parts.substring(nameEnd), 36));

         Class objClass = reference;
         while (true) {
            Field rf = findDeclaredField(objClass, fName, fType);
            if (rf != null) {
               cache[slot] = rf;
               return rf;
            }

            Class[] objIf = objClass.getInterfaces();
            if (objIf != null) {
               for (int i = 0; i < objIf.length; i++) {
                  rf = findFieldInHierarchy(objIf[i], fName, fType);
                  if (rf != null) {
                     cache[slot] = rf;
                     return rf;
                  }
               }
            }

            if (objClass.getName().equals("java.lang.Object")) {
               StringBuffer msg = new StringBuffer();
               msg.append("NoSuchFieldException in ").append(reference.getName()).append(' ').append(fType.getName()).append(' ').append(fName);
               throw new RuntimeException(msg.toString());
            }

            objClass = objClass.getSuperclass();
            if (objClass == null) {
               objClass = loadClass(251892587714416L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   private static Method findDeclaredMethod(Class objClass, String fName, Class fReturn, int fParamCount, Class[] fParams) {
      Method[] methods = objClass.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(fName) && method.getReturnType() == fReturn) {
            Class[] methodParams = method.getParameterTypes();
            if (methodParams.length == fParamCount) {
               boolean matches = true;

               for (int i = 0; i < fParamCount; i++) {
                  if (methodParams[i] != fParams[i]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Field findDeclaredField(Class objClass, String fName, Class fType) {
      Field[] fields = objClass.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(fName) && field.getType() == fType) {
            return field;
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class objClass, String fName, Class fReturn, int fParamCount, Class[] fParams) {
      Method result = findDeclaredMethod(objClass, fName, fReturn, fParamCount, fParams);
      if (result != null) {
         return result;
      } else {
         Class[] objIf = objClass.getInterfaces();
         if (objIf != null) {
            for (int i = 0; i < objIf.length; i++) {
               result = findMethodInHierarchy(objIf[i], fName, fReturn, fParamCount, fParams);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static Field findFieldInHierarchy(Class objClass, String fName, Class fType) {
      Field result = findDeclaredField(objClass, fName, fType);
      if (result != null) {
         return result;
      } else {
         Class[] objIf = objClass.getInterfaces();
         if (objIf != null) {
            for (int i = 0; i < objIf.length; i++) {
               result = findFieldInHierarchy(objIf[i], fName, fType);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static MethodHandle invokeBootstrapHandle() {
      AutoPlayer.CallSiteLinkage keep = AutoPlayer.CallSiteLinkage.cells.get(12);
      if (keep == null) {
         try {
            keep = AutoPlayer.CallSiteLinkage.keep(
               12,
               MethodHandles.lookup().findStatic(AutoPlayer.class, "", invokeBootstrapType()),
               null
            );
         } catch (ReflectiveOperationException e) {
            keep = AutoPlayer.CallSiteLinkage.keep(12, null, AutoPlayer.CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            keep = AutoPlayer.CallSiteLinkage.keep(12, null, e);
         }
      }

      return (MethodHandle)keep.get();
   }

   private static MethodType invokeBootstrapType() {
      Class<?>[] array = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, array);
   }

   private static MethodHandle callSiteBootstrapHandle() {
      CallSiteLinkage keep = CallSiteLinkage.cells.get(1);
      if (keep == null) {
         try {
            keep = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AutoPlayer.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            keep = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            keep = CallSiteLinkage.keep(1, null, e);
         }
      }

      return (MethodHandle)keep.get();
   }

   private static MethodType callSiteBootstrapType() {
      Class<?>[] array = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, array);
   }

   private static MethodType textSiteType() {
      Class<?>[] array = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, array);
   }

   // Each text is fetched through its own lazily linked call site.
   private static String decodeText0(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText4(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText5(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText6(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText7(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText8(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText9(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText10(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText11(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText12(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText13(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText14(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText15(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText16(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText17(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText18(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(20, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText19(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(21, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText20(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(22, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(22, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText21(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(23, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(23, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText22(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(24, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(24, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText23(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(25, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(25, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText24(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(26, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(26, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText25(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(27, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(27, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static String decodeText26(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(28, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(28, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.propagate(thrown);
      }
   }

   private static CallSite invokeBootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType desc) {
      MutableCallSite site = new MutableCallSite(desc);

      try {
         MethodHandle collector = MethodHandles.insertArguments(
            invokeBootstrapHandle().asCollector(Object[].class, desc.parameterCount()), 0, lookup, site, name, desc
         );
         collector = MethodHandles.explicitCastArguments(collector, desc);
         site.setTarget(collector);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(desc.toString()).toString(), e);
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType desc, Object[] args) {
      try {
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle target = resolveHandle(caller, site, name, desc, key);
         site.setTarget(MethodHandles.explicitCastArguments(target, desc));
         MethodHandle spreader = target.asSpreader(Object[].class, args.length);
         return spreader.invoke(args);
      } catch (Throwable thrown) {
         throw shift(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException shift(Throwable value) throws T {
      throw (T)value;
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType desc, long key) {
      char kind = name.charAt(0);
      MethodHandle result = null;
      Field rf = null;
      Method rm = null;

      try {
         if (kind == 249 || kind == 212 || kind == 238 || kind == 90) {
            rf = resolveField(key);
            Class owner = rf.getDeclaringClass();
            String fName = rf.getName();
            Class fType = rf.getType();
            if (kind == 249) {
               result = caller.findGetter(owner, fName, fType);
            } else if (kind == 212) {
               result = caller.findSetter(owner, fName, fType);
            } else if (kind == 238) {
               result = caller.findStaticGetter(owner, fName, fType);
            } else {
               result = caller.findStaticSetter(owner, fName, fType);
            }
         } else {
            rm = resolveMethod(key);
            Class owner = rm.getDeclaringClass();
            String mName = rm.getName();
            MethodType mType = MethodType.methodType(rm.getReturnType(), rm.getParameterTypes());
            if (kind == 202) {
               result = caller.findVirtual(owner, mName, mType);
            } else if (kind == 69) {
               result = caller.findStatic(owner, mName, mType);
            } else {
               result = caller.findSpecial(owner, mName, mType, owner);
            }
         }

         result = MethodHandles.dropArguments(result, desc.parameterCount() - 1, long.class);
         return result;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName())
            .append(" : ")
            .append(rf != null ? rf.toString() : (rm != null ? rm.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<AutoPlayer.CallSiteLinkage> cells = new AtomicReferenceArray<>(29);
      final Object value;
      final LinkageError error;

      static AutoPlayer.CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new AutoPlayer.CallSiteLinkage(value, error));
         return cells.get(index);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = bootstrap.invokeWithArguments(arguments);
               Class<?> constantType = (Class<?>)arguments[2];
               return MethodHandles.identity(constantType).invoke(result);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError error) {
            return error;
         } else {
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               result = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(cause.getMessage());
            }

            result.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return result;
         }
      }

      static <T extends Throwable> RuntimeException propagate(Throwable error) throws T {
         throw (T)error;
      }
   }
}
