/*
 * Builds and lays out a status row widget: a label, a timer badge, two range sliders, a text box
 * and three clickable controls, all bound to one ConfigValue and one Arena. The constructor
 * creates the child widgets and wires listeners. paint positions the children each frame from the
 * visible flag, and getRowHeight reports the matching row height. rebuild swaps the controls for a
 * second set, and the null checks in paint and handleClick cover the caption and tooltip it
 * clears. The static half resolves label strings and class members lazily through
 * invokedynamic-style call sites and caches each result per slot.
 */
package app.linkage;

import java.awt.Color;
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

public class StatusPanel extends ClickHandler2 {
   /**
    * Decoded descriptor text per slot, filled by decode; a non-null entry means the slot's cached
    * String no longer needs decoding.
    */
   private static final String[] memberNames;
   /**
    * Per-slot cache holding either a String placeholder (unresolved) or the resolved Class, Field
    * or Method that replaces it on first lookup.
    */
   private static final Object[] memberCache = new Object[5];
   /**
    * Arena whose current view handleClick compares with this panel and clears on an outside click.
    */
   private Arena session;
   private ConfigValue board;
   private RangeSlider topBar;
   private WrappedTextBox toggle;
   private RangeSlider bottomBar;
   private LabelWidget2 tooltip;
   private TextBadge timer;
   private ClickHandler2 modeButton;
   private ClickHandler2 rightButton;
   private ClickHandler2 caption;
   /**
    * Written and read only through the static setPending and getPending accessors.
    */
   private ConfigValue pending;
   /**
    * Switches paint and getRowHeight between the expanded layout and the collapsed one-line
    * layout.
    */
   private boolean visible;

   static {
      // memberCache is already set by its field initializer, which runs first in textual order;
      // memberNames must exist before initMembers writes into it.
      memberNames = new String[5];
      initMembers();
   }

   @Override
   public void onResize() {
   }

   @Override
   public void onAttach() {
   }

   /**
    * Creates every child from the given value, attaches one listener per interactive child, then
    * disables and styles them before registering all eight as children.
    */
   public StatusPanel(Arena arena, ConfigValue value) {
      // Label texts come from call sites resolved on first use, each passed an id and the same
      // key.
      this.rightButton = (new StyledLabel(linkString0(5550, 306731963671671L), 0.8, Defaults.p)).withOutline(Defaults.z);
      this.modeButton = (new StyledLabel(linkString2(5551, 306731963671671L), 0.8, Defaults.p)).withOutline(Defaults.z);
      this.caption = new HighlightPanel(linkString3(5552, 306731963671671L), 0.8, Defaults.w);
      this.tooltip = new LabelWidget2(linkString4(5553, 306731963671671L));
      this.session = arena;
      this.board = value;
      this.timer = new TextBadge(value);
      // The listener receives this panel twice, plus the arena and the value.
      this.tooltip.addListener(new StateSwitchAction(this, arena, this, value));
      this.topBar = new RangeSlider(value.getScale());
      this.bottomBar = new RangeSlider(value.getSize());
      this.toggle = new WrappedTextBox(value.getItems());
      this.toggle.addListener(new ToggleListener4(this, arena));
      this.caption.addListener(new ReleaseTask(this, value, arena));
      this.modeButton.addListener(new ModeListener(this, value));
      this.rightButton.addListener(new CleanupTask3(this, arena));
      // The toggle, both sliders and all three buttons start disabled; paint later enables the
      // bottom slider only while the toggle's model is active.
      this.toggle.setEnabled(false);
      this.toggle.setFixedSize(true);
      this.toggle.setBackground(Defaults.x);
      this.topBar.setEnabled(false);
      this.topBar.setFixedSize(true);
      this.topBar.setBackground(Defaults.x);
      this.bottomBar.setEnabled(false);
      this.bottomBar.setFixedSize(true);
      this.bottomBar.setBackground(Defaults.x);
      this.modeButton.setEnabled(false);
      this.rightButton.setEnabled(false);
      this.caption.setEnabled(false);
      this.caption.setBackground(Defaults.x);
      this.addChildren(this.tooltip, this.timer, this.toggle, this.topBar, this.bottomBar, this.modeButton, this.rightButton, this.caption);
   }

   public ConfigValue board() {
      return this.board;
   }

   @Override
   public void init() {
   }

