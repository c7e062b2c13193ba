/*
 * Base class for an on-screen panel that the user can drag, tied to a behavior object found by
 * class, with a visibility setting placed first in that behavior's settings. Each frame, step
 * keeps the panel inside half the scaled display, draws a shadow fill and, while dragging, draws
 * dotted borders and places two 13-pixel bars beside the panel; subclasses paint their content in
 * renderContent. updateSnap, drawSnapGuides and findSnapTargets compare edges with other enabled
 * panels and a screen-centre strip, pull the panel onto close edges and draw green guide lines.
 * Strings and members are reached through lazily linked call sites and a keyed slot cache whose
 * descriptor text decodeIndex decodes before a resolver reads it.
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

public abstract class DraggablePanel2<T extends ModelBehavior> extends Actor2 {
   /**
    * Per-slot state shared by the resolvers. A String here means the slot is still unresolved;
    * after resolution the slot holds the Class, Field or Method, so the instanceof String check is
    * how each resolver tells whether work remains.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded descriptor text per slot. A non-null entry tells decodeIndex the slot was already
    * decoded, so decoding runs at most once per slot.
    */
   private static final String[] nameCache = new String[5];
   /**
    * Mouse position minus panel origin, captured when a drag starts; -1 on both axes means not yet
    * captured.
    */
   private double offsetY;
   /**
    * Mouse Y at the moment a vertical snap engaged; -1 means no snap is being held on that axis.
    */
   private double grabY;
   /**
    * Only read and written through its static accessors; the static block makes sure it is never
    * null by giving it a two-element array.
    */
   private static int[] bootstrapData;
   private double offsetX;
   /**
    * Tracker built around bodyBar in the main constructor and added to the module list; it is
    * repositioned and rendered only while dragging.
    */
   private AnchorTracker<HighlightPanel> childGroup;
   /**
    * Setting created against target; isShown and isOpen read it, and setVisibility and setHidden
    * write it.
    */
   private final BooleanSetting visibility;
   /**
    * Mouse X at the moment a horizontal snap engaged; -1 means no snap is being held on that axis.
    */
   private double grabX;
   public final int defaultMargin = 17;
   /**
    * Square bar drawn right of the panel's top edge while dragging; its click handler is a
    * ClickHandler3.
    */
   private HighlightPanel headerBar;
   public T target;
   /**
    * Second square bar, drawn below headerBar while dragging; its click handler is a DragHandler.
    */
   private HighlightPanel bodyBar;
   /**
    * Edit-mode flag read by step and paint; onClick, clearDragState, setDragging and
    * setDraggingFor write it.
    */
   private boolean dragging;

   // Descriptor layout: owner key, field name and type key, separated by '\b'.
   private static Field resolveField(long key) {
      // decodeIndex must run first so that nameCache[index] holds readable text before it is
      // split.
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = nameCache[index];
         // Separators are char 8. The owner and type parts are base-36 numbers that are themselves
         // slot keys, so they resolve recursively through resolveClass.
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // Search order: fields declared on the current class, then its interfaces depth-first,
         // then the superclass. The first match is cached in the slot, and a RuntimeException is
         // thrown once java.lang.Object is reached with no match.
         while(true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass (for example when the owner is an interface) restarts the walk
            // from the class held in a fixed slot, so the loop always ends at java.lang.Object.
            if (current == null) {
               current = resolveClass(278385617689864L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Scales alpha by percent only when the panel is inactive and alwaysOpaque is off. For example,
    * alpha 255 at 40 percent gives (int)(255 × 0.4) = 102; when active, alpha is unchanged.
    */
   public Color fadeColor(Color color, int percent) {
      int alpha = color.getAlpha();
      if (!this.isActive() && !Preferences.Platform.alwaysOpaque) {
         alpha = (int)((float)alpha * ((float)percent / 100.0F));
      }

      return ColorUtils.withAlpha(color, alpha);
   }

   /**
    * True only when both modules are registered and at least one of them is enabled; if either
    * lookup returns null the result is false.
    */
   public boolean isActive() {
      Actor2 menu = Preferences.getModule(MenuPanel.class);
      Actor2 view = Preferences.getModule(ReflectiveView.class);
      return menu != null && view != null && (menu.isEnabled() || view.isEnabled());
   }

   /**
    * Places both bars 2 pixels right of the panel, header first and body 2 pixels under it, then
    * draws dashed lines of 1-pixel segments every 2 pixels. At x 30 and width 50 the bars start at
    * x 82, and the right border sits at 30 + 50 + 2 + 13 + 2 = 97.
    */
   public void drawBorders() {
      this.headerBar.setEnabled(true);
      this.headerBar.setX(this.getX() + this.getWidth() + 2.0);
      this.headerBar.setY(this.getY() - 0.25);
      this.headerBar.setWidth(13.0);
      this.headerBar.setHeight(13.0);
      this.bodyBar.setEnabled(true);
      this.bodyBar.setX(this.getX() + this.getWidth() + 2.0);
      this.bodyBar.setY(this.getY() + this.headerBar.getHeight() + 2.0);
      this.bodyBar.setWidth(13.0);
      this.bodyBar.setHeight(13.0);

      // The top and bottom dashes run from 2 pixels left of the panel to 4 pixels past the bar
      // column, 3.5 pixels outside the content height.
      for(double x = this.getX() - 2.0; x < this.getX() + this.getWidth() + 4.0 + this.headerBar.getWidth(); x += 2.0) {
         Draw.horizontalLine(x, this.getY() - 3.5, 1.0, 1.0F, Defaults.borderColor);
         Draw.horizontalLine(x, this.getY() + this.getContentHeight() + 3.5, 1.0, 1.0F, Defaults.borderColor);
      }

      // The vertical extent uses getContentHeight, so the border is at least 26 pixels tall even
      // for a shorter panel.
      for(double y = this.getY() - 2.0; y < this.getY() + this.getContentHeight() + 4.0; y += 2.0) {
         Draw.verticalLine(this.getX() - 2.0, y, 1.0, 1.0F, Defaults.borderColor);
         Draw.verticalLine(this.getX() + this.getWidth() + 2.0 + this.headerBar.getWidth() + 2.0, y, 1.0, 1.0F, Defaults.borderColor);
      }

   }

   // Descriptor layout: owner key, method name, parameter type keys and the return type key last, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = nameCache[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         // Counts the char-8 separators after the name; each type key, the last one included, must
         // end with a separator. For owner, name, one parameter key and a return key, typeCount is
         // 2 and paramCount is 1.
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int start = nameEnd + 1;

         // Each parsed key is kept in returnType, and only the first paramCount are also stored as
         // parameters, so after the loop returnType holds the last key.
         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // The first pass checks only methods declared along the superclass chain, so a class
         // method is found before any interface method with the same signature.
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(278385617689864L);
               break;
            }
         }

         current = owner;

         // The second pass starts again at owner and searches each class's interfaces depth-first.
         // At java.lang.Object it throws a RuntimeException that names the full signature.
         while(true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for(int i = 0; i < paramCount; ++i) {
                  message.append(paramTypes[i].getName());
                  if (i + 1 < paramCount) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(278385617689864L);
            }
         }
      } else {
         return (Method)cached;
      }
   }

   /**
    * Widens the bounds by 20 so the 2-pixel gap and 13-pixel bar column count as part of the
    * panel, and uses the content height, which is at least 26.
    */
   @Override
   public Rect getBounds() {
      Rect bounds = super.getBounds();
      bounds.setWidth(bounds.getWidth() + 20.0);
      bounds.setHeight(this.getContentHeight());
      return bounds;
   }

   /**
    * Requires both the setting to be true and a positive height; isOpen checks the setting alone.
    */
   public boolean isShown() {
      return this.visibility.compute() && this.getHeight() > 0.0;
   }

   /**
    * Depth-first search of an interface and its super-interfaces; returns null when none of them
    * declares a match.
    */
   private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Loads the class named by the decoded text and replaces the slot's String with the Class. Any
    * failure becomes a RuntimeException that keeps only the message text, not the cause.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];

      try {
         if (cached instanceof String) {
            Class type = Class.forName(nameCache[index]);
            resolvedCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   @Override
   public void step() {
      // Minimum clamps are applied before maximum clamps, so a panel wider than the allowed area
      // ends at maxX even when that value is below 2.
      if (this.getX() < 2.0) {
         this.setX(2.0);
      }

      if (this.getY() < 3.0) {
         this.setY(3.0);
      }

      // The limit is half the display size divided by the display scale, minus the panel size. A
      // 1920-wide display at scale 2 with width 50 gives 1920 / 2 / 2 − 50 = 430.
      double maxX = Game.getDisplayWidth() / AppContext2.INSTANCE.getDisplay().getScale() / 2.0 - this.getWidth();
      double maxY = Game.getDisplayHeight() / AppContext2.INSTANCE.getDisplay().getScale() / 2.0 - this.getHeight();
      if (this.getX() > maxX) {
         this.setX(maxX);
      }

      if (this.getY() > maxY) {
         this.setY(maxY);
      }

      // Clears both the snap grab points and the drag offsets whenever the inherited pressed flag
      // is off or the key with code 160 is held, so the next drag captures them again.
      if (!this.pressed || Rule2.isKeyDown(160)) {
         this.grabX = -1.0;
         this.grabY = -1.0;
         this.offsetX = -1.0;
         this.offsetY = -1.0;
      }

      if (this.isShown()) {
         Draw.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getShadowColor());
      }

      // In drag mode the borders, bars and child group are shown. Otherwise the bars and group are
      // disabled, and so is every child ModulePanel that is expanded.
      if (this.isDragging()) {
         this.drawBorders();
         if (this.isEnabled()) {
            this.childGroup.updatePosition();
            this.childGroup.render();
         }
      } else {
         this.headerBar.setEnabled(false);
         this.bodyBar.setEnabled(false);
         if (this.childGroup.isEnabled()) {
            this.childGroup.setEnabled(false);
         }

         for (Widget4 child : this.childGroup.getChildren()) {
            if (child instanceof ModulePanel && ((ModulePanel)child).isExpanded()) {
               child.setEnabled(false);
            }
         }
      }

      // renderContent runs last so that subclass content is drawn over the shadow fill.
      this.renderContent();
   }

   static {
      resolvedCache[0] = ",^=";
      resolvedCache[1] = int.class;
      nameCache[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
      // Gives bootstrapData a default only when it is still unset, so a value set earlier through
      // setBootstrapData is kept.
      if (getBootstrapData() == null) {
         setBootstrapData(new int[2]);
      }

   }

   /**
    * Draws like step but does no clamping or border drawing, and any paint while dragging leaves
    * drag mode.
    */
   @Override
   public void paint() {
      if (this.isShown()) {
         Draw.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getShadowColor());
      }

      if (this.isDragging()) {
         this.setDragging(false);
      }

      this.renderContent();
   }

   public abstract void renderContent();

   public static void setBootstrapData(int[] data) {
      bootstrapData = data;
   }

   /**
    * Creates the bars, resets the drag state, binds target and its visibility setting, and leaves
    * the panel enabled and not movable. Unlike the one-argument constructor it does not add the
    * setting to target's settings or set position and style.
    */
   public DraggablePanel2(Class<T> type, boolean flag) {
      this.headerBar = new HighlightPanel(siteString0(1401, 291905490887028L), Defaults.secondary);
      this.bodyBar = new HighlightPanel(siteString1(1402, 291905490887028L), 0.7, Defaults.secondary);
      this.dragging = false;
      this.grabX = -1.0;
      this.grabY = -1.0;
      this.offsetX = -1.0;
      this.offsetY = -1.0;
      this.target = (T)AppContext2.INSTANCE.getBehaviors().get(type);
      this.visibility = BooleanSetting.create(this.target, siteString2(1403, 291905490887028L), true);
      this.setMovable(false);
      this.setEnabled(true);
   }

   /**
    * A fixed 40-percent fade; an inactive panel with alpha 255 ends at 102.
    */
   public Color dimColor(Color color) {
      return this.fadeColor(color, 40);
   }

   /**
    * At the start of a drag, records where the mouse sits inside the panel. It then tests snapping
    * against every other enabled panel, with its bounds grown by 2 on each side (100,50,70,26
    * becomes 98,48,74,30), and finally against a 20-wide strip starting at the horizontal screen
    * centre.
    */
   private void updateSnap() {
      if (this.dragging) {
         if (this.offsetX == -1.0 || this.offsetY == -1.0) {
            this.offsetX = Environment.getMousePosition().x - this.getX();
            this.offsetY = Environment.getMousePosition().y - this.getY();
         }

         for (Actor2 module : Preferences.getModules()) {
            if (module instanceof DraggablePanel2 && module.isEnabled() && !module.equals(this)) {
               Rect bounds = module.getBounds();
               this.drawSnapGuides(new Rect(bounds.getX() - 2.0, bounds.getY() - 2.0, bounds.getWidth() + 4.0, bounds.getHeight() + 4.0));
            }
         }

         CellLayout resolution = Game.getScaledResolution();
         this.drawSnapGuides(new Rect(resolution.getScreenWidth() / 2.0, 0.0, 20.0, resolution.getScreenHeight()));
      }

   }

   public Color getHighlightColor() {
      return this.dimColor(Color.WHITE);
   }

   /**
    * Never less than 26, so borders, bounds and guides keep a usable height even when the panel's
    * own height is smaller.
    */
   public double getContentHeight() {
      return Math.max(26.0, this.getHeight());
   }

   public boolean isDragging() {
      return this.dragging;
   }

   /**
    * Does nothing while inactive. The first left click stops dragging on every panel and starts it
    * on this one; a left click while already dragging records the mouse origin and marks the panel
    * pressed only when the click lands left of the final 13 pixels.
    */
   @Override
   public void onClick(Event2 event) {
      if (this.isActive()) {
         if (!this.dragging && event.getOwner().equals(MouseButton.LEFT_CLICK)) {
            this.clearDragState();
            this.dragging = true;
         } else if (event.getOwner().equals(MouseButton.LEFT_CLICK)) {
            this.dragOrigin = Environment.getMousePosition();
            if (this.dragOrigin.x < this.getX() + this.getWidth() - 13.0) {
               this.pressed = true;
            }

            this.setInteractive(false);
         }
      }
   }

   /**
    * Walks the shared module list and turns dragging off on every panel there, this one included.
    */
   public void clearDragState() {
      for (Actor2 module : Preferences.getModules()) {
         if (module instanceof DraggablePanel2) {
            ((DraggablePanel2)module).setDragging(false);
         }
      }

   }

   // Decodes the encrypted descriptor of the slot in place and returns the slot index.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key select the slot. The slot is returned at once when it already
      // has decoded text or no longer holds a String.
      int index = (int)(key >>> 46);
      String decoded = nameCache[index];
      if (decoded != null) {
         return index;
      } else {
         Object encoded = resolvedCache[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int offset;
            // Bits 42 to 47 choose one of 64 shift values; the default branch covers selector 63.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               offset = 25;
               break;
            case 1:
               offset = 11;
               break;
            case 2:
               offset = 55;
               break;
            case 3:
               offset = 62;
               break;
            case 4:
               offset = 21;
               break;
            case 5:
               offset = 28;
               break;
            case 6:
               offset = 50;
               break;
            case 7:
               offset = 26;
               break;
            case 8:
               offset = 60;
               break;
            case 9:
               offset = 34;
               break;
            case 10:
               offset = 39;
               break;
            case 11:
               offset = 52;
               break;
            case 12:
               offset = 8;
               break;
            case 13:
               offset = 58;
               break;
            case 14:
               offset = 13;
               break;
            case 15:
               offset = 57;
               break;
            case 16:
               offset = 59;
               break;
            case 17:
               offset = 30;
               break;
            case 18:
               offset = 48;
               break;
            case 19:
               offset = 6;
               break;
            case 20:
               offset = 14;
               break;
            case 21:
               offset = 47;
               break;
            case 22:
               offset = 36;
               break;
            case 23:
               offset = 44;
               break;
            case 24:
               offset = 51;
               break;
            case 25:
               offset = 5;
               break;
            case 26:
               offset = 1;
               break;
            case 27:
               offset = 15;
               break;
            case 28:
               offset = 2;
               break;
            case 29:
               offset = 54;
               break;
            case 30:
               offset = 22;
               break;
            case 31:
               offset = 41;
               break;
            case 32:
               offset = 24;
               break;
            case 33:
               offset = 16;
               break;
            case 34:
               offset = 10;
               break;
            case 35:
               offset = 53;
               break;
            case 36:
               offset = 31;
               break;
            case 37:
               offset = 61;
               break;
            case 38:
               offset = 20;
               break;
            case 39:
               offset = 12;
               break;
            case 40:
               offset = 18;
               break;
            case 41:
               offset = 43;
               break;
            case 42:
               offset = 17;
               break;
            case 43:
               offset = 45;
               break;
            case 44:
               offset = 49;
               break;
            case 45:
               offset = 56;
               break;
            case 46:
               offset = 0;
               break;
            case 47:
               offset = 19;
               break;
            case 48:
               offset = 7;
               break;
            case 49:
               offset = 29;
               break;
            case 50:
               offset = 35;
               break;
            case 51:
               offset = 37;
               break;
            case 52:
               offset = 63;
               break;
            case 53:
               offset = 4;
               break;
            case 54:
               offset = 38;
               break;
            case 55:
               offset = 40;
               break;
            case 56:
               offset = 46;
               break;
            case 57:
               offset = 42;
               break;
            case 58:
               offset = 32;
               break;
            case 59:
               offset = 33;
               break;
            case 60:
               offset = 23;
               break;
            case 61:
               offset = 27;
               break;
            case 62:
               offset = 3;
               break;
            default:
               offset = 9;
            }

            // Splits the low 42 bits into six 7-bit values and subtracts the shift modulo 128 from
            // each. A value of 10 with a shift of 30 gives 10 − 30 + 128 = 108.
            int[] mask = new int[6];

            int i;
            for(i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L);
               value -= offset;
               if (value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            // XORs each character with the mask value at the same position modulo 6. A mask value
            // of zero stops the loop, and the remaining characters stay as they are.
            for(i = 0; i < chars.length; ++i) {
               int value = mask[i % mask.length];
               if (value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            // Only nameCache receives the result. resolvedCache keeps the encoded String, so the
            // resolvers still treat the slot as unresolved until they replace it.
            nameCache[index] = new String(chars);
            return index;
         }
      }
   }

   @Override
   public double getDefaultWidth() {
      return 50.0;
   }

   /**
    * Starts from the accent colour with alpha 102, which dimColor lowers to 40 when the panel is
    * inactive.
    */
   public Color getShadowColor() {
      return this.dimColor(new Color(Defaults.accent.getRed(), Defaults.accent.getGreen(), Defaults.accent.getBlue(), 102));
   }

   /**
    * Checks the given interface and then its super-interfaces depth-first; returns null when none
    * of them declares a match.
    */
   private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInInterfaces(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   public void setVisibility(boolean visible) {
      this.visibility.setValue(visible);
   }

   /**
    * Matching is exact: same name, the identical return Class, the same parameter count and the
    * identical Class at each position, with no subtype widening. Setting parameters to null on a
    * mismatch skips that candidate.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters = method.getParameterTypes();
            if (parameters.length == paramCount) {
               for(int i = 0; i < paramCount; ++i) {
                  if (parameters[i] != paramTypes[i]) {
                     parameters = null;
                     break;
                  }
               }

               if (parameters != null) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   public T getTarget() {
      return this.target;
   }

   /**
    * Main constructor. It places the panel at (30, 10) disabled, adds the visibility setting at
    * index 0 of target's settings, tints both bars with alpha floor(76.5) = 76, wires the bar
    * click handlers, and registers the child group in the shared module list before adding the
    * bars as children.
    */
   public DraggablePanel2(Class<T> type) {
      this.headerBar = new HighlightPanel(siteString3(1397, 291905490887028L), Defaults.secondary);
      this.bodyBar = new HighlightPanel(siteString4(1398, 291905490887028L), 0.7, Defaults.secondary);
      this.dragging = false;
      this.grabX = -1.0;
      this.grabY = -1.0;
      this.offsetX = -1.0;
      this.offsetY = -1.0;
      this.target = (T)AppContext2.INSTANCE.getBehaviors().get(type);
      this.setColor(Defaults.accent);
      this.setX(30.0);
      this.setY(10.0);
      this.setInteractive(true);
      this.setEnabled(false);
      this.setStyle(Defaults.panelStyle);
      this.getLabel().setVisible(false);
      // The label text is set but the label stays hidden.
      this.getLabel().setText(siteString5(1399, 291905490887028L));
      int alpha = (int)Math.floor(76.5);
      this.visibility = BooleanSetting.create(this.target, siteString6(1400, 291905490887028L), true);
      this.target.getSettings().add(0, this.visibility);
      this.headerBar.setColor(new Color(Defaults.secondary.getRed(), Defaults.secondary.getGreen(), Defaults.secondary.getBlue(), alpha));
      this.bodyBar.setColor(new Color(Defaults.accent.getRed(), Defaults.accent.getGreen(), Defaults.accent.getBlue(), alpha));
      this.headerBar.setOnClick(new ClickHandler3(this));
      this.bodyBar.setOnClick(new DragHandler(this));
      this.childGroup = new AnchorTracker<>(this.bodyBar);
      Preferences.getModules().add(this.childGroup);
      this.addChildren(new Widget4[]{this.headerBar, this.bodyBar});
   }

   /**
    * Uses the same condition as fadeColor: 0.4 when inactive without alwaysOpaque, otherwise 1.0.
    */
   public float getOpacity() {
      return !this.isActive() && !Preferences.Platform.alwaysOpaque ? 0.4F : 1.0F;
   }

   private void drawSnapGuides(Rect area) {
      // Index 0 is the nearest guide found along the vertical-edge pairs and is measured by
      // height; index 1 comes from the horizontal-edge pairs and is measured by width.
      Bounds[] snaps = this.findSnapTargets(area);
      Bounds snapX = snaps[0];
      Bounds snapY = snaps[1];
      if (snapX != null || snapY != null) {
         Point2 mouse = Environment.getMousePosition();
         boolean snappedX = false;
         boolean snappedY = false;
         double newX = this.getX();
         double newY = this.getY();
         double innerWidth = this.getWidth() - 20.0;
         double threshold = 2.0;
         // A gap of at most 2 pixels pulls the panel onto the edge and records the mouse position
         // where the snap took hold.
         if (snapX != null && snapX.getWidth() <= threshold) {
            newX -= snapX.getWidth();
            snappedX = true;
            if (this.grabX == -1.0) {
               this.grabX = mouse.x;
            }
         }

         if (snapY != null && snapY.getHeight() <= threshold) {
            newY -= snapY.getHeight();
            snappedY = true;
            if (this.grabY == -1.0) {
               this.grabY = mouse.y;
            }
         }

         // Leaving a snap once the mouse moved more than five pixels from where it snapped.
         if (snappedX || snappedY) {
            float moved;
            // For example, a snap taken at mouse x 100 is released when the mouse reaches 106,
            // because the move of 6 exceeds 5; the panel then jumps by those 6 pixels.
            if (this.grabX != -1.0) {
               moved = (float)(mouse.x - this.grabX);
               if (Math.abs(moved) > 5.0F) {
                  snappedX = false;
                  newX += (double)moved;
                  this.grabX = -1.0;
               }
            }

            if (this.grabY != -1.0) {
               moved = (float)(mouse.y - this.grabY);
               if (Math.abs(moved) > 5.0F) {
                  snappedY = false;
                  newY += (double)moved;
                  this.grabY = -1.0;
               }
            }
         }

         // The panel moves to the snapped or released position first, so that the checks below
         // read the updated coordinates.
         this.moveTo(newX, newY);
         // On a free axis the panel follows the mouse minus the captured offset. Within 3 pixels
         // of the left edge the offset is recaptured instead, so the panel does not pull past the
         // clamp.
         if (!snappedX && this.getX() + this.offsetX != mouse.x) {
            if (this.getX() < 3.0) {
               this.offsetX = Environment.getMousePosition().x - this.getX();
            } else {
               newX = Math.abs(mouse.x - this.offsetX);
            }
         }

         if (!snappedY && this.getY() + this.offsetY != mouse.y) {
            if (this.getY() < 4.0) {
               this.offsetY = Environment.getMousePosition().y - this.getY();
            } else {
               newY = Math.abs(mouse.y - this.offsetY);
            }
         }

         // The second move is skipped only when both axes are snapped, which keeps a fully snapped
         // panel still.
         if (!snappedX || !snappedY) {
            this.moveTo(newX, newY);
         }

         for (Bounds snap : snaps) {
            if (snap != null) {
               double left = snap.getSides().get(Edge.LEFT);
               double top = snap.getSides().get(Edge.TOP);
               double right = snap.getSides().get(Edge.RIGHT);
               double bottom = snap.getSides().get(Edge.BOTTOM);
               // Cases 4 to 6 flatten the guide to the bottom coordinate and skip guides narrower
               // than half a pixel. The default case draws the full segment from the edge
               // coordinates.
               switch(EdgeLookup.table[snap.getEndSide().ordinal()]) {
               case 1:
               case 2:
               case 3:
                  if (Math.abs(snap.getHeight()) < 0.5) {
                     continue;
                  }

                  left = right;
                  // falls through: these sides also take the bottom coordinate
               case 4:
               case 5:
               case 6:
                  if (Math.abs(snap.getWidth()) < 0.5) {
                     continue;
                  }

                  top = bottom;
                  break;
               default:
                  break;
               }

               Draw.line(left, top, right, bottom, 1.5F, Color.GREEN);
            }
         }

      }
   }

   /**
    * Static access to the private child group for code outside this class.
    */
   static AnchorTracker<HighlightPanel> getGroup(DraggablePanel2 panel) {
      return panel.childGroup;
   }

   @Override
   public double getDefaultHeight() {
      return 30.0;
   }

   public void setHidden(boolean hidden) {
      this.visibility.setShown(!hidden);
   }

   /**
    * Static setter for the private flag; it returns the value it stored.
    */
   static boolean setDraggingFor(DraggablePanel2 panel, boolean dragging) {
      panel.dragging = dragging;
      return dragging;
   }

   /**
    * For each pair of edges within 2 pixels of each other, builds a guide across the gap between
    * the two boxes. The guide runs from this panel's bottom to the area's top when the area lies
    * lower, and from the area's bottom to this panel's top otherwise. For each axis it keeps the
    * shortest guide under 60, or null when none qualifies.
    */
   private Bounds[] findSnapTargets(Rect area) {
      Bounds closestX = null;
      Bounds closestY = null;
      double tolerance = 2.0;
      double maxDistance = 60.0;

      for (Edge edge : Edge.verticalEdges()) {
         for (Edge ownEdge : Edge.verticalEdges()) {
            if (Math.abs(edge.positionIn(area) - ownEdge.positionIn(this.getBounds())) <= tolerance) {
               double start;
               double end;
               if (Edge.TOP.positionIn(area) - Edge.TOP.positionIn(this.getBounds()) > 0.0) {
                  start = Edge.BOTTOM.positionIn(this.getBounds());
                  end = Edge.TOP.positionIn(area);
               } else {
                  start = Edge.BOTTOM.positionIn(area);
                  end = Edge.TOP.positionIn(this.getBounds());
               }

               Bounds guide = new Bounds(edge.positionIn(area), start, ownEdge.positionIn(this.getBounds()), end, edge, ownEdge, edge.positionIn(area));
               if (guide.getHeight() < maxDistance && (closestX == null || guide.getHeight() < closestX.getHeight())) {
                  closestX = guide;
               }
            }
         }
      }

      // Same search across the horizontal edge pairs, with the gap taken along x and compared by
      // width.
      for (Edge edge : Edge.horizontalEdges()) {
         for (Edge ownEdge : Edge.horizontalEdges()) {
            if (Math.abs(edge.positionIn(area) - ownEdge.positionIn(this.getBounds())) <= tolerance) {
               double start;
               double end;
               if (Edge.LEFT.positionIn(area) - Edge.LEFT.positionIn(this.getBounds()) > 0.0) {
                  start = Edge.RIGHT.positionIn(this.getBounds());
                  end = Edge.LEFT.positionIn(area);
               } else {
                  start = Edge.RIGHT.positionIn(area);
                  end = Edge.LEFT.positionIn(this.getBounds());
               }

               Bounds guide = new Bounds(start, edge.positionIn(area), end, ownEdge.positionIn(this.getBounds()), edge, ownEdge, edge.positionIn(area));
               if (guide.getWidth() < maxDistance && (closestY == null || guide.getWidth() < closestY.getWidth())) {
                  closestY = guide;
               }
            }
         }
      }

      return new Bounds[]{closestX, closestY};
   }

   /**
    * Returns the child group, so callers get the tracker rather than this panel.
    */
   @Override
   public AnchorTracker<HighlightPanel> findRoot() {
      return this.childGroup;
   }

   public static int[] getBootstrapData() {
      return bootstrapData;
   }

   /**
    * The first character of kind picks the access. H, ò, N and Ü give an instance getter, instance
    * setter, static getter and static setter; Ö gives a virtual method, Å a static method, and any
    * other character gives a special call with owner as the caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char mode = kind.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (mode == 'H' || mode == 'ò' || mode == 'N' || mode == 'Ü') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (mode == 'H') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (mode == 'ò') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (mode == 'N') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (mode == 'Ö') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (mode == 'Å') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         // Adds an ignored long parameter in the call site's last position, so the handle accepts
         // the slot key that every call passes at the end.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // Call-site bootstrap: the first call resolves the real target and relinks the site.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The initial target collects all arguments into an Object[] and calls the factory handle,
      // with lookup, site, name and type bound in front. explicitCastArguments adapts it to the
      // site's exact type.
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(factoryHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Takes the slot key from the last argument, relinks the site so later calls go straight to the
    * member, and completes this first call through a spreader over the same arguments.
    */
   private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Matches on name and the identical type Class only; only fields declared on the class itself
    * are scanned.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Every event reaches onClick after the inherited handling, and onClick filters for left clicks
    * itself.
    */
   @Override
   public void dispatchEvent(Event2 event) {
      super.dispatchEvent(event);
      this.onClick(event);
   }

   public void setDragging(boolean dragging) {
      this.dragging = dragging;
   }

   @Override
   public boolean isResizable() {
      return false;
   }

   /**
    * Unlike isShown, this ignores height.
    */
   public boolean isOpen() {
      return this.visibility.compute();
   }

   /**
    * The unchecked cast lets any Throwable, checked ones included, propagate unwrapped. The
    * RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 stores the handle, or the linkage error raised while looking it up. Every later call
    * either gets the same handle or rethrows the same error through get.
    */
   private static MethodHandle factoryHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(DraggablePanel2.class, "", factoryType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The signature that factoryHandle's target must have: lookup, site, name, type and the
    * collected arguments, returning Object.
    */
   private static MethodType factoryType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 1 builds the call site once through siteHandle. Each call then invokes the site's target
    * with id and key and returns the String it produces; a stored linkage error is rethrown
    * instead.
    */
   private static String siteString0(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 2 caches the bootstrap handle shared by all the siteString methods. A failed lookup is
    * turned into a LinkageError and kept, so it is rethrown on every call.
    */
   private static MethodHandle siteHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(DraggablePanel2.class, "", siteHandleType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteHandleType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The (int, long) to String type that CallSiteLinkage.site checks each created site's target
    * against.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as siteString0, using its own cell 3.
    */
   private static String siteString1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as siteString0, using its own cell 4.
    */
   private static String siteString2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as siteString0, using its own cell 5.
    */
   private static String siteString3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as siteString0, using its own cell 6.
    */
   private static String siteString4(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as siteString0, using its own cell 7.
    */
   private static String siteString5(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as siteString0, using its own cell 8.
    */
   private static String siteString6(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Write-once memo cell that holds either a linked value or the LinkageError from linking. The
    * shared array has 9 cells, indexed 0 to 8 by the methods above.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet makes the first writer win. Re-reading the cell means a thread that lost the
       * race returns the winner's result, not its own.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2],
       * the requested MethodType. Errors pass through unchanged, and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters and a Lookup first. The result is
       * checked against the Class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
       * A LinkageError cause is returned as is. Otherwise the checks run in order and the last
       * match wins, so a NoSuchFieldException becomes NoSuchFieldError; the new error keeps the
       * original cause, or the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow: the throwable leaves as is, and the return
       * type exists only so callers can write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
