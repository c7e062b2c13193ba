/*
 * Draws a small indicator for one registry slot: each update calls tick6, which reads a
 * CombatTarget from the shared registry by slotIndex or from a fixed fallback, turns its count
 * against its flags' label into a remaining percentage, and paints either a compact icon and bar
 * or a fuller view with percent text. A small state machine over armed, active and a Timer shows a
 * red alert once the source stops being resolved after reaching 2 percent or less, then hides the
 * widget four seconds later. The drawing code takes its text from static string sites. Each site
 * lazily builds a MutableCallSite whose first call resolves a handle from keyed, XOR-decoded specs
 * held in the static slot arrays, then rebinds the site to that handle. LinkCell keeps each link
 * result, or its LinkageError, once per cell so later calls reuse it.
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

public class ProgressIndicator extends Widget4 {
   /**
    * Slot table shared by every resolve step: an entry that is still a String is unresolved, and a
    * resolver replaces it with the Class, Field or Method it names, so later calls return the
    * stored object. Its length of 5 bounds the slots a key may select.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded text for each slot, filled by decodeSlot; a non-null entry tells decodeSlot that the
    * slot needs no further decoding.
    */
   private static final String[] stringCache = new String[5];
   /**
    * Index into the shared registry used by loadSource and getPageInfo; it is looked up again on
    * every call, so a registry change shows on the next frame.
    */
   private int slotIndex;
   /**
    * Supplies the sizes, opacity, highlight colour and themed() colour adjustment used by all
    * drawing.
    */
   private LayoutPanel2 theme;
   private boolean compact;
   private boolean barHidden;
   /**
    * Alert state drawn by both drawing methods; it starts only from armed and ends on the next
    * resolved frame.
    */
   private boolean active;
   /**
    * Set while the source is resolved and at most 2 percent remains, or nothing can be measured,
    * since -1 also passes the test; the first unresolved frame after that turns it into active.
    */
   private boolean armed;
   /**
    * Restarted on every resolved or fallback frame, so its elapsed time measures how long the
    * alert has lasted.
    */
   private Timer timer = new Timer();
   private CombatTarget fallbackSource;
   /**
    * When true, getSource ignores the registry and tick6 treats every frame as resolved, so the
    * alert never starts.
    */
   private boolean useFallback = false;

   public ProgressIndicator(LayoutPanel2 theme, int slotIndex, CombatTarget fallbackSource) {
      this.theme = theme;
      this.slotIndex = slotIndex;
      this.fallbackSource = fallbackSource;
   }

   public void setBarHidden(boolean barHidden) {
      this.barHidden = barHidden;
   }

   public void setCompact(boolean compact) {
      this.compact = compact;
   }

   public void setUseFallback(boolean useFallback) {
      this.useFallback = useFallback;
   }

   public CombatTarget getSource() {
      // Reads the registry afresh on each call unless the fallback is chosen; tick6 and the draw
      // methods call this several times per frame.
      return this.useFallback?this.fallbackSource:this.loadSource();
   }

   public CombatTarget loadSource() {
      // If the registry returns null for the slot, getItem throws NullPointerException; tick6
      // catches exceptions only around drawProgress.
      PageInfo page = StateFacade.getCachedHandle().getRegistry().get(this.slotIndex);
      return page.getItem();
   }

   public PageInfo getPageInfo() {
      return StateFacade.getCachedHandle().getRegistry().get(this.slotIndex);
   }

   public boolean isActive() {
      return this.active;
   }

   @Override
   public double getWidth() {
      // Width comes from the theme's row height and height from the theme's height; the rectangles
      // drawn below pass theme.getHeight() and getWidth() as their two sizes.
      return this.theme.getRowHeight();
   }

   @Override
   public double getHeight() {
      return this.theme.getHeight();
   }

   @Override
   public double getInset() {
      return 0.0;
   }

   @Override
   public double getPadding() {
      return 0.0;
   }

   @Override
   public void onAttach() {
   }

   @Override
   public void onInput(InputEvent event) {
   }

   @Override
   public void update() {
      this.tick6();
   }

   @Override
   public void onDetach() {
   }

   @Override
   public void tick6() {
      // Resolved frame: reset the alert clock and arm the alert when at most 2 percent remains;
      // computePercent returns -1 when nothing can be measured, so that case arms it too.
      if(this.getSource().isResolved() || this.useFallback) {
         this.timer.restart();
         this.active = false;
         this.armed = this.computePercent() <= 2;
      } else {
         // First unresolved frame after arming switches to the alert once; clearing armed means
         // later unresolved frames keep active without passing through here again.
         if(this.armed) {
            this.active = true;
            this.armed = false;
         }
      }

      if(this.active) {
         // The timer was last restarted on the final resolved frame, so the widget hides after
         // 4000 ms of alert; nothing in this class makes it visible again.
         if(this.timer.elapsed(4000L)) {
            this.setVisible(false);
         }
      }

      // An empty source hides the widget unless the alert is running, so the alert stays on screen
      // even after the source empties.
      if(this.getSource().isNull()) {
         if(!this.active) {
            this.setVisible(false);
         }
      }

      // Compact drawing runs unguarded, while exceptions from the full view go to Client.report
      // and do not leave update.
      if(this.compact) {
         this.drawActiveState();
      } else {
         try {
            this.drawProgress();
         } catch (Exception e) {
            Client.report(e);
         }

      }
   }

   private void drawActiveState() {
      if(this.active) {
         // Alert view: a translucent red rectangle across the widget and two accent textures whose
         // text comes from the string sites, each chosen by its id and key pair.
         GlShapes.drawRectFloat((float) this.getPosX() - 2.0F, (float) this.getPosY(), this.theme.getHeight(), this.getWidth(), this.theme.themed(new Color(250, 50, 57, 120)));
         SpriteCache.drawTexture(this.theme.themed(Palette.accent), (float) this.getPosX() + 4.0F, (float) this.getPosY() + 3.0F, stringSite0(2947, 314550279821807L), 0.45F);
         SpriteCache.drawTexture(this.theme.themed(Palette.accent), (float) (this.getPosX() + 1.0D), (float) this.getPosY() + 15.0F, stringSite1(2948, 314550279821807L), 0.15F);
      } else if(!this.getSource().isNull()) {
         // fraction runs from 0.01 to 1.00 for a measurable source, because computePercent never
         // returns 0; it is -0.01 when computePercent returned -1.
         float fraction = this.computePercent() / 100.0F;
         if(fraction < 0.1F) {
            // Below 10 percent the red tint grows as the fraction falls: alpha is 30 + 30 * (0.1 -
            // f) / 0.1, so f = 0.05 gives about 45 and f = 0.01 about 57, with the int cast
            // dropping any fraction.
            Color warning = this.theme.themed(new Color(250, 50, 57, (int)(30.0F + 30.0F * ((0.1F - fraction) / 0.1F))));
            double width = this.getWidth();
            GlShapes.drawRectFloat(this.getPosX() - 2.0D, this.getPosY(), this.theme.getHeight(), width, warning);
         }

         EntitySprites.drawEntitySpriteScaled(this.getSource(), (float) (this.getPosX() + 3.0D), (float) this.getPosY(), 16, 16, this.theme.getOpacity());
         // The track is a 20-pixel dark bar, and the fill drawn over it is 20 * fraction wide, so
         // 50 percent remaining fills 10 pixels, coloured by GlDraw.gradientColor for that
         // fraction.
         GlShapes.drawShadowedRect(this.getPosX() + 1.0D, this.getPosY() + 17.0D, 20.0D, 1.5D, this.theme.themed(new Color(0, 0, 0, 153)), false, 1.0F, 1.0F);
         GlShapes.drawRoundedShadow(this.getPosX() + 1.0D, this.getPosY() + 17.0D, 20.0F * fraction, 1.5D, this.theme.themed(GlDraw.gradientColor(fraction, true)), true, 1.0F, 1.0F, 4.0F, this.theme.themed(new Color(0, 0, 0, 75)));
         // The short white line under the bar is drawn only while the bar is not hidden.
         if(!this.barHidden) {
            Color lineColor = ColorUtils.withAlpha(Color.WHITE, 51);
            GlShapes.drawLineFromPoint(this.getPosX() + 7.0D, this.getPosY() + 23.0D, 8.0D, 2.0F, lineColor);
         }
      }

   }

   private void drawProgress() {
      // Painter at 0.85 scale, fetched before branching so the alert view and the normal view
      // share it.
      TextRenderer3 painter = Client.engine.getRenderers().getPainter(0.85D, true);
      if(this.active) {
         GlShapes.drawRectFloat((float) this.getPosX() - 2.0F, (float) this.getPosY(), this.theme.getHeight(), this.getWidth(), this.theme.themed(new Color(250, 50, 57, 120)));
         // Full alert view: the textures sit left of a vertical accent divider at x + 20, and the
         // alert text is drawn to its right at x + 26.
         SpriteCache.drawTexture(this.theme.themed(Palette.accent), (float) this.getPosX() + 2.0F, (float) this.getPosY() + 3.0F, stringSite2949(), 0.45F);
         SpriteCache.drawTexture(this.theme.themed(Palette.accent), (float) this.getPosX() + 23.0F, (float) this.getPosY() + 11.0F, stringSite2950(), 0.2F);
         GlShapes.drawVerticalLine(this.getPosX() + 20.0D, this.getPosY() + 4.0D, 12.0D, 2.0F, this.theme.themed(Palette.accent));
         painter.drawCenteredColoredText(stringSite2951(), this.getPosX() + 26.0D, this.getPosY() + 5.0D, this.theme.getHighlightColor());
      } else if(!this.getSource().isNull()) {
         float fraction = this.computePercent() / 100.0F;
         if(fraction < 0.1F) {
            // Same tint rule as the compact view: the alpha rises from 30 toward 60 as the
            // fraction drops below 0.1.
            Color warning = this.theme.themed(new Color(250, 50, 57, (int)(30.0F + 30.0F * ((0.1F - fraction) / 0.1F))));
            GlShapes.drawRectFloat(this.getPosX() - 2.0D, this.getPosY(), this.theme.getHeight(), this.getWidth(), warning);
         }

         Color lineColor = ColorUtils.withAlpha(Color.WHITE, 51);
         // The divider at x + 20 separates the entity sprite on the left from the percent text and
         // bar at x + 26.
         GlShapes.drawVerticalLine(this.getPosX() + 20.0D, this.getPosY() + 4.0D, 12.0D, 2.0F, this.theme.themed(lineColor));
         EntitySprites.drawEntitySpriteScaled(this.getSource(), (float) (this.getPosX() + 2.0D), (float) (this.getPosY() + 2.0D), 16, 16, this.theme.getOpacity());
         // Text and bar need a measurable source; the text is the integer percent followed by the
         // suffix from stringSite2952.
         if(this.computePercent() != -1) {
            String percent = String.valueOf(this.computePercent());
            painter.drawCenteredColoredText(percent + stringSite2952(), this.getPosX() + 26.0D, this.getPosY() + 5.0D, this.theme.getHighlightColor());
            GlShapes.drawShadowedRect(this.getPosX() + 26.0D, this.getPosY() + 13.0D, 20.0D, 1.5D, this.theme.themed(new Color(0, 0, 0, 153)), false, 1.0F, 1.0F);
            GlShapes.drawRoundedShadow(this.getPosX() + 26.0D, this.getPosY() + 13.0D, 20.0F * fraction, 1.5D, this.theme.themed(GlDraw.gradientColor(fraction, true)), true, 1.0F, 1.0F, 4.0F, this.theme.themed(new Color(0, 0, 0, 75)));
         }
      }
   }

   // Remaining share in percent; -1 when there is nothing to measure.
   private int computePercent() {
      // total is the flags' label and remaining is total minus the source's count. Zero remaining
      // gives 1, not 0, and a count above total gives 100; otherwise the share is rounded up, e.g.
      // total 200 and count 150 leave 50, 50 / 200 * 100 = 25, while count 199 leaves 1 and
      // ceil(0.5) gives 1.
      if(this.getSource() != null && !this.getSource().isNull() && !this.getSource().getFlags().isNull()) {
         float total = this.getSource().getFlags().getLabel();
         float remaining = total - this.getSource().getCount();
         if(remaining == 0.0F) {
            return 1;
         } else {
            return remaining < 0.0F?100:(int)Math.ceil(remaining / total * 100.0F);
         }
      } else {
         return -1;
      }
   }

   /**
    * Exact match on name and identical field type among the class's own declared fields only;
    * returns null when none matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int index = 0; index < fields.length; ++index) {
         Field field = fields[index];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Checks the class's own fields, then each directly implemented interface and its
    * superinterfaces depth-first; superclasses are left to the caller's loop.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               field = findFieldInHierarchy(interfaces[index], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * A match needs the same name, the identical return Class and identical parameter Classes in
    * order; parameterTypes must hold at least parameterCount entries. The first match in
    * getDeclaredMethods order wins, and the JDK does not fix that order.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      candidates:
      for(int index = 0; index < methods.length; ++index) {
         Method method = methods[index];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if(declared.length == parameterCount) {
               for(int param = 0; param < parameterCount; ++param) {
                  if(declared[param] != parameterTypes[param]) {
                     // A parameter mismatch jumps to the next candidate method instead of only
                     // leaving the inner loop.
                     continue candidates;
                  }
               }

               return method;
            }
         }
      }

      return null;
   }

   /**
    * Same depth-first search as findFieldInHierarchy, over the declared methods of the class and
    * then of its interfaces.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               method = findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Runs once from the static initializer: slots holding a String count as unresolved for
    * decodeSlot and the resolvers, while slot 1 already holds the primitive int class and its
    * text, so decodeSlot and loadClassFor return it directly.
    */
   private static void initLinks() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Shape of invoke: lookup, site, kind, type and the collected argument array, returning Object.
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Handle to the shared first-call path, created once in cell 7; a lookup failure is stored as a
    * LinkageError, so every later call rethrows that same error from LinkCell.get.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkCell linked = (LinkCell) LinkCell.cells.get(7);
      if(linked == null) {
         try {
            linked = LinkCell.keep(7, MethodHandles.lookup().findStatic(ProgressIndicator.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are mapped to the matching LinkageError subtype by
            // LinkCell.failure before being stored.
            linked = LinkCell.keep(7, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(7, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   // Resolves the real target on first call, then rebinds the call site to it.
   private static Object invoke(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The last argument must be the long key; resolveHandle appends a long parameter so the
         // resolved handle accepts and ignores it.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
         // Rebinding first means later calls through this site go straight to the resolved handle;
         // this first call still runs the handle below with the spread arguments.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow lets checked throwables pass without wrapping; its return type only allows the
         // throw statement here.
         throw rethrow(thrown);
      }
   }

   /**
    * Bootstrap shape (Lookup, String, MethodType) returning CallSite, the form createCallSite
    * takes.
    */
   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Like bootstrapHandle1, but for cell 1 and the bootstrap shape; every string site builds its
    * call site through this handle.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkCell linked = (LinkCell) LinkCell.cells.get(1);
      if(linked == null) {
         try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ProgressIndicator.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The site's first target is invoke with lookup, site, kind and type bound in front and the
    * call's own arguments collected into an Object[]; explicitCastArguments fits that
    * Object-returning handle to the site type. The first call replaces this target.
    */
   private static CallSite createCallSite(Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type);
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         // Any failure while wiring the site is wrapped with the kind and type in the message.
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   /**
    * (int, long) to String: an id and a key. The string sites' invokeExact calls need exactly this
    * type, and LinkCell.site checks the created target against it.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Each string site owns one cell, 0 to 6 across the seven of them; the site is built once and
    * reused, and a LinkageError from building it is stored and rethrown on every later call.
    */
   private static String stringSite1(int id, long key) {
      LinkCell linked = (LinkCell) LinkCell.cells.get(2);
      if(linked == null) {
         try {
            linked = LinkCell.keep(2, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which the String cast and the int
         // and long arguments supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Fixed id and key version of stringSite1, kept in cell 3.
    */
   private static String stringSite2949() {
      LinkCell linked = (LinkCell) LinkCell.cells.get(3);
      if(linked == null) {
         try {
            linked = LinkCell.keep(3, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(2949, 314550279821807L);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 4 and id 2950.
    */
   private static String stringSite2950() {
      LinkCell linked = (LinkCell) LinkCell.cells.get(4);
      if(linked == null) {
         try {
            linked = LinkCell.keep(4, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(2950, 314550279821807L);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 5 and id 2951.
    */
   private static String stringSite2951() {
      LinkCell linked = (LinkCell) LinkCell.cells.get(5);
      if(linked == null) {
         try {
            linked = LinkCell.keep(5, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(2951, 314550279821807L);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 6 and id 2952, used as the suffix after the percent number.
    */
   private static String stringSite2952() {
      LinkCell linked = (LinkCell) LinkCell.cells.get(6);
      if(linked == null) {
         try {
            linked = LinkCell.keep(6, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(2952, 314550279821807L);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   // The first character of kind selects the lookup: field getter/setter (static or not) or virtual/static/special method.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      // Mode codes 99, 240, 110 and 107 take a field from resolveField and give an instance
      // getter, instance setter, static getter and static setter. Any other code resolves a
      // method: 255 uses findVirtual, 115 findStatic, and every other code findSpecial with the
      // owner as caller.
      char mode = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         Object handle;
         if(mode != 99 && mode != 240 && mode != 110 && mode != 107) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(mode == 255) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if(mode == 115) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(mode == 99) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if(mode == 240) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if(mode == 110) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // A trailing long parameter is added so the handle accepts the key that each call through
         // the site carries as its last argument.
         return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // The message names the field or method found so far, or null when none was resolved,
         // plus the original exception text; the original is not kept as the cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Same as stringSite1 but kept in cell 0.
    */
   private static String stringSite0(int id, long key) {
      LinkCell linked = (LinkCell) LinkCell.cells.get(0);
      if(linked == null) {
         try {
            linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * A non-String slot entry is a Field stored earlier and is returned at once. Otherwise the
    * slot's decoded text is split on char 8 into a base-36 owner key, a field name and a base-36
    * type key.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object entry = cache[slot];
      if(!(entry instanceof String)) {
         return (Field)entry;
      } else {
         String spec = stringCache[slot];
         int end = spec.indexOf(8);
         Class owner = loadClassFor(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         start = end + 1;
         Class type = loadClassFor(Long.parseLong(spec.substring(start), 36));
         Class current = owner;

         // Walks up from the owner: its own fields, then its interfaces, then the superclass;
         // reaching java.lang.Object without a match throws.
         while(true) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
               cache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Field inherited = findFieldInHierarchy(interfaces[index], name, type);
                  if(inherited != null) {
                     cache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // An interface has no superclass, so the walk continues from the class that
            // loadClassFor returns for this fixed key.
            if(current == null) {
               current = loadClassFor(243725247427422L);
            }
         }
      }
   }

   /**
    * Turns a key into a Class: the first time, Class.forName on the slot's decoded text replaces
    * the String entry, and afterwards the stored Class is returned. Load failures become a
    * RuntimeException carrying only the exception's text.
    */
   private static Class loadClassFor(long key) {
      int slot = decodeSlot(key);
      Object entry = cache[slot];

      try {
         if(entry instanceof String) {
            Class loaded = Class.forName(stringCache[slot]);
            cache[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   /**
    * The decoded text splits on char 8 into an owner key, a method name, then one base-36 type key
    * per type, each followed by char 8.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object entry = cache[slot];
      Class returnType;
      if(!(entry instanceof String)) {
         return (Method)entry;
      } else {
         String spec = stringCache[slot];
         int end = spec.indexOf(8);
         Class owner = loadClassFor(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         int count = -1;
         int pos = end;

         // Counts the separators after the name: with types A, B and R, each followed by char 8,
         // the loop stops with count 3.
         do {
            ++count;
            ++pos;
         } while((pos = spec.indexOf(8, pos)) > -1);

         // The last listed type is the return type, the ones before it are the parameters.
         Class[] parameterTypes = new Class[count - 1];
         returnType = null;
         start = end + 1;

         // Each key is loaded into returnType, and the first count - 1 also fill parameterTypes,
         // so after the loop returnType holds the last one (R) and parameterTypes holds A and B.
         for(int index = 0; index < count; ++index) {
            end = spec.indexOf(8, start);
            returnType = loadClassFor(Long.parseLong(spec.substring(start, end), 36));
            if(index < parameterTypes.length) {
               parameterTypes[index] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First pass: declared methods only, up the superclass chain to java.lang.Object; an
         // interface owner ends the pass after its own methods.
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if(method != null) {
               cache[slot] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               // The loaded class is not used here; the first pass simply ends.
               loadClassFor(243725247427422L);
               break;
            }
         }

         current = owner;

         // Second pass: the interfaces of the owner and of each superclass, depth-first; reaching
         // java.lang.Object throws with the full signature in the message.
         while(true) {
            Class[] interfaces = current.getInterfaces();
            Method inherited;
            if(interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  inherited = findMethodInHierarchy(interfaces[index], name, returnType, parameterTypes.length, parameterTypes);
                  if(inherited != null) {
                     cache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for(int index = 0; index < parameterTypes.length; ++index) {
                  message.append(parameterTypes[index].getName());
                  if(index + 1 < parameterTypes.length) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               // As in resolveField, an interface owner continues from the class loaded for this
               // fixed key.
               current = loadClassFor(243725247427422L);
            }
         }
      }
   }

   // The upper bits of the key pick the slot; its stored text is XOR-decoded once and cached.
   private static int decodeSlot(long key) {
      // The top 18 bits pick the slot, which must be below 5, the array length, or this throws
      // ArrayIndexOutOfBoundsException.
      int slot = (int)(key >>> 46);
      // Text already decoded, or (below) an entry already resolved to a non-String object: nothing
      // to do.
      if(stringCache[slot] != null) {
         return slot;
      } else {
         Object entry = cache[slot];
         if(!(entry instanceof String)) {
            return slot;
         } else {
            int offset = 0;
            // Six bits starting at bit 42 pick the offset from this table; selectors 0 to 62 are
            // listed, and 63 falls to the default.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 30;
                  break;
               case 1:
                  offset = 5;
                  break;
               case 2:
                  offset = 31;
                  break;
               case 3:
                  offset = 18;
                  break;
               case 4:
                  offset = 25;
                  break;
               case 5:
                  offset = 16;
                  break;
               case 6:
                  offset = 57;
                  break;
               case 7:
                  offset = 26;
                  break;
               case 8:
                  offset = 40;
                  break;
               case 9:
                  offset = 61;
                  break;
               case 10:
                  offset = 32;
                  break;
               case 11:
                  offset = 1;
                  break;
               case 12:
                  offset = 13;
                  break;
               case 13:
                  offset = 0;
                  break;
               case 14:
                  offset = 42;
                  break;
               case 15:
                  offset = 22;
                  break;
               case 16:
                  offset = 37;
                  break;
               case 17:
                  offset = 17;
                  break;
               case 18:
                  offset = 9;
                  break;
               case 19:
                  offset = 63;
                  break;
               case 20:
                  offset = 59;
                  break;
               case 21:
                  offset = 58;
                  break;
               case 22:
                  offset = 4;
                  break;
               case 23:
                  offset = 46;
                  break;
               case 24:
                  offset = 38;
                  break;
               case 25:
                  offset = 48;
                  break;
               case 26:
                  offset = 52;
                  break;
               case 27:
                  offset = 27;
                  break;
               case 28:
                  offset = 3;
                  break;
               case 29:
                  offset = 43;
                  break;
               case 30:
                  offset = 8;
                  break;
               case 31:
                  offset = 21;
                  break;
               case 32:
                  offset = 54;
                  break;
               case 33:
                  offset = 45;
                  break;
               case 34:
                  offset = 6;
                  break;
               case 35:
                  offset = 11;
                  break;
               case 36:
                  offset = 7;
                  break;
               case 37:
                  offset = 51;
                  break;
               case 38:
                  offset = 15;
                  break;
               case 39:
                  offset = 34;
                  break;
               case 40:
                  offset = 24;
                  break;
               case 41:
                  offset = 50;
                  break;
               case 42:
                  offset = 12;
                  break;
               case 43:
                  offset = 56;
                  break;
               case 44:
                  offset = 55;
                  break;
               case 45:
                  offset = 60;
                  break;
               case 46:
                  offset = 2;
                  break;
               case 47:
                  offset = 36;
                  break;
               case 48:
                  offset = 62;
                  break;
               case 49:
                  offset = 33;
                  break;
               case 50:
                  offset = 39;
                  break;
               case 51:
                  offset = 49;
                  break;
               case 52:
                  offset = 10;
                  break;
               case 53:
                  offset = 44;
                  break;
               case 54:
                  offset = 29;
                  break;
               case 55:
                  offset = 47;
                  break;
               case 56:
                  offset = 28;
                  break;
               case 57:
                  offset = 23;
                  break;
               case 58:
                  offset = 41;
                  break;
               case 59:
                  offset = 14;
                  break;
               case 60:
                  offset = 35;
                  break;
               case 61:
                  offset = 20;
                  break;
               case 62:
                  offset = 53;
                  break;
               default:
                  offset = 19;
            }

            int shift = offset;
            int[] keys = new int[6];

            for(int index = 0; index < keys.length; ++index) {
               // The low 42 bits give six 7-bit fields, highest first, each reduced by the offset
               // modulo 128: a field of 10 with offset 30 gives 108.
               int value = (int)(key >>> 7 * (5 - index) & 127L) - shift;
               if(value < 0) {
                  value += 128;
               }

               keys[index] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            // Each char is XORed with the fields in turn, repeating every six chars; a zero field
            // stops the loop and leaves the remaining chars unchanged.
            for(int index = 0; index < chars.length; ++index) {
               int mask = keys[index % keys.length];
               if(mask == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ mask);
            }

            // The decoded text is stored apart from cache, whose String entry stays until a
            // resolver replaces it.
            stringCache[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Throws any Throwable unchecked: the cast to T is erased, so checked exceptions leave without
    * being declared.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Fills the slot arrays before any resolve can read them.
      initLinks();
   }

   /**
    * Holds one link result or error per index in a fixed array of 8 cells, which the methods above
    * use as indices 0 to 7.
    */
   private static final class LinkCell {
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer store; a thread that loses the race gets the
         // stored cell, so all callers share one result or one error.
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return (LinkCell)cells.get(cell);
      }

      /**
       * Returns the stored value or throws the stored LinkageError, so a failed link fails the
       * same way each time.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target type
       * equals the requested MethodType in arguments[2]. Errors pass through unchanged; other
       * throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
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
       * Requires a bootstrap with at least two parameters and Lookup first; the result goes
       * through an identity handle for the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception kind is mapped, with
       * later checks overriding earlier ones, and IncompatibleClassChangeError is the default; the
       * new error's cause is the original's cause, or the original when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
            return error;
         }
      }

      /**
       * Same unchecked throw as rethrow, used by the string sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