   @Override
   public double getRowHeight() {
      try {
         if (this.visible) {
            return this.toggle.getModel().isActive() ? 120.0 : 90.0;
         } else {
            return 18.0;
         }
      } catch (GameException ex) {
         // prepareThrow returns its argument unchanged, so the original GameException propagates;
         // the inner catch just rethrows it again.
         GameException error = ex;

         try {
            throw prepareThrow(error);
         } catch (GameException ex2) {
            throw prepareThrow(ex2);
         }
      }
   }

   /**
    * Releases the tooltip and drops the caption and tooltip references, so paint skips both and an
    * outside click clears the arena view instead of releasing a tooltip.
    */
   public void rebuild() {
      this.tooltip.release();
      this.caption = null;
      this.tooltip = null;
      // New mode and right buttons replace the earlier ones, with different listeners that receive
      // only this panel.
      this.modeButton = (new StyledLabel(linkString5(5555, 306731963671671L), 0.8, Defaults.w)).withOutline(Defaults.z);
      this.rightButton = (new StyledLabel(linkString6(5556, 306731963671671L), 0.8, Defaults.p)).withOutline(Defaults.z);
      this.modeButton.addListener(new ResetListener(this));
      this.rightButton.addListener(new RefreshTask2(this));
      this.addChildren(this.modeButton, this.rightButton);
   }

   @Override
   public double getPanelWidth() {
      return 110.0;
   }

   @Override
   public void paint() {
      Painter painter = this.createSurface(0.9);
      // Half the measured string width is subtracted from posY + 9; a width of 12 gives labelY =
      // posY + 3.
      double labelWidth = painter.getWidth(this.board.getValue());
      double labelY = this.getPosY() + 9.0 - labelWidth / 2.0;
      double iconY = this.getPosY() + 9.0;
      double labelX = this.getPosX() + 10.0;
      if (this.visible) {
         try {
            // The outline is drawn half a unit outside the background rectangle on each side, and
            // only in the expanded state.
            Draw.drawRect(this.getPosX() + 5.0 - 0.5, this.getPosY() + 0.5, this.getHeight() - 10.0 + 1.0, this.getWidth() - 1.0, Defaults.z);
         } catch (GameException ex) {
            throw prepareThrow(ex);
         }
      }

      Draw.drawRect(this.getPosX() + 5.0, this.getPosY() + 1.0, this.getHeight() - 10.0, this.getWidth() - 2.0, Defaults.x);
      double left;
      double top;
      double extent;
      double x;
      // In this layout getHeight spans horizontally and each child's getWidth is the vertical
      // step, since top advances by those widths.
      if (this.visible) {
         left = this.getPosX() + 5.0;
         top = this.getPosY() + 20.0;
         extent = this.getHeight() - 10.0;
         this.topBar.setPosX(left);
         this.topBar.setPosY(top);
         this.topBar.setHeight(extent);
         // Each child is placed below the previous one; top accumulates the stacked widths.
         top += this.topBar.getWidth();
         this.toggle.setPosX(left);
         this.toggle.setPosY(top);
         this.toggle.setHeight(extent - 6.0);
         top += this.toggle.getWidth();
         // The bottom slider takes space only while the toggle's model is active; otherwise it is
         // disabled and a 5-unit gap is left.
         if (this.toggle.getModel().isActive()) {
            this.bottomBar.setEnabled(true);
            this.bottomBar.setPosX(left);
            this.bottomBar.setPosY(top);
            this.bottomBar.setHeight(extent);
            top += this.bottomBar.getWidth();
         } else {
            this.bottomBar.setEnabled(false);
            top += 5.0;
         }

         // Splits the row into five units; with getHeight 110, extent is 17, the caption sits at
         // posX + 10, the mode button at posX + 29.5 spanning 34, and the right button at posX +
         // 66 ending at posX + 100.
         extent = (this.getHeight() - 25.0) / 5.0;
         x = this.getPosX() + 10.0;

         try {
            // caption is null after rebuild, so it is positioned only while still present.
            if (this.caption != null) {
               this.caption.setPosX(x);
               this.caption.setPosY(top);
               this.caption.setWidth(18.0);
               this.caption.setHeight(extent);
            }
         } catch (GameException ex) {
            throw prepareThrow(ex);
         }

         // Each step adds the previous control's span plus a 2.5 gap.
         x += extent + 2.5;
         this.modeButton.setPosX(x);
         this.modeButton.setPosY(top);
         this.modeButton.setWidth(18.0);
         this.modeButton.setHeight(extent * 2.0);
         x += extent * 2.0 + 2.5;
         this.rightButton.setPosX(x);
         this.rightButton.setPosY(top);
         this.rightButton.setWidth(18.0);
         this.rightButton.setHeight(extent * 2.0);
      }

      // extent is reused as the right-hand anchor for the tooltip and timer.
      extent = this.getPosX() + this.getHeight() - 15.0;

      try {
         painter.drawString(this.board.getValue(), labelX, labelY, Defaults.v);
         // tooltip is null after rebuild; its fill color is set only while expanded and cleared to
         // null when collapsed.
         if (this.tooltip != null) {
            LabelWidget2 label = this.tooltip;
            Color fill;
            if (this.visible) {
               fill = Defaults.b;
            } else {
               fill = null;
            }

            label.setFillColor2(fill);
            this.tooltip.setPosX(extent);
            this.tooltip.setPosY(this.getPosY());
            this.tooltip.setWidth(18.0);
            // Moves the anchor 5 left so the timer lands left of the tooltip.
            extent -= 5.0;
         }

         // Only the collapsed row shows the timer and the text drawn just left of it; the timer is
         // placed by its getHeight from the anchor.
         if (!this.visible) {
            x = extent - this.timer.getHeight();
            this.timer.setPosX(x);
            this.timer.setPosY(this.getPosY() + 4.0);
            Draw.drawText(linkString1(5554, 306731963671671L), x - 9.0, iconY, 8.0, 8.0, Defaults.g);
         }
      } catch (GameException ex) {
         GameException error = ex;

         try {
            throw prepareThrow(error);
         } catch (GameException ex2) {
            error = ex2;
            throw prepareThrow(error);
         }
      }
   }

