/*
 * A toggle switch widget bound to an OptionEntry. The constructor copies the option's name, icon
 * text, default state and optional content, and attaches a clickable label child. A left click
 * calls toggle, which flips the enabled flag, drives a colour fade and a knob-slide interpolator,
 * pushes the state to the optional content actor and writes it back to the model. Each frame
 * drawOverlay paints the frame and icon text, repositions the label, then calls drawFrame for the
 * track and knob and drawLabel for the title. The static lower half turns keyed text into cached
 * classes, fields and methods, and links mutable call sites to handles; the texture and label
 * strings come from lazily linked call sites kept in CallSiteLinkage cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ToggleButton extends Widget4 {
   private String title;
   private float cornerRadius;
   private boolean hovered;
   private ColorFade fade;
   private Color iconColor;
   protected Color textColor = Palette.text;
   private ColorGradient gradient;
   private float scale;
   private float padding;
   private boolean enabled;
   private LabelWidget2 label;
   /**
    * Option this button mirrors; toggle writes the enabled flag back to it after every call,
    * whichever branch ran.
    */
   private OptionEntry model;
   private static boolean debug;
   private float inset;
   protected Color hoverColor = Palette.hover;
   private String subtitle;
   private float spacing;
   /**
    * Knob offset animation; the constructor gives it the range 0 to inset minus padding, which is
    * 0 to 5 with the default values.
    */
   private Interpolator interpolator;
   private Actor2 content;
   /**
    * Decoded text for each of the five table slots, filled lazily by decodeIndex and never
    * cleared.
    */
   private static final String[] decodedStrings = new String[5];
   /**
    * Per slot, a String until it is resolved, then the Class, Field or Method it names; a slot
    * that is not a String counts as already resolved.
    */
   private static final Object[] cache = new Object[5];

   static {
      // Fills the lookup table before any static helper can read it.
      initDecodeTable();
      if(isDebug()) {
         setDebug(true);
      }

   }

   /**
    * Returns the negation of the static debug flag.
    */
   public static boolean isReleaseBuild() {
      boolean debugOn = isDebug();

      try {
         if(!debugOn) {
            return true;
         }

         return false;
      } catch (GameException e) {
         throw unwrap(e);
      }
   }

   // Package access to a button's label.
   static LabelWidget2 labelOf(ToggleButton button) {
      return button.label;
   }

   @Override
   public void tick() {
      super.tick();
   }

   public ToggleButton setContent(Actor2 actor) {
      this.content = actor;
      return this;
   }

   /**
    * Only a left click toggles; the event owner is compared by equals, so any other button is
    * ignored.
    */
   @Override
   public void onClick(Linker2 event) {
      try {
         if(event.getOwner().equals(MouseButton.LEFT_CLICK)) {
            this.toggle();
         }

      } catch (GameException e) {
         throw unwrap(e);
      }
   }

   @Override
   public double getDefaultWidth() {
      return 60.0D;
   }

   @Override
   public double getDefaultHeight() {
      return 84.5D;
   }

   public OptionEntry getModel() {
      return this.model;
   }

   /**
    * The track's left edge is the x position plus the widget height, less twice the inset and
    * 17.5; for posX 100, height 84.5 and inset 6 that is 100 + 84.5 - 12 - 17.5 = 155.
    */
   private void drawFrame() {
      double left = this.getPosX() + this.getHeight() - (double)(this.inset * 2.0F) - 17.5D;
      double top = this.getPosY() + 10.0D - 3.0D;

      Color color;
      // While the fade has made any progress its colour wins; before that the static gradient
      // colour is used.
      try {
         if(this.fade.getPercent() > 0.0D) {
            color = this.fade.getValue();
         } else {
            color = this.gradient.getValue();
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      Color glowColor = color;

      try {
         // The glow is brightened by 30 only when the pointer is over the widget and the fade is
         // running, so an idle hover keeps the base colour.
         if(this.hovered && this.fade.getPercent() > 0.0D) {
            glowColor = ColorUtils.brighten(glowColor, 30.0D);
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      // Track drawn inset by cornerRadius (6 by 6 by default) with a texture name taken from the
      // linked string site.
      TextureDraw.drawTextureSized(glowColor, (float)left, (float)top, siteString0(1584, 340374045797994L), this.inset, this.cornerRadius, false);
      // The knob slides with the interpolator; with padding 1 and a range of 0 to 5 its x runs
      // from left + 1 to left + 6.
      float iconX = (float)left + this.padding + (float)this.interpolator.getValue().doubleValue();
      TextureDraw.drawTextureSized(this.iconColor, iconX, (float)top + this.padding, siteString1(1585, 340374045797994L), this.spacing, this.spacing, false);
   }

   /**
    * Clears hovered only when the pointer has really left, then lets syncState toggle if the
    * visual state has drifted from the flag.
    */
   @Override
   public void onHoverEnd() {
      try {
         if(this.hovered && !this.isMouseOver()) {
            this.hovered = false;
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      this.syncState();
   }

   @Override
   public void onMouseEnter() {
      this.hovered = true;
   }

   @Override
   public void onDispose() {
   }

   /**
    * Three cases. When enabled equals isSelected (the animation has finished), the flag flips,
    * both animations advance and the content actor is updated. Otherwise the animation is still
    * running: an enabled switch restarts both animations and a disabled one resets them, leaving
    * the flag as is. For example, enabled true with a finished interpolator becomes false, and the
    * model then receives false.
    */
   public void toggle() {
      try {
         if(this.enabled == this.isSelected()) {
            this.enabled = !this.enabled;
            this.fade.update();
            this.interpolator.update();
            this.updateSlider();
         } else if(this.enabled) {
            this.fade.restart();
            this.interpolator.restart();
         } else {
            this.fade.reset();
            this.interpolator.reset();
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      this.model.setEnabled(this.enabled);
   }

   /**
    * Field defaults are set before the option is read, so the interpolator's end (inset 6 minus
    * padding 1 = 5) is fixed here. Content stays null unless the option supplies one. The label
    * gets a click handler holding this button and the option, and is added as the only child.
    */
   public ToggleButton(OptionEntry option, float scale) {
      this.label = new LabelWidget2(siteString2(1583, 340374045797994L), 0.8D);
      this.inset = 6.0F;
      this.cornerRadius = 6.0F;
      this.spacing = 4.0F;
      this.padding = 1.0F;
      this.gradient = new ColorGradient(0.15D, Palette.primary, Palette.secondary);
      this.fade = new ColorFade(0.15D, Palette.secondary);
      this.interpolator = new Interpolator(0.15D, 0.0D, this.inset - this.padding);
      this.iconColor = Palette.knob;
      this.content = null;
      this.model = option;
      this.title = option.getName();
      this.subtitle = option.getIcon();
      this.enabled = option.isEnabledByDefault();
      this.scale = scale;
      if(option.getContent() != null) {
         this.setContent(option.getContent());
      }

      this.label.setClickHandler(new LabelClickHandler(this, option));
      this.addChildren(new Widget4[]{this.label});
   }

   /**
    * Returns without toggling only when the flag still matches the model's default and either the
    * animation agrees with the flag or is mid-slide. Any flag that differs from the default always
    * leads to toggle.
    */
   protected void syncState() {
      try {
         if(this.model.isEnabledByDefault() == this.enabled) {
            if(this.enabled == this.isSelected()) {
               return;
            }

            if(this.isInRange()) {
               return;
            }
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      this.toggle();
   }

   /**
    * Paints the frame first, so the icon text, track, knob and title drawn afterwards sit on top
    * of it.
    */
   @Override
   public void drawOverlay() {
      double left = this.getPosX() + 2.0D;
      double top = this.getPosY();
      double innerHeight = this.getHeight() - 3.0D;
      double innerWidth = this.getWidth() - 3.0D;
      Color frameColor;
      try {
         // Highlighted while hovered or enabled, otherwise the background colour.
         frameColor = this.hovered? Palette.highlight:(this.enabled? Palette.highlight:Palette.background);
      } catch (GameException e) {
         throw unwrap(e);
      }

      GlShapes.drawRect(left, top, innerHeight, innerWidth, frameColor);
      String text = this.subtitle;
      double textX = this.getPosX() + 10.0D + 3.0D;
      double textY = this.getPosY() + 10.0D;
      // Icon box size scales with the button; at the default scale of 0.9 it is 7.2 by 7.2.
      double iconW = (double)(8.0F * this.scale);
      double iconH = (double)(8.0F * this.scale);
      Color iconTint;
      try {
         // An enabled switch uses the selected colour whatever the hover state; hover only changes
         // the tint of a disabled one.
         iconTint = this.enabled?Palette.selectedColor():(this.hovered? Palette.hoverText:Palette.secondary);
      } catch (GameException e) {
         throw unwrap(e);
      }

      GlShapes.drawText(text, textX, textY, iconW, iconH, iconTint);
      // The label is repositioned on every frame, so moving the widget moves it without extra
      // bookkeeping; for posY 0 it sits at y 5.5 with width 9.
      this.label.setPosX(this.getPosX() + this.getHeight() - 15.0D);
      this.label.setPosY(this.getPosY() + 10.0D - 4.5D);
      this.label.setWidth(9.0D);
      if(this.model.getType() != null) {
      }

      this.drawFrame();
      this.drawLabel();
   }

   /**
    * Centres the title vertically around posY + width - 15; for posY 0, width 60 and a text width
    * of 30 the y is 0 + 45 - 15 = 30.
    */
   private void drawLabel() {
      TextRenderer3 renderer = this.getRenderer(0.9D);
      double textWidth = renderer.getWidth(this.title);
      double labelY = this.getPosY() + (this.getWidth() - 15.0D) - textWidth / 2.0D;

      Color color;
      try {
         // White when enabled, otherwise the palette's text colour.
         color = this.enabled? Color.WHITE: Palette.text;
      } catch (GameException e) {
         throw unwrap(e);
      }

      renderer.drawString(this.title, this.getPosX() + 10.0D, labelY, color);
   }

   /**
    * Does nothing without a content actor. Otherwise it pushes the flag, highlights and registers
    * the actor, then pulls it back into the space reported by StateFacade.
    */
   public void updateSlider() {
      try {
         if(this.content == null) {
            return;
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      this.content.setEnabled(this.enabled);
      this.content.setHighlighted(true);
      this.content.register();
      double length = StateFacade.getLength();
      double stride = StateFacade.getStride();

      try {
         // Any y outside 0 to stride is reset to the middle; with stride 600 a y of 700 or -5
         // becomes 300.
         if(this.content.getPosY() > stride || this.content.getPosY() < 0.0D) {
            this.content.setPosY(stride / 2.0D);
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      try {
         // Same rule horizontally; with length 800 an x of 900 becomes 400.
         if(this.content.getPosX() > length || this.content.getPosX() < 0.0D) {
            this.content.setPosX(length / 2.0D);
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      // A draggable panel also drops any drag in progress and clears the flag on its root, so it
      // does not keep following the pointer after being re-placed.
      if(this.content instanceof DraggablePanel2) {
         DraggablePanel2 container = (DraggablePanel2)this.content;
         container.clearDragState();
         container.findRoot().setFlag(false);
      }

   }

   /**
    * True only while the interpolator is strictly between its start and end values, compared with
    * equals; with a range of 0 to 5, a value of 2.5 gives true and exactly 0 or 5 gives false.
    */
   public boolean isInRange() {
      try {
         if(this.interpolator.getValue().equals(this.interpolator.getStart())) {
            return false;
         }

         if(this.interpolator.getValue().equals(this.interpolator.getEnd())) {
            return false;
         }
      } catch (GameException e) {
         throw unwrap(e);
      }

      try {
         return true;
      } catch (GameException e) {
         throw unwrap(e);
      }
   }

   /**
    * Uses a default scale of 0.9, giving the 7.2-unit icon box in drawOverlay.
    */
   public ToggleButton(OptionEntry option) {
      this(option, 0.9F);
   }

   /**
    * Means the knob animation has finished, in either direction; toggle and syncState compare it
    * against the enabled flag.
    */
   public boolean isSelected() {
      return this.interpolator.isDone();
   }

   public static boolean isDebug() {
      return debug;
   }

   public static void setDebug(boolean value) {
      debug = value;
   }

   // Decodes the XOR-masked descriptor selected by the upper key bits and caches the result.
   private static int decodeIndex(long key) {
      // The top bits of the key pick the table slot, so a key must carry 0 to 4 there or the array
      // access fails.
      int index = (int)(key >>> 46);
      if(decodedStrings[index] != null) {
         return index;
      } else {
         Object obj = cache[index];
         // A slot already resolved to a Class, Field or Method needs no decoding and is returned
         // as is.
         if(!(obj instanceof String)) {
            return index;
         } else {
            int shiftBase;
            // Bits 42 to 47 of the key pick one of 64 shift values; selector 63 falls to the
            // default.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shiftBase = 51;
               break;
            case 1:
               shiftBase = 34;
               break;
            case 2:
               shiftBase = 26;
               break;
            case 3:
               shiftBase = 43;
               break;
            case 4:
               shiftBase = 12;
               break;
            case 5:
               shiftBase = 4;
               break;
            case 6:
               shiftBase = 37;
               break;
            case 7:
               shiftBase = 13;
               break;
            case 8:
               shiftBase = 7;
               break;
            case 9:
               shiftBase = 63;
               break;
            case 10:
               shiftBase = 48;
               break;
            case 11:
               shiftBase = 31;
               break;
            case 12:
               shiftBase = 25;
               break;
            case 13:
               shiftBase = 6;
               break;
            case 14:
               shiftBase = 47;
               break;
            case 15:
               shiftBase = 41;
               break;
            case 16:
               shiftBase = 50;
               break;
            case 17:
               shiftBase = 10;
               break;
            case 18:
               shiftBase = 5;
               break;
            case 19:
               shiftBase = 27;
               break;
            case 20:
               shiftBase = 33;
               break;
            case 21:
               shiftBase = 2;
               break;
            case 22:
               shiftBase = 56;
               break;
            case 23:
               shiftBase = 39;
               break;
            case 24:
               shiftBase = 29;
               break;
            case 25:
               shiftBase = 21;
               break;
            case 26:
               shiftBase = 30;
               break;
            case 27:
               shiftBase = 32;
               break;
            case 28:
               shiftBase = 59;
               break;
            case 29:
               shiftBase = 17;
               break;
            case 30:
               shiftBase = 3;
               break;
            case 31:
               shiftBase = 42;
               break;
            case 32:
               shiftBase = 35;
               break;
            case 33:
               shiftBase = 19;
               break;
            case 34:
               shiftBase = 38;
               break;
            case 35:
               shiftBase = 62;
               break;
            case 36:
               shiftBase = 1;
               break;
            case 37:
               shiftBase = 24;
               break;
            case 38:
               shiftBase = 52;
               break;
            case 39:
               shiftBase = 18;
               break;
            case 40:
               shiftBase = 53;
               break;
            case 41:
               shiftBase = 36;
               break;
            case 42:
               shiftBase = 58;
               break;
            case 43:
               shiftBase = 55;
               break;
            case 44:
               shiftBase = 45;
               break;
            case 45:
               shiftBase = 14;
               break;
            case 46:
               shiftBase = 54;
               break;
            case 47:
               shiftBase = 23;
               break;
            case 48:
               shiftBase = 11;
               break;
            case 49:
               shiftBase = 46;
               break;
            case 50:
               shiftBase = 40;
               break;
            case 51:
               shiftBase = 28;
               break;
            case 52:
               shiftBase = 57;
               break;
            case 53:
               shiftBase = 9;
               break;
            case 54:
               shiftBase = 60;
               break;
            case 55:
               shiftBase = 22;
               break;
            case 56:
               shiftBase = 20;
               break;
            case 57:
               shiftBase = 61;
               break;
            case 58:
               shiftBase = 49;
               break;
            case 59:
               shiftBase = 44;
               break;
            case 60:
               shiftBase = 16;
               break;
            case 61:
               shiftBase = 0;
               break;
            case 62:
               shiftBase = 8;
               break;
            default:
               shiftBase = 15;
            }

            int[] n = new int[6];

            // Splits the low 42 bits into six 7-bit groups, from the highest group to the lowest,
            // and subtracts the shift modulo 128; for example, a group value of 10 with a shift of
            // 51 gives 10 - 51 + 128 = 87.
            for(int i = 0; i < n.length; ++i) {
               n[i] = (int)(key >>> 7 * (5 - i) & 127L);
               n[i] -= shiftBase;
               if(n[i] < 0) {
                  n[i] += 128;
               }
            }

            char[] chars = ((String)obj).toCharArray();

            // The six values are applied in a repeating cycle; a zero value stops the loop,
            // leaving every later character unchanged.
            for(int x = 0; x < chars.length; ++x) {
               int mask = n[x % n.length];
               if(mask == 0) {
                  break;
               }

               chars[x] = (char)(chars[x] ^ mask);
            }

            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * On first use it loads the class named by the decoded text and replaces the slot's String with
    * the Class, so later calls skip both decoding and loading. Slot 1 is already a Class and is
    * returned directly. A load failure becomes a RuntimeException whose message is the exception's
    * text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object obj = cache[index];

      Class result;
      try {
         if(obj instanceof String) {
            result = Class.forName(decodedStrings[index]);
            cache[index] = result;
            return result;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      result = (Class)obj;
      return result;
   }

   /**
    * Looks at the type's own fields, then recurses depth-first through its interfaces;
    * superclasses are left to the caller.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field result = findDeclaredField(type, name, fieldType);
      if(result != null) {
         return result;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               result = findFieldInHierarchy(interfaces[i], name, fieldType);
               if(result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   /**
    * Requires an exact name match and the identical field type, and returns the first such field
    * in declaration order.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         if(fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
            return fields[i];
         }
      }

      return null;
   }

   // Descriptor layout: owner class key, field name and field type key, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object obj = cache[index];
      if(obj instanceof String) {
         Field field;
         // The owner and type tokens are base-36 keys that are resolved through resolveClass, so
         // they must point at class slots.
         String[] tokens = decodedStrings[index].split("\b");
         Class owner = resolveClass(Long.parseLong(tokens[0], 36));
         String name = tokens[1];
         Class type = resolveClass(Long.parseLong(tokens[2], 36));
         Class clazz = owner;

         // Climbs the superclass chain, checking declared fields and then interface fields at each
         // level, and caches the first match in the slot so it is not searched for again.
         while(true) {
            field = findDeclaredField(clazz, name, type);
            if(field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = clazz.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findFieldInHierarchy(interfaces[i], name, type);
                  if(field != null) {
                     cache[index] = field;
                     return field;
                  }
               }
            }

            // Reaching Object without a match ends the search with a message naming the owner,
            // type and field name.
            if(clazz.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            clazz = clazz.getSuperclass();
            // A missing superclass, as for an interface, makes the walk continue from the class
            // behind the fixed key.
            if(clazz == null) {
               clazz = resolveClass(250436608590565L);
            }
         }
      } else {
         return (Field)obj;
      }
   }

   /**
    * A method matches only on its name, identical return type, parameter count and identical
    * parameter types in order, with no widening or boxing.
    */
   private static Method findDeclaredMethod(Class type, String name, Class retType, int argn, Class[] args) {
      Method[] methods = type.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         if(methods[i].getName().equals(name) && methods[i].getReturnType() == retType) {
            Class[] types = methods[i].getParameterTypes();
            if(types.length == argn) {
               boolean ok = true;

               for(int j = 0; j < argn; ++j) {
                  if(types[j] != args[j]) {
                     ok = false;
                     break;
                  }
               }

               if(ok) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Same declared-then-interfaces recursion as the field search, without superclasses.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class retType, int argn, Class[] args) {
      Method result = findDeclaredMethod(type, name, retType, argn, args);
      if(result != null) {
         return result;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               result = findMethodInHierarchy(interfaces[i], name, retType, argn, args);
               if(result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   // Descriptor layout: owner class key, method name, parameter type keys and finally the return type key.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object obj = cache[index];
      if(obj instanceof String) {
         Method method;
         Class owner;
         Class current;
         int p;
         String name;
         String[] tokens = decodedStrings[index].split("\b");
         owner = resolveClass(Long.parseLong(tokens[0], 36));
         name = tokens[1];
         // Tokens are owner, name, then parameter keys, then the return key, so the parameter
         // count is three less than the token count; with five tokens, tokens 2 and 3 are the
         // parameters and token 4 is the return type.
         p = tokens.length - 3;
         Class clazz = null;
         Class[] args = new Class[p];
         int x = 0;

         for(int i = 2; i < tokens.length; ++i) {
            Class tmpc = resolveClass(Long.parseLong(tokens[i], 36));
            // Every key from index 2 on is resolved, the first ones fill args, and the last one
            // left in clazz becomes the return type.
            if(x < args.length) {
               args[x] = tmpc;
            }

            clazz = tmpc;
            ++x;
         }

         Class rtype = clazz;
         current = owner;

         // First pass: declared methods only, up the superclass chain to Object.
         while(true) {
            method = findDeclaredMethod(current, name, rtype, p, args);
            if(method != null) {
               cache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               resolveClass(250436608590565L);
               break;
            }
         }

         current = owner;

         // Second pass: interface methods at each level of the same chain, so a class method
         // always wins over an interface default.
         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  method = findMethodInHierarchy(interfaces[i], name, rtype, p, args);
                  if(method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(250436608590565L);
            }
         }

         StringBuffer message = new StringBuffer();
         // The message spells out the signature that was searched for, with the parameters
         // separated by commas.
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < p; ++i) {
            message.append(args[i].getName());
            if(i + 1 < p) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)obj;
      }
   }

   /**
    * The last argument is the long key that picks the member. The resolved handle becomes the
    * site's target, so later calls go straight to the member, and this first call is made by
    * spreading the arguments.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String desc, MethodType type, Object[] args) {
      try {
         Object last = args[args.length - 1];
         long n = ((Long)last).longValue();
         MethodHandle mh = resolveHandle(lookup, site, desc, type, n);
         site.setTarget(MethodHandles.explicitCastArguments(mh, type));
         return mh.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first descriptor character selects the handle kind: field getter/setter (static or not), or a virtual, static or special method.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String desc, MethodType type, long n) {
      char c = desc.charAt(0);
      MethodHandle rawHandle = null;
      Method meth = null;
      Field field = null;

      try {
         // The character codes are compared as numbers: the four field codes go to resolveField,
         // and every other code resolves a method.
         if(c != 200 && c != 209 && c != 231 && c != 249) {
            meth = resolveMethod(n);
            Class owner = meth.getDeclaringClass();
            String name = meth.getName();
            MethodType methodType = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
            if(c == 162) {
               rawHandle = lookup.findVirtual(owner, name, methodType);
            } else if(c == 181) {
               rawHandle = lookup.findStatic(owner, name, methodType);
            } else {
               // Any method code other than the virtual and static ones is looked up as a special
               // call with the owner as the caller class.
               rawHandle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(n);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(c == 200) {
               rawHandle = lookup.findGetter(owner, name, fieldType);
            } else if(c == 209) {
               rawHandle = lookup.findSetter(owner, name, fieldType);
            } else if(c == 231) {
               rawHandle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               rawHandle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // Adds a trailing long parameter that is ignored, so the member handle fits a site type
         // that still ends with the key.
         return MethodHandles.dropArguments(rawHandle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         String sep = " : ";
         // The message names the field or method that was resolved before the failure, or says
         // null if neither was.
         message.append(e.getClass().getName()).append(sep).append(field != null?field.toString():(meth != null?meth.toString():" null ")).append(sep).append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The new site's first target collects all arguments into an array and passes them, after the
    * bound lookup, site, name and type, to the handle from invokeHandle. The explicit cast makes
    * that target fit the requested type exactly.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup callerLookup, String desc, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = invokeHandle().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{callerLookup, site, desc, type});
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(" : " + desc + " : " + type.toString(), e);
      }
   }

   /**
    * The unchecked generic cast lets any Throwable, checked or not, leave without being declared;
    * the RuntimeException return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Returns the same exception, so each catch block rethrows it unchanged.
    */
   private static GameException unwrap(GameException gx) {
      return gx;
   }

   /**
    * Slot 1 is pre-resolved to int's Class with a readable name, so it skips both decoding and
    * class loading; the other slots stay Strings, so decodeIndex treats them as still to be
    * decoded.
    */
   private static void initDecodeTable() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Cell 0 holds a static handle of invokeType's shape. A reflective failure is turned into a
    * LinkageError, stored, and rethrown by get on this call and every later one.
    */
   private static MethodHandle invokeHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ToggleButton.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      // The shape (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object matches
      // the bound-then-collected arguments that bootstrapCallSite builds.
      Class[] args = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, args);
   }

   /**
    * Cell 1 holds a call site linked once by running the bootstrap handle with this class's lookup
    * and the (int, long) to String type. invokeExact needs the exact int and long argument types
    * and the String cast, or it fails with a wrong-type error.
    */
   private static String siteString0(int id, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            MethodHandle bootstrap = stringSiteHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringSiteType();
            linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrap, new Object[]{lookup, "", type}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact((int)id, (long)seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 2 caches the bootstrap handle shared by all three string sites, with the same failure
    * storing as invokeHandle.
    */
   private static MethodHandle stringSiteHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ToggleButton.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The standard bootstrap shape: lookup, name and type, returning a CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, args);
   }

   private static MethodType stringSiteType() {
      Class[] args = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, args);
   }

   /**
    * Same linking as siteString0, but uses cell 3, so this site is linked and cached on its own.
    */
   private static String siteString1(int id, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if(linked == null) {
         try {
            MethodHandle bootstrap = stringSiteHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringSiteType();
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrap, new Object[]{lookup, "", type}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact((int)id, (long)seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same again with cell 4; the constructor uses it for the label text.
    */
   private static String siteString2(int id, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if(linked == null) {
         try {
            MethodHandle bootstrap = stringSiteHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringSiteType();
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrap, new Object[]{lookup, "", type}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact((int)id, (long)seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Lazily linked handles and call sites, one cell each; a linkage failure is kept and rethrown on every use.
   private static final class CallSiteLinkage {
      /**
       * Five cells: 0 for the handle from invokeHandle, 1, 3 and 4 for the string sites, and 2 for
       * the shared bootstrap handle.
       */
      static final AtomicReferenceArray<ToggleButton.CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet means the first result stored wins when threads race; each caller then gets
       * the stored cell, and a losing value is discarded.
       */
      static ToggleButton.CallSiteLinkage keep(int callSite, Object value, LinkageError error) {
         ToggleButton.CallSiteLinkage linked = new ToggleButton.CallSiteLinkage(value, error);
         cells.compareAndSet(callSite, null, linked);
         return cells.get(callSite);
      }

      /**
       * A stored failure is rethrown on every access instead of retrying the link.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and accepts its result only when it is a CallSite whose target type
       * equals the requested type in args[2]. Errors pass through unchanged, and other throwables
       * are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object made = handle.invokeWithArguments(args);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(args[2])) {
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
       * Accepts only a handle that takes at least two parameters with a Lookup first; its result
       * goes through an identity handle for the class in args[2], which casts it to that type.
       */
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if(handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = handle.invokeWithArguments(args);
               return MethodHandles.identity((Class)args[2]).invoke(made);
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
       * A cause that is already a LinkageError is returned as is. Otherwise the later checks
       * override the earlier ones, so a NoSuchMethodException becomes NoSuchMethodError, an
       * IllegalAccessException becomes IllegalAccessError, and any other exception stays
       * IncompatibleClassChangeError; the cause is the exception's own cause, or the exception
       * itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if(thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
         }

         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, kept inside the nested class for the string
       * sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
