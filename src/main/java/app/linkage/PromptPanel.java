/*
 * A roster row widget for one member: an avatar, a name label, a status line and action buttons
 * that send promote, kick and revoke requests or send a friend request. The static half resolves
 * classes, fields and methods by numeric key from a small table, builds method handles for them
 * and links mutable call sites lazily. The first call through such a site resolves its member,
 * retargets the site and runs the call, so later calls skip the lookup. Texts come from per-use
 * call sites created on first use and kept in LinkageCell slots, and a failed link is kept in the
 * same way.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PromptPanel extends Panel {

   /**
    * Slot-indexed spec text; a slot stays null until decodeIndex fills it, and after that
    * decodeIndex returns at once for that slot.
    */
   private static final String[] stringTable = new String[5];
   /**
    * Each slot holds either a String, meaning the member is not resolved yet, or the resolved
    * Class, Field or Method. The resolvers test instanceof String to tell the two states apart.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Static array exposed through getBootKeys and setBootKeys; the static initializer gives it
    * four empty slots when nothing has set it.
    */
   private static String[] bootKeys;

   private final TotalCalculator rootPanel;
   protected final TotalCalculator contentBox;
   private final GradientShape promoteButton;
   private final GradientShape kickButton;
   protected final GradientShape revokeButton;
   private final GradientShape leaveButton;
   protected TextNode statusLabel;
   protected final FriendEntry member;
   private final boolean compact;
   private final boolean leader;
   private TextLabel label;
   private boolean busy;
   private boolean pending;

   static {
      // initTable must run before any resolver, because decodeIndex and the resolvers index into
      // both tables and expect each slot to be filled.
      initTable();
      if(getBootKeys() == null) {
         setBootKeys(new String[4]);
      }

   }

   public static String[] getBootKeys() {
      return bootKeys;
   }

   /**
    * Depth-first search: fields declared on owner come first, then each superinterface is searched
    * recursively in getInterfaces order. The first field with an equal name and the identical type
    * wins; null means no match anywhere in that interface tree.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInHierarchy(interfaces[i], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The field is cached in resolvedCache on success, so each key does the reflective walk once. A
    * missing field ends in a RuntimeException naming the owner, type and field.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      // Any non-String entry has already been resolved, so the cast returns the cached Field.
      if(!(cached instanceof String)) {
         return (Field)cached;
      }

      // entry layout: owner class key, field name, field type key, separated by '\b'
      String spec = stringTable[index];
      // The owner and type keys are base-36 numbers resolved through resolveClass. If the spec
      // reads "O\bname\bT", then O and T are parsed, and the name runs from just after the first
      // separator up to the second.
      int start = spec.indexOf(8);
      Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
      ++start;
      int end = spec.indexOf(8, start);
      String name = spec.substring(start, end);
      ++end;
      Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
      Class current = owner;

      // Climbs the superclass chain. At each class it checks declared fields first, then the
      // interfaces of that class, so a field on a subclass shadows one of the same name and type
      // higher up.
      while(true) {
         Field field = findDeclaredField(current, name, type);
         if(field != null) {
            resolvedCache[index] = field;
            return field;
         }

         Class[] interfaces = current.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInHierarchy(interfaces[i], name, type);
               if(field != null) {
                  resolvedCache[index] = field;
                  return field;
               }
            }
         }

         // Reaching Object without a match ends the search; Object itself was checked in the pass
         // just above.
         if(current.getName().equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
         }

         current = current.getSuperclass();
         // getSuperclass returns null for interfaces and primitives. The walk then continues from
         // the class stored under this fixed key instead of stopping.
         if(current == null) {
            current = resolveClass(257569747002558L);
         }
      }
   }

   private static MethodHandle bootstrapMemberHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         // 'w', '\u00e4', 'P' and 't' select field accessors, anything else a method
         if(kind != 119 && kind != 228 && kind != 80 && kind != 116) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // The first character of the call-site name picks the lookup: 'y' (121) is a virtual
            // call, 227 is a static call, and any other method kind goes through findSpecial with
            // the owner as the special caller.
            if(kind == 121) {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if(kind == 227) {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if(kind == 119) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if(kind == 228) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if(kind == 80) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The call site passes the resolution key as its last argument. Dropping a long at that
         // position lets the real member's handle match the site type while the key is ignored.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // Wraps any lookup failure in a RuntimeException. The message names the exception class,
         // the field or method if one was resolved (or " null "), and the original message.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   @Override
   public void update() {
      super.update();
   }

   /**
    * Returns its argument unchanged.
    */
   private static GameException asRuntime(GameException exception) {
      return exception;
   }

   /**
    * Ignores clicks while a request is in flight and does nothing while the peer registry is
    * absent. The registry is captured before the request so the reply callback updates the same
    * instance.
    */
   private void onRevokeClick() {
      if(this.busy) {
         return;
      }

      PeerRegistry registry = Client.INSTANCE.getSocial().getPeers().getRegistry();
      if(registry == null) {
         return;
      }

      this.busy = true;
      // The first callback removes the member only on a SUCCESS response. busy is cleared only by
      // the second callback, so clicks are ignored until the dispatcher runs it.
      NetworkClient.getInstance().getDispatcher().revoke(this.member.getSession(), (revokeReply) -> {
         if(revokeReply.getResponse() == RevokeResult.SUCCESS) {
            registry.removeEntry(this.member);
         }

      }, () -> {
         this.busy = false;
      });
   }

   // decodes the table entry in place with a XOR key taken from the lower bits of the key
   private static int decodeIndex(long key) {
      // The top 18 bits of the key give the table slot, so the key also carries the index; the
      // resolvers use this index for both tables.
      int index = (int)(key >>> 46);
      if(stringTable[index] != null) {
         return index;
      } else {
         // A slot whose cache is no longer a String needs no text, so the index is returned
         // without touching stringTable.
         Object cached = resolvedCache[index];
         if(!(cached instanceof String)) {
            return index;
         } else {
            byte shift;
            // Bits 42 to 47 (six bits, 0 to 63) select the offset that is subtracted from every
            // key byte below.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 19;
               break;
            case 1:
               shift = 38;
               break;
            case 2:
               shift = 47;
               break;
            case 3:
               shift = 45;
               break;
            case 4:
               shift = 25;
               break;
            case 5:
               shift = 36;
               break;
            case 6:
               shift = 32;
               break;
            case 7:
               shift = 12;
               break;
            case 8:
               shift = 2;
               break;
            case 9:
               shift = 58;
               break;
            case 10:
               shift = 5;
               break;
            case 11:
               shift = 15;
               break;
            case 12:
               shift = 57;
               break;
            case 13:
               shift = 56;
               break;
            case 14:
               shift = 35;
               break;
            case 15:
               shift = 41;
               break;
            case 16:
               shift = 0;
               break;
            case 17:
               shift = 22;
               break;
            case 18:
               shift = 59;
               break;
            case 19:
               shift = 17;
               break;
            case 20:
               shift = 4;
               break;
            case 21:
               shift = 62;
               break;
            case 22:
               shift = 37;
               break;
            case 23:
               shift = 51;
               break;
            case 24:
               shift = 39;
               break;
            case 25:
               shift = 27;
               break;
            case 26:
               shift = 34;
               break;
            case 27:
               shift = 60;
               break;
            case 28:
               shift = 28;
               break;
            case 29:
               shift = 46;
               break;
            case 30:
               shift = 26;
               break;
            case 31:
               shift = 11;
               break;
            case 32:
               shift = 48;
               break;
            case 33:
               shift = 21;
               break;
            case 34:
               shift = 63;
               break;
            case 35:
               shift = 1;
               break;
            case 36:
               shift = 9;
               break;
            case 37:
               shift = 14;
               break;
            case 38:
               shift = 10;
               break;
            case 39:
               shift = 49;
               break;
            case 40:
               shift = 40;
               break;
            case 41:
               shift = 43;
               break;
            case 42:
               shift = 18;
               break;
            case 43:
               shift = 55;
               break;
            case 44:
               shift = 31;
               break;
            case 45:
               shift = 24;
               break;
            case 46:
               shift = 3;
               break;
            case 47:
               shift = 7;
               break;
            case 48:
               shift = 54;
               break;
            case 49:
               shift = 8;
               break;
            case 50:
               shift = 42;
               break;
            case 51:
               shift = 29;
               break;
            case 52:
               shift = 50;
               break;
            case 53:
               shift = 13;
               break;
            case 54:
               shift = 61;
               break;
            case 55:
               shift = 52;
               break;
            case 56:
               shift = 23;
               break;
            case 57:
               shift = 53;
               break;
            case 58:
               shift = 33;
               break;
            case 59:
               shift = 30;
               break;
            case 60:
               shift = 44;
               break;
            case 61:
               shift = 6;
               break;
            case 62:
               shift = 20;
               break;
            default:
               shift = 16;
            }

            int offset = shift;
            int[] keyBytes = new int[6];

            // Splits bits 0 to 41 into six 7-bit groups, from most to least significant, and
            // subtracts the offset modulo 128. For example, a group of 10 with an offset of 19
            // gives 10 - 19 = -9, then -9 + 128 = 119.
            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if(value < 0) {
                  value += 128;
               }

               keyBytes[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            // Key bytes repeat every six characters. A zero key byte ends the loop early and
            // leaves the rest of the text as stored.
            for(int i = 0; i < chars.length; ++i) {
               int value = keyBytes[i % keyBytes.length];
               if(value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            // Writing the result into stringTable makes later calls for the same index return at
            // the first check; resolvedCache still holds the String until a resolver replaces it.
            stringTable[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Interface-side counterpart of findDeclaredMethod. It checks the given type, then recursively
    * each of its superinterfaces, and returns the first exact match or null.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * If the member already appears as the sender of a stored request, that request is removed and
    * a SUCCESS notification is shown, and no friend request is sent. Matching compares the
    * sender's name with the member's display name.
    */
   private void onLeaveClick() {
      if(this.busy) {
         return;
      }

      PeerRegistry registry = Client.INSTANCE.getSocial().getPeers().getRegistry();
      if(registry == null) {
         return;
      }

      // Only the first matching entry is handled, because the method returns right after removing
      // it, so the loop never sees the list after the change.
      for(ResourceCache entry : Client.INSTANCE.getSocial().getRequests().getEntries()) {
         if(entry.getSender().getName().equals(this.member.getDisplayName())) {
            Notifier.show(new Notification(NotificationLevel.SUCCESS, decodeString0(6007, 291152797784724L) + this.member.getDisplayName() + decodeString1(6008, 291152797784724L)));
            Client.INSTANCE.getSocial().getRequests().remove((DefaultResourceCache)entry);
            return;
         }
      }

      // The friend request call is synchronous here, so busy is set and cleared around it in the
      // same call.
      this.busy = true;
      FriendActions.sendFriendRequest(this.member.getDisplayName());
      this.busy = false;
   }

   public static void setBootKeys(String[] keys) {
      bootKeys = keys;
   }

   @Override
   public void tick() {
      // The add button is offered only for someone who is neither a friend, nor already in
      // requests, nor the local user.
      boolean known = Client.INSTANCE.getFriendService().getFriends().contains(this.member) || Client.INSTANCE.getSocial().getRequests().contains(this.member);
      boolean self = Client.INSTANCE.getSocial().getSelf().equals(this.member);
      boolean addable = !known && !self;
      // When the panel is not ready, every button is hidden. A leader row shows only the add
      // button, and only when addable; other rows show promote, kick and revoke, plus add when
      // addable.
      if(this.isReady()) {
         if(this.leader) {
            this.promoteButton.setVisible(false);
            this.kickButton.setVisible(false);
            this.revokeButton.setVisible(false);
            this.leaveButton.setVisible(addable);
         } else {
            this.promoteButton.setVisible(true);
            this.kickButton.setVisible(true);
            this.revokeButton.setVisible(true);
            this.leaveButton.setVisible(addable);
         }
      } else {
         this.promoteButton.setVisible(false);
         this.kickButton.setVisible(false);
         this.revokeButton.setVisible(false);
         this.leaveButton.setVisible(false);
      }

      // The status label is shown whenever no button occupies its place. Not ready gives true;
      // ready with leader false gives false; ready, leader and not addable gives true; ready,
      // leader and addable gives false.
      boolean statusVisible = !(this.isReady() && (!this.leader || addable));
      this.statusLabel.setVisible(statusVisible);
      this.refresh();
      this.label.setText(this.member.getDisplayName());
      // Compact rows show the bare note. Full rows add a prefix before it and also get the level
      // bar from layoutStatus.
      if(this.compact) {
         this.statusLabel.setText(this.member.getNote());
      } else {
         this.statusLabel.setText(decodeString2(6009, 291152797784724L) + this.member.getNote());
      }

      // layoutStatus runs after super.tick so the bar uses the status label's current position and
      // width.
      super.tick();
      this.layoutStatus();
      // Scale, line width and deselection are applied again on every tick, so any change made to
      // them elsewhere lasts only until the next tick.
      this.promoteButton.setTextScale(0.65F);
      this.kickButton.setTextScale(0.65F);
      this.revokeButton.setTextScale(0.65F);
      this.leaveButton.setTextScale(0.65F);
      this.promoteButton.setLineWidth(1.0F);
      this.kickButton.setLineWidth(1.0F);
      this.revokeButton.setLineWidth(1.0F);
      this.leaveButton.setLineWidth(1.0F);
      this.rootPanel.setSelected(false);
      this.setSelected(false);
   }

   /**
    * Same guard and flow as onRevokeClick, but a SUCCESS kick reply removes the member from the
    * captured registry.
    */
   private void onKickClick() {
      if(this.busy) {
         return;
      }

      PeerRegistry registry = Client.INSTANCE.getSocial().getPeers().getRegistry();
      if(registry == null) {
         return;
      }

      this.busy = true;
      NetworkClient.getInstance().getDispatcher().kick(this.member.getSession(), (kickReply) -> {
         if(kickReply.getResponse() == KickResult.SUCCESS) {
            registry.removeEntry(this.member);
         }

      }, () -> {
         this.busy = false;
      });
   }

   /**
    * A match needs the same name, the identical return type and the same parameter types in order,
    * compared by identity. The first such method in getDeclaredMethods order is returned, or null
    * if none matches.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            // Checking the length first keeps the loop inside actualTypes, since parameterTypes is
            // read only up to parameterCount.
            if(actualTypes.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if(actualTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Runs on the first call through a linked site: it resolves the member from the trailing long
    * in arguments, retargets the site, and completes this same call.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = bootstrapMemberHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         // Retargeting before the call means later calls go straight to the resolved handle, and
         // this method does not run for this site again.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader takes the collected Object[] and turns it back into the positional
         // arguments the handle expects, including the dropped key.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrowUnchecked throws the original Throwable unwrapped, so checked exceptions from
         // the target reach the caller unchanged.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Only full rows get the bar. It spans the status label's width plus 2, and its color comes
    * from the member's level.
    */
   protected void layoutStatus() {
      if(!this.compact) {
         RenderUtil.drawBar(this.statusLabel.getX(), this.statusLabel.getWidth() + 2.0D, 2.0D, 1.0D, ColorPalette.colorForLevel(this.member.getLevel()));
      }

   }

   public FriendEntry getMember() {
      return this.member;
   }

   /**
    * Class.forName is called once per slot; the Class then replaces the String in resolvedCache.
    * Slots that hold a Class from initTable return it without any lookup.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      Class resolved;

      try {
         if(cached instanceof String) {
            resolved = Class.forName(stringTable[index]);
            resolvedCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // A failed lookup becomes a RuntimeException that carries only the exception's text.
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   /**
    * Returns the first declared field with an equal name and the identical type, or null.
    * Inherited fields are left to the callers' hierarchy walks.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * The row is 99 by 20. rootPanel stacks the name label, a 9-unit spacer and contentBox, and the
    * row places a spacer, an 8x8 avatar and a spacer before rootPanel.
    */
   public PromptPanel(FriendEntry member, boolean compact, boolean leader) {
      super(99.0D, 20.0D);
      this.rootPanel = new TotalCalculator(70.0D);
      this.promoteButton = new OwnedButton(this, decodeString3(6001, 291152797784724L), Defaults.BUTTON_STYLE);
      this.kickButton = new ItemLabel(this, decodeString4(6002, 291152797784724L), Defaults.BUTTON_STYLE);
      this.revokeButton = new LabelBar(this, decodeString5(6003, 291152797784724L), Defaults.BUTTON_STYLE);
      this.leaveButton = new CaptionBar(this, decodeString6(6004, 291152797784724L), Defaults.BUTTON_STYLE);
      this.contentBox = new TotalCalculator(70.0D);
      this.busy = false;
      this.member = member;
      this.compact = compact;
      this.leader = leader;
      this.label = new WideBadge(this, member.getDisplayName(), decodeString7(6005, 291152797784724L), 72.0D, 0.75D, Defaults.TITLE_STYLE, false);
      this.statusLabel = new SwatchItem(this, member.getNote(), 0.55D, 0.75D, 0.1D, 72.0D, false, false, Defaults.NOTE_STYLE);
      this.rootPanel.addChild(this.label, new Object[0]);
      this.contentBox.addChild(this.statusLabel, new Object[0]);
      // Compact rows hold only the revoke button. Full rows hold add, promote, a 2-unit spacer and
      // kick; tick still sets visibility on all four buttons.
      if(compact) {
         this.contentBox.addChildren(new Widget[]{this.revokeButton});
      } else {
         this.contentBox.addChildren(new Widget[]{this.leaveButton, this.promoteButton, new FixedBox(2.0D, 1.0D), this.kickButton});
      }

      this.rootPanel.getHeader().setText(decodeString8(6006, 291152797784724L));
      this.rootPanel.addChildren(new Widget[]{new FixedBox(0.0D, 9.0D)});
      this.rootPanel.addChildren(new Widget[]{this.contentBox});
      // Handlers are attached after layout. Each handler checks busy and the registry itself, so a
      // button works as soon as it is shown.
      this.addChildren(new Widget[]{new FixedBox(4.0D, 1.0D), new Avatar(member, 8.0D, 8.0D), new FixedBox(4.0D, 1.0D), this.rootPanel});
      this.promoteButton.setOnClick(this::onPromoteClick);
      this.kickButton.setOnClick(this::onKickClick);
      this.revokeButton.setOnClick(this::onRevokeClick);
      this.leaveButton.setOnClick(this::onLeaveClick);
   }

   /**
    * Resolves a method by key and caches it like resolveField. A miss throws a RuntimeException
    * that lists the owner, the return type, the name and the parameter types.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if(!(cached instanceof String)) {
         return (Method)cached;
      }

      // entry layout: owner class key, method name, parameter type keys and the return type key, separated by '\b'
      String spec = stringTable[index];
      int start = spec.indexOf(8);
      Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
      ++start;
      int nameEnd = spec.indexOf(8, start);
      String name = spec.substring(start, nameEnd);
      // Counts the separators from the one after the name onward; each type key must end with a
      // separator. For "O\bname\bA\bB\bR\b" the loop counts four, so typeCount is 3.
      int typeCount = -1;

      for(int position = nameEnd; position > -1; position = spec.indexOf(8, position + 1)) {
         ++typeCount;
      }

      // The last type key is the return type, so with typeCount 3 there are two parameters, A and
      // B, and R is the return type.
      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      Class returnType = null;
      int typeStart = nameEnd + 1;

      // Every key is parsed into returnType, so after the loop returnType holds the last one. Only
      // the first parameterCount keys are copied into parameterTypes.
      for(int i = 0; i < typeCount; ++i) {
         int typeEnd = spec.indexOf(8, typeStart);
         returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
         if(i < parameterCount) {
            parameterTypes[i] = returnType;
         }

         typeStart = typeEnd + 1;
      }

      Class current = owner;

      // The first pass checks only methods declared on the class and its superclasses up to
      // Object. Interfaces are searched in a second pass, so class methods win over interface
      // methods with the same signature.
      while(true) {
         Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
         if(method != null) {
            resolvedCache[index] = method;
            return method;
         }

         if(current.getName().equals("java.lang.Object")) {
            break;
         }

         if((current = current.getSuperclass()) == null) {
            resolveClass(257569747002558L);
            break;
         }
      }

      // The second pass restarts from the owner. At each class in the chain it searches every
      // superinterface tree before moving to the superclass.
      current = owner;

      while(true) {
         Class[] interfaces = current.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  resolvedCache[index] = method;
                  return method;
               }
            }
         }

         if(current.getName().equals("java.lang.Object")) {
            break;
         }

         if((current = current.getSuperclass()) == null) {
            current = resolveClass(257569747002558L);
         }
      }

      // Reached only when both passes fail. The message format is owner, return type, name, then
      // the comma-separated parameter names in parentheses.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

      for(int i = 0; i < parameterCount; ++i) {
         message.append(parameterTypes[i].getName());
         if(i + 1 < parameterCount) {
            message.append(", ");
         }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
   }

   /**
    * Same guard and flow as onRevokeClick, but a SUCCESS promote reply makes this member the
    * registry's current entry instead of removing it.
    */
   private void onPromoteClick() {
      if(this.busy) {
         return;
      }

      PeerRegistry registry = Client.INSTANCE.getSocial().getPeers().getRegistry();
      if(registry == null) {
         return;
      }

      this.busy = true;
      NetworkClient.getInstance().getDispatcher().promote(this.member.getSession(), (promoteReply) -> {
         if(promoteReply.getResponse() == PromoteResult.SUCCESS) {
            registry.setCurrent(this.member);
         }

      }, () -> {
         this.busy = false;
      });
   }

   /**
    * Slots with an empty String are still unresolved. Slot 1 is filled in advance with both a text
    * entry and the primitive int class, so resolveClass returns it without calling forName.
    */
   private static void initTable() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      stringTable[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Makes a site whose first target is the bootstrapHandle1 handle with the lookup, the site, the
    * name and the type bound, and every call argument collected into an Object[]. That target
    * relinks the site on its first run.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector must be applied before insertArguments so the collector spans exactly the
         // site's own parameters; the four bound values sit in front of them.
         MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type});
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * The unchecked cast lets any Throwable, including a checked exception, leave a method that
    * declares none; the RuntimeException return type lets callers write throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links a call site of type (int, long) to String once, in LinkageCell slot 0, then calls its
    * target with the id and key. A link failure is stored and thrown again on every later call.
    */
   private static String decodeString0(int id, long key) {
      LinkageCell linked;
      // Slot reads are atomic. Two threads may both build a site, but keep stores only the first
      // one, so both use the same site afterwards.
      if((linked = (LinkageCell)LinkageCell.cells.get(0)) == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the static types used here, (int, long) returning String, to match
         // the site type exactly; bootstrapType1 gives that type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Builds and caches, in slot 1, a static handle with the bootstrapType0 shape. It is shared as
    * the bootstrap by every decodeString method, and any lookup failure is turned into a
    * LinkageError and kept.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(1)) == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(PromptPanel.class, "", bootstrapType0()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, (Object)null, LinkageCell.toError(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Bootstrap shape: a lookup, a name and a requested type, returning the CallSite to link.
    */
   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Site type used by every decodeString call: an int id plus a long key, returning a String.
    */
   private static MethodType bootstrapType1() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decodeString0 but with its own site, in slot 2. Each text use keeps a separate site,
    * so linking one does not affect the others.
    */
   private static String decodeString1(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(2)) == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 3; tick uses it for the prefix of the full status line.
    */
   private static String decodeString2(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(3)) == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 4; the constructor uses it for the promote button's text.
    */
   private static String decodeString3(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(4)) == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 5; the constructor uses it for the kick button's text.
    */
   private static String decodeString4(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(5)) == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 6; the constructor uses it for the revoke button's text.
    */
   private static String decodeString5(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(6)) == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 7; the constructor uses it for the add button's text.
    */
   private static String decodeString6(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(7)) == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 8; the constructor passes its result to the name badge.
    */
   private static String decodeString7(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(8)) == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Same flow with its own site in slot 9; the constructor sets the root panel's header from it.
    */
   private static String decodeString8(int id, long key) {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(9)) == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.rethrow(thrown);
      }
   }

   /**
    * Caches, in slot 10, the static handle that bootstrapCallSite binds as each new site's first
    * target. Its type is bootstrapType2, the same signature as bootstrapInvoke.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkageCell linked;
      if((linked = (LinkageCell)LinkageCell.cells.get(10)) == null) {
         try {
            linked = LinkageCell.keep(10, MethodHandles.lookup().findStatic(PromptPanel.class, "", bootstrapType2()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(10, (Object)null, LinkageCell.toError(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrapInvoke: a lookup, the site to retarget, a name, a type, and the collected
    * call arguments, returning the call's result.
    */
   private static MethodType bootstrapType2() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // lazily linked call sites and handles, one slot per use; a failed link is kept and rethrown on every access
   private static final class LinkageCell {

      /**
       * Eleven slots: 0 and 2 to 9 for the text sites, 1 and 10 for the two shared bootstrap
       * handles.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(11);
      final Object value;
      final LinkageError error;


      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first value stored wins and later ones are thrown away.
       * Reading the slot back returns that winner, so every caller sees the same cell.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new LinkageCell(value, error));
         return (LinkageCell)cells.get(cell);
      }

      /**
       * A cell that holds an error never yields a value; the same LinkageError instance is thrown
       * on every access.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
       * type differs, is rejected before it can be cached.
       */
      static Object createSite(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup. The result
       * is passed through the identity handle of arguments[2], a Class, which casts it to that
       * type.
       */
      static Object createConstant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
       * IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and anything else
       * becomes IncompatibleClassChangeError.
       */
      static LinkageError toError(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, for use by the decodeString methods.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