   @Override
   public void handleClick(ClickEvent event) {
      GameException error;
      try {
         // The arena's view is checked with equals against this panel, and containment is tested
         // with the event's kind and index values.
         if (this.session.getView() != null && this.session.getView().equals(this) && !this.getBounds().contains(event.getKind(), event.getIndex()))
            if (this.tooltip != null) {
               // With a tooltip present the click releases it and the view stays set; without one
               // the arena's view is cleared.
               this.tooltip.release();
               return;
            } else {
               this.session.setView((StatusPanel)null);
               return;
            }
      } catch (GameException ex) {
         error = ex;

         try {
            throw prepareThrow(error);
         } catch (GameException ex2) {
            throw prepareThrow(ex2);
         }
      }

      // Every other click goes to the inherited handler.
      super.handleClick(event);
   }

   /**
    * Identity pass-through used by the catch blocks to rethrow the same exception.
    */
   private static GameException prepareThrow(GameException error) {
      return error;
   }

   /**
    * Package-level accessors expose the private fields to other classes; each setter returns the
    * value it assigned.
    */
   static boolean setVisible(StatusPanel panel, boolean value) {
      return panel.visible = value;
   }

   static Arena getSession(StatusPanel panel) {
      return panel.session;
   }

   static ConfigValue getBoard(StatusPanel panel) {
      return panel.board;
   }

   static WrappedTextBox getToggle(StatusPanel panel) {
      return panel.toggle;
   }

   static RangeSlider getTopBar(StatusPanel panel) {
      return panel.topBar;
   }

   static RangeSlider getBottomBar(StatusPanel panel) {
      return panel.bottomBar;
   }

   static LabelWidget2 getTooltip(StatusPanel panel) {
      return panel.tooltip;
   }

   static TextBadge getTimer(StatusPanel panel) {
      return panel.timer;
   }

   static ClickHandler2 getModeButton(StatusPanel panel) {
      return panel.modeButton;
   }

   static ClickHandler2 getRightButton(StatusPanel panel) {
      return panel.rightButton;
   }

   static ClickHandler2 getCaption(StatusPanel panel) {
      return panel.caption;
   }

   static ConfigValue setPending(StatusPanel panel, ConfigValue value) {
      return panel.pending = value;
   }

   static ConfigValue getPending(StatusPanel panel) {
      return panel.pending;
   }

   static boolean isVisible(StatusPanel panel) {
      return panel.visible;
   }

   static ConfigValue setBoard(StatusPanel panel, ConfigValue value) {
      return panel.board = value;
   }

   private static void initMembers() {
      // Slot 1 holds a Class directly, so lookups for it skip resolution; the other slots hold
      // String placeholders that resolution later replaces.
      Object[] cache = memberCache;
      cache[0] = "";
      cache[1] = int.class;
      memberNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   // Descriptor layout: owner class key, field name, field type key, separated by char 8.
   private static Field resolveField(long key) {
      // decode fills memberNames[index] on first use and returns the slot index taken from the
      // key's top bits.
      int index = decode(key);
      Object cached = memberCache[index];
      // A String in the cache means the field is not yet resolved; otherwise the cached Field is
      // returned at the end.
      if (cached instanceof String) {
         String descriptor = memberNames[index];
         int start = descriptor.indexOf(8);
         // Owner and type are stored as base-36 keys that resolveClass turns into classes.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;
         // Walks from the owner upward: declared fields first, then each interface recursively,
         // then the superclass, caching the first match.
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               memberCache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findInterfaceField(interfaces[i], name, type);
                  if (inherited != null) {
                     memberCache[index] = inherited;
                     return inherited;
                  }
               }
            }
            // Reaching java.lang.Object with no match ends the search with a RuntimeException
            // naming owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            // A null superclass occurs for interfaces; the search then continues from the class
            // resolved from the fixed key.
            if (current == null) {
               current = resolveClass(253767128256114L);
            }
         }
      }
      return (Field) cached;
   }

   /**
    * Resolves a slot to a Class once with Class.forName on its decoded name and caches it.
    */
   private static Class resolveClass(long key) {
      Object placeholder = null;
      int index = decode(key);
      Object cached = memberCache[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(memberNames[index]);
            memberCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         // Any lookup failure is rethrown unchecked carrying only the exception's text, without
         // the original as cause.
         throw new RuntimeException(e.toString());
      }
      type = (Class) cached;
      return type;
   }

   // The first char of the kind selects field access or the kind of method call.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Object placeholder = null;
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (tag != 'z' && tag != '\u00fb' && tag != '\u00f5' && tag != 'D') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            // The handle's type is rebuilt from the resolved method's own return and parameter
            // types.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == '\u00da') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == '\u00e8') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               // findSpecial uses the owner as the caller class, so the call is bound to that
               // class's implementation.
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == 'z') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == '\u00fb') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == '\u00f5') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }
         // Adds an ignored long as the last parameter so the handle accepts the trailing member
         // key; for a call type (Object, long)Object, a getter of type (Owner)T gets the long
         // inserted at index 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The failure message lists the exception class, the member resolved so far or " null ",
         // and the exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   // Links the call site on first use, then invokes the resolved member; the last argument is the member key.
   private static Object dispatch(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         // The member key is always the last call argument, boxed as a Long.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
         // Replacing the target means later calls at this site go straight to the resolved member
         // without coming back here.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // This first call still runs through the spreader with every argument; the dropped long
         // parameter absorbs the key.
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked or not, escape unchanged.
         throw rethrow(thrown);
      }
   }

   // Decodes the stored member descriptor in place, using a key derived from the upper and lower bits.
   private static int decode(long key) {
      // The slot index is the key shifted right by 46 bits.
      int index = (int) (key >>> 46);
      // Already-decoded slots and slots no longer holding a String are returned as they are, so
      // each descriptor is decoded at most once.
      if (memberNames[index] != null) {
         return index;
      }
      Object cached = memberCache[index];
      if (!(cached instanceof String)) {
         return index;
      }
      int count = 0;
      int seed;
      // Six bits of the key pick an offset from a fixed table.
      switch ((int) (key >>> 42 & 0x3fL)) {
         case 0:
            seed = 55;
            break;
         case 1:
            seed = 12;
            break;
         case 2:
            seed = 37;
            break;
         case 3:
            seed = 11;
            break;
         case 4:
            seed = 1;
            break;
         case 5:
            seed = 58;
            break;
         case 6:
            seed = 54;
            break;
         case 7:
            seed = 24;
            break;
         case 8:
            seed = 9;
            break;
         case 9:
            seed = 27;
            break;
         case 10:
            seed = 29;
            break;
         case 11:
            seed = 51;
            break;
         case 12:
            seed = 35;
            break;
         case 13:
            seed = 18;
            break;
         case 14:
            seed = 6;
            break;
         case 15:
            seed = 15;
            break;
         case 16:
            seed = 21;
            break;
         case 17:
            seed = 38;
            break;
         case 18:
            seed = 39;
            break;
         case 19:
            seed = 32;
            break;
         case 20:
            seed = 57;
            break;
         case 21:
            seed = 5;
            break;
         case 22:
            seed = 2;
            break;
         case 23:
            seed = 8;
            break;
         case 24:
            seed = 45;
            break;
         case 25:
            seed = 30;
            break;
         case 26:
            seed = 28;
            break;
         case 27:
            seed = 20;
            break;
         case 28:
            seed = 33;
            break;
         case 29:
            seed = 10;
            break;
         case 30:
            seed = 63;
            break;
         case 31:
            seed = 53;
            break;
         case 32:
            seed = 3;
            break;
         case 33:
            seed = 52;
            break;
         case 34:
            seed = 19;
            break;
         case 35:
            seed = 50;
            break;
         case 36:
            seed = 60;
            break;
         case 37:
            seed = 31;
            break;
         case 38:
            seed = 0;
            break;
         case 39:
            seed = 49;
            break;
         case 40:
            seed = 36;
            break;
         case 41:
            seed = 14;
            break;
         case 42:
            seed = 42;
            break;
         case 43:
            seed = 16;
            break;
         case 44:
            seed = 59;
            break;
         case 45:
            seed = 41;
            break;
         case 46:
            seed = 46;
            break;
         case 47:
            seed = 22;
            break;
         case 48:
            seed = 25;
            break;
         case 49:
            seed = 61;
            break;
         case 50:
            seed = 48;
            break;
         case 51:
            seed = 17;
            break;
         case 52:
            seed = 43;
            break;
         case 53:
            seed = 44;
            break;
         case 54:
            seed = 62;
            break;
         case 55:
            seed = 34;
            break;
         case 56:
            seed = 26;
            break;
         case 57:
            seed = 4;
            break;
         case 58:
            seed = 56;
            break;
         case 59:
            seed = 40;
            break;
         case 60:
            seed = 7;
            break;
         case 61:
            seed = 47;
            break;
         case 62:
            seed = 13;
            break;
         default:
            seed = 23;
            break;
      }
      int offset = seed;
      int[] keys = new int[6];
      for (int k = 0; k < 6; k++) {
         // The low 42 bits give six 7-bit groups, each reduced by the offset modulo 128; a group
         // of 5 with an offset of 12 gives 5 - 12 = -7, then 121.
         int part = (int) (key >>> 7 * (5 - k) & 0x7fL) - offset;
         if (part < 0) {
            part += 128;
         }
         keys[k] = part;
      }
      char[] chars = ((String) cached).toCharArray();
      // Characters are XORed with the six values in turn, repeating cyclically; a zero value stops
      // the loop and leaves the remaining characters unchanged.
      for (int k = 0; k < chars.length; k++) {
         int mask = keys[k % keys.length];
         if (mask == 0) {
            break;
         }
         chars[k] ^= mask;
      }
      // The decoded text goes to memberNames while memberCache keeps its placeholder until the
      // member is resolved.
      memberNames[index] = new String(chars);
      return index;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      // Only this class's own fields are checked; the type must be the identical Class object.
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   // Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by char 8.
   private static Method resolveMethod(long key) {
      // Same caching scheme as resolveField, but the descriptor carries type keys, each followed
      // by a separator, with the return key last.
      int index = decode(key);
      Object cached = memberCache[index];
      if (cached instanceof String) {
         String descriptor = memberNames[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         // Counts the separators after the name; with keys p1, p2 and r each followed by one,
         // count is 3 and paramCount is 2.
         int count = -1;
         int cursor = end;
         do {
            count++;
            cursor++;
         } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
         int paramCount;
         Class[] params = new Class[paramCount = count - 1];
         Class returnType = null;
         int position = end + 1;
         for (int k = 0; k < count; k++) {
            int next = descriptor.indexOf(8, position);
            // Every key is parsed into returnType, and the first paramCount are also stored as
            // parameters, so only the last one remains the return type.
            returnType = resolveClass(Long.parseLong(descriptor.substring(position, next), 36));
            if (k < paramCount) {
               params[k] = returnType;
            }
            position = next + 1;
         }
         Class current = owner;
         // First pass walks the superclass chain for a declared match and stops at
         // java.lang.Object or when no superclass exists.
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
            if (method != null) {
               memberCache[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               resolveClass(253767128256114L);
               break;
            }
         }
         // Second pass checks each class's interfaces recursively, walking up the same chain.
         Class search = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = search.getInterfaces()) != null) {
               for (int k = 0; k < interfaces.length; k++) {
                  Method method = findInterfaceMethod(interfaces[k], name, returnType, paramCount, params);
                  if (method != null) {
                     memberCache[index] = method;
                     return method;
                  }
               }
            }
            if (search.getName().equals("java.lang.Object")) {
               break;
            }
            if ((search = search.getSuperclass()) == null) {
               search = resolveClass(253767128256114L);
            }
         }
         // No match anywhere ends in a RuntimeException spelling out owner, return type, name and
         // parameter list.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int k = 0;
         while (k < paramCount) {
            buffer.append(params[k].getName());
            if (++k < paramCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      return (Method) cached;
   }

   private static Field findInterfaceField(Class owner, String name, Class type) {
      // Depth-first search: the interface itself, then each of its super-interfaces in order.
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findInterfaceField(interfaces[i], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   private static CallSite bootstrap(Lookup lookup, String kind, MethodType type) {
      // The new site starts on a generic target that gathers the call arguments into an Object[]
      // and prepends lookup, site, kind and type, matching dispatch's parameter list.
      MutableCallSite site = new MutableCallSite(type);
      try {
         // explicitCastArguments adapts the Object-returning collector to the site's exact type,
         // and asCollector sizes the array to that type's parameter count.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         // Failures report the kind and call type and keep the original exception as cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   private static Method findInterfaceMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      // Mirrors findInterfaceField, but matches on name, return type and exact parameter types.
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method inherited = findInterfaceMethod(interfaces[i], name, returnType, paramCount, params);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      // The first declared method whose name, return type, parameter count and each parameter type
      // match by identity is returned, in getDeclaredMethods order.
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int i = 0;
               while (true) {
                  if (i >= paramCount) {
                     return method;
                  }
                  if (parameterTypes[i] != params[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   /**
    * The cast to T is erased, so any Throwable is thrown unwrapped; the RuntimeException return
    * type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links its call site once into cell 0, then returns the string the site produces for (id,
    * key); each linkString method has its own cell.
    */
   private static String linkString0(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A LinkageError while linking is cached too, so every later call rethrows the same
            // error instead of retrying.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String signature, which stringSiteType supplies
         // when linking.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up the bootstrap method of type (Lookup, String, MethodType)CallSite once and caches
    * the handle or the error in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StatusPanel.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException failure) {
            // Reflective lookup failures are stored as equivalent LinkageErrors.
            linked = Linkage.keep(1, (Object)null, Linkage.failure(failure));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      // Every string site has type (int, long)String.
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkString1(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   private static String linkString2(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   private static String linkString3(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   private static String linkString4(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle1() {
      // Same pattern as bootstrapHandle, caching in cell 6 a handle of dispatch's shape, which
      // bootstrap uses as each call site's initial target.
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(StatusPanel.class, "", invokeSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException failure) {
            linked = Linkage.keep(6, (Object)null, Linkage.failure(failure));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeSiteType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String linkString5(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   private static String linkString6(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable caught) {
         Throwable thrown = caught;
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Holds one link result per cell, either the value or the LinkageError to rethrow.
    */
   private static final class Linkage {
      /**
       * Nine cells: 0, 2, 3, 4, 5, 7 and 8 for the string sites, 1 and 6 for the two bootstrap
       * handles.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result; a thread that loses the race returns the
         // winner's entry, so every caller sees the same link.
         cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the expected call type; the bootstrap's result must be a CallSite
            // whose target type equals it exactly.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error caught) {
            Error error = caught;
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap with at least two parameters whose first is Lookup; the result
            // is passed through identity of the class in arguments[2], which casts it to that
            // type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error caught) {
            Error error = caught;
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the error class follows the exception
         // type, with IncompatibleClassChangeError for any other kind.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original exception's cause when there is one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, for use by the linkString methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
