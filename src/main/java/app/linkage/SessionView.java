/*
 * Shows one friend entry as a fixed-size panel wrapping a StatusPanel, wires the panel's controls
 * to handlers, and, when the detail label is pressed, sends a request for that entry through the
 * network dispatcher and reports the result with Notifier messages. The loading flag blocks repeat
 * presses while a request or authentication is pending. Message texts come from lazily linked call
 * sites. On its first call, each site decodes a table slot from a packed long id, resolves a
 * class, field or method by reflection, and rebinds itself to a direct handle. Decoded names,
 * resolved members and link results or failures are cached in static tables, so each slot is
 * worked out once.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Starts at 99 by 24 with the scene as its only child. activate attaches the scene and builds an
 * overlay element, deactivate hands it back, and the static activateFor and deactivateFor let
 * other classes reach these private steps.
 */
public class SessionView extends Panel {
   /**
    * Shared across all views; the static initializer sets it to a five-element array only when it
    * is still null.
    */
   private static Widget[] components;
   // Resolved classes and members, or still-encoded names until first use
   private static final Object[] resolvedCache = new Object[5];
   // Decoded member descriptors, filled lazily by decodeIndex
   private static final String[] memberNames = new String[5];
   /**
    * Kept from the constructor; getSession does not read this field but asks the scene for its
    * account.
    */
   private FriendEntry session;
   /**
    * Null until activate runs; created by ModuleOverlay.createElement and repositioned on each
    * tick while active.
    */
   private LinkedElement gauge;
   private StatusPanel scene;
   /**
    * True between activate and deactivate; it switches getPreferredHeight to the panel's own
    * height and enables per-tick layout in updateGauge.
    */
   private boolean active;
   /**
    * Set while a request or authentication is pending; the detail-label handler ignores presses
    * while it is true.
    */
   boolean loading;

   /**
    * Builds the scene from the entry first, because every handler registered below is attached to
    * one of the scene's controls.
    */
   public SessionView(FriendEntry entry) {
      super(99.0, 24.0);
      this.session = entry;
      this.scene = new StatusPanel(entry);
      this.setSelectable(false);
      this.setChildren(new Widget[]{this.scene});
      // The handler objects receive this view so they can act on it from outside the class.
      this.scene.getContentRow().getControls().getView().setOnAction(new OwnerDelegate(this));
      this.scene.getHeaderLabel().setOnAction(new StateListener(this));
      this.scene.getDetailLabel().setOnAction(() -> {
         // Does nothing while a previous press is still pending or when the entry's status is
         // OFFLINE.
         if(!this.loading && entry.getStatus() != ConnectionState2.OFFLINE) {
            // Set before the registry checks; every early return below clears it again so the
            // button does not stay blocked.
            this.loading = true;
            EntryRegistry registry = Client.INSTANCE.getContext().getStore().getRegistry();
            // A registry that exists but is not ready aborts the press without sending anything.
            if(registry != null && !registry.isReady()) {
               this.loading = false;
               return;
            }

            // With a ready registry, an entry already among its members or its pending requests
            // gets an error message instead of a new request.
            if(registry != null) {
               if(registry.getMembers().contains(entry)) {
                  this.loading = false;
                  // Both error texts come from linked call sites; the int selects the message and
                  // the long is the same key used by every text call in this class.
                  Notifier.show(new TextLabel(LogLevel2.ERROR, SessionView.linkedText5(2835, 339038952509045L)));
                  return;
               }

               if(registry.getRequests().contains(entry)) {
                  this.loading = false;
                  Notifier.show(new TextLabel(LogLevel2.ERROR, SessionView.linkedText6(2836, 339038952509045L)));
                  return;
               }

               // The first callback receives the outcome and turns it into a message; the second
               // clears loading so the button works again.
               NetworkClient.getInstance().getDispatcher().sendRequest(entry.getSession(), (outcome) -> {
                  this.handleOutcome(entry, outcome);
               }, () -> {
                  this.loading = false;
               });
               return;
            }

            // Without a registry the client authenticates first and sends the request only when
            // the response code is SUCCESS.
            NetworkClient.getInstance().getDispatcher().authenticate((response) -> {
               if(response.getResponse() == ResultCode.SUCCESS) {
                  // Set again before sending, so presses stay blocked during the follow-up request
                  // as well.
                  this.loading = true;
                  NetworkClient.getInstance().getDispatcher().sendRequest(entry.getSession(), (outcome) -> {
                     this.handleOutcome(entry, outcome);
                  }, () -> {
                     this.loading = false;
                  });
               }

            }, () -> {
               // Failure of the authentication step releases the button.
               this.loading = false;
            });
         }

      });
      this.scene.getTitleButton().setOnAction(new DelegatingAction(this));
   }

   /**
    * Attaches the scene before creating the overlay element, because createElement takes both this
    * view and the scene. It then marks the scene active and lays this view out again.
    */
   private void setupGauge() {
      this.attach((Widget)this.scene);
      this.gauge = ModuleOverlay.createElement(this, this.scene, LinkedElement.class);
      this.scene.setActive(true);
      this.relayout();
   }

   /**
    * Wraps the client's current config in a new ConfigHolder and stores it in the context's store.
    */
   private void sendRefresh() {
      Client.INSTANCE.getContext().getStore().setConfig(new ConfigHolder(Client.INSTANCE.getContext().getConfig()));
   }

   /**
    * Runs only while active, because gauge is null before the first activation.
    */
   private void updateGauge() {
      if(this.active) {
         Actor2 root = this.getRoot();
         this.gauge.setX(this.getX());
         // Places the overlay just below the root's header, at this view's horizontal position.
         this.gauge.setY(root.getY() + root.getHeader().getHeight());
         // The content view is pinned to the root's height minus its header and a 50-unit margin.
         // For example, a root 400 high with a 30-high header gives 400 - 30 - 50 = 320.
         double height = root.getHeight() - root.getHeader().getHeight() - 50.0D;
         this.scene.getContentRow().getContent().getView().setMinHeight(height);
         this.scene.getContentRow().getContent().getView().setMaxHeight(height);
         // The inner view is laid out before the gauge so the gauge sees the new content height.
         this.scene.getContentRow().getContent().getView().relayout();
         this.gauge.relayout();
      }
   }

   /**
    * Maps the result's ordinal through StatusMap.outcomeCases. Case 1 shows a success text with
    * the display name between two linked texts, case 2 an error without the name, and cases 3 to 5
    * an error with the name. Any other mapped value shows nothing.
    */
   private void handleOutcome(FriendEntry entry, Outcome2 outcome) {
      switch(StatusMap.outcomeCases[outcome.getResult().ordinal()]) {
      case 1:
         Notifier.show(new TextLabel(LogLevel2.SUCCESS, SessionView.linkedText0(2830, 339038952509045L) + entry.getDisplayName() + SessionView.linkedText1(2831, 339038952509045L)));
         break;
      case 2:
         Notifier.show(new TextLabel(LogLevel2.ERROR, SessionView.linkedText4(2832, 339038952509045L)));
         break;
      case 3:
      case 4:
      case 5:
         Notifier.show(new TextLabel(LogLevel2.ERROR, SessionView.linkedText2(2833, 339038952509045L) + entry.getDisplayName() + SessionView.linkedText3(2834, 339038952509045L)));
      }

   }

   /**
    * setupGauge runs before active is set, so the next tick never positions a gauge that does not
    * exist yet.
    */
   private void activate() {
      this.setupGauge();
      this.active = true;
   }

   /**
    * Returns the scene's account rather than the session field.
    */
   public FriendEntry getSession() {
      return this.scene.getAccount();
   }

   /**
    * Returns the gauge to ModuleOverlay, keeps only the scene as a child, and lays out the gauge
    * and then this view with active already false.
    */
   private void deactivate() {
      ModuleOverlay.addElement(this.gauge);
      this.setChildren(new Widget[]{this.scene});
      this.scene.setActive(false);
      this.active = false;
      this.gauge.relayout();
      this.relayout();
   }

   public StatusPanel getScene() {
      return this.scene;
   }

   /**
    * The panel's own tick runs before the overlay is repositioned.
    */
   @Override
   public void tick() {
      super.tick();
      this.updateGauge();
   }

   @Override
   public void drawFrame(boolean visible) {
      super.drawFrame(visible);
   }

   /**
    * When inactive, only the scene's height counts, so the collapsed view takes just the scene's
    * space.
    */
   @Override
   public double getPreferredHeight() {
      return this.active?super.getPreferredHeight():this.scene.getHeight();
   }

   static {
      // Must run before any text call, because decodeIndex and the resolvers read the tables it
      // fills.
      initTables();
      if(getComponents() == null) {
         setComponents(new Widget[5]);
      }

   }

   /**
    * Static bridge that lets callers holding a view run its private deactivate.
    */
   static void deactivateFor(SessionView linkage) {
      linkage.deactivate();
   }

   static void activateFor(SessionView linkage) {
      linkage.activate();
   }

   public static Widget[] getComponents() {
      return components;
   }

   /**
    * Slots 0, 2, 3 and 4 get String entries, marking them unresolved. Slot 1 already holds the
    * primitive int class, so the resolvers return it directly without any name lookup.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      memberNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   public static void setComponents(Widget[] widgets) {
      components = widgets;
   }

   /**
    * Returns a MutableCallSite whose first target gathers all call arguments into an Object[] and
    * passes them, together with caller, site, name and type, to bootstrapCall.
    * explicitCastArguments adapts that generic handle to the site's type t, and any setup failure
    * is wrapped with the name and type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup caller, String n, MethodType t) {
      MutableCallSite cs = new MutableCallSite(t);

      try {
         MethodHandle inv = bootstrapCallHandle().asCollector(Object[].class, t.parameterCount());
         inv = MethodHandles.insertArguments(inv, 0, new Object[]{caller, cs, n, t});
         inv = MethodHandles.explicitCastArguments(inv, t);
         cs.setTarget(inv);
         return cs;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + n + " : " + t.toString(), e);
      }
   }

   /**
    * Runs on the first call through a site. It resolves the real member and installs it as the
    * site's target, so later calls skip this method, then invokes it once with the collected
    * arguments.
    */
   private static Object bootstrapCall(MethodHandles.Lookup caller, MutableCallSite cs, String n, MethodType t, Object[] rest) {
      try {
         // The last argument carries the encoded member id
         long id = ((Long)rest[rest.length - 1]).longValue();
         // The returned handle already drops the trailing long, so casting it to t fits the site's
         // signature.
         MethodHandle handle = resolveHandle(caller, cs, n, t, id);
         MethodHandle handleIgnoringLastArg = handle;
         cs.setTarget(MethodHandles.explicitCastArguments(handleIgnoringLastArg, t));
         return handleIgnoringLastArg.asSpreader(Object[].class, rest.length).invoke(rest);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable escape without being declared; the
    * RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   // The id packs the table slot in its top bits, a key offset selector in the next six bits
   // and six 7-bit key values below; the slot's string is decoded once and kept in memberNames.
   private static int decodeIndex(long id) {
      // The bits above bit 45 give the slot, which must be below 5 to fit the tables.
      int index = (int)(id >>> 46);
      if(memberNames[index] != null) {
         return index;
      } else {
         Object s = resolvedCache[index];
         // A slot that already holds a resolved Class, Field or Method has nothing left to decode.
         if(!(s instanceof String)) {
            return index;
         } else {
            int base = 0;
            // Bits 42 to 47 pick one of 64 base offsets; the default branch covers selector 63.
            switch((int)(id >>> 42 & 63L)) {
            case 0:
               base = 4;
               break;
            case 1:
               base = 36;
               break;
            case 2:
               base = 2;
               break;
            case 3:
               base = 6;
               break;
            case 4:
               base = 46;
               break;
            case 5:
               base = 47;
               break;
            case 6:
               base = 28;
               break;
            case 7:
               base = 27;
               break;
            case 8:
               base = 0;
               break;
            case 9:
               base = 49;
               break;
            case 10:
               base = 53;
               break;
            case 11:
               base = 51;
               break;
            case 12:
               base = 54;
               break;
            case 13:
               base = 58;
               break;
            case 14:
               base = 19;
               break;
            case 15:
               base = 15;
               break;
            case 16:
               base = 45;
               break;
            case 17:
               base = 16;
               break;
            case 18:
               base = 60;
               break;
            case 19:
               base = 20;
               break;
            case 20:
               base = 7;
               break;
            case 21:
               base = 62;
               break;
            case 22:
               base = 11;
               break;
            case 23:
               base = 31;
               break;
            case 24:
               base = 32;
               break;
            case 25:
               base = 18;
               break;
            case 26:
               base = 33;
               break;
            case 27:
               base = 25;
               break;
            case 28:
               base = 38;
               break;
            case 29:
               base = 59;
               break;
            case 30:
               base = 48;
               break;
            case 31:
               base = 57;
               break;
            case 32:
               base = 43;
               break;
            case 33:
               base = 29;
               break;
            case 34:
               base = 35;
               break;
            case 35:
               base = 26;
               break;
            case 36:
               base = 61;
               break;
            case 37:
               base = 22;
               break;
            case 38:
               base = 63;
               break;
            case 39:
               base = 41;
               break;
            case 40:
               base = 17;
               break;
            case 41:
               base = 52;
               break;
            case 42:
               base = 34;
               break;
            case 43:
               base = 23;
               break;
            case 44:
               base = 1;
               break;
            case 45:
               base = 13;
               break;
            case 46:
               base = 21;
               break;
            case 47:
               base = 24;
               break;
            case 48:
               base = 8;
               break;
            case 49:
               base = 10;
               break;
            case 50:
               base = 30;
               break;
            case 51:
               base = 55;
               break;
            case 52:
               base = 44;
               break;
            case 53:
               base = 12;
               break;
            case 54:
               base = 14;
               break;
            case 55:
               base = 50;
               break;
            case 56:
               base = 40;
               break;
            case 57:
               base = 37;
               break;
            case 58:
               base = 9;
               break;
            case 59:
               base = 3;
               break;
            case 60:
               base = 56;
               break;
            case 61:
               base = 42;
               break;
            case 62:
               base = 39;
               break;
            default:
               base = 5;
            }

            // Six keys, one per 7-bit group in bits 0 to 41; k = 0 reads the highest group and k =
            // 5 the lowest.
            int[] keys = new int[6];

            for(int k = 0; k < keys.length; ++k) {
               // The base is subtracted and the result wrapped into 0 to 127. For example, a group
               // value of 10 with base 36 gives -26, and adding 128 gives 102.
               int c = (int)(id >>> 7 * (5 - k) & 127L) - base;
               if(c < 0) {
                  c += 128;
               }

               keys[k] = c;
            }

            char[] chars = ((String)s).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               // The six keys repeat every six characters, so character 7 uses the same key as
               // character 1.
               int key = keys[i % keys.length];
               // A zero key ends decoding, leaving the remaining characters as they are.
               if(key == 0) {
                  break;
               }

               chars[i] ^= key;
            }

            // Only the decoded name is stored; resolvedCache keeps its String until a resolver
            // replaces it with the member.
            memberNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Matches declared fields of any access by exact name and by identical type, not an assignable
    * one, and returns null when none matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      Field[] candidates = fields;
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         Field field = candidates[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Searches the class itself, then each interface depth-first in declaration order, returning
    * the first match.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findField(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns a cached Field at once. Otherwise it parses the decoded descriptor, then searches the
    * class, its interfaces and each superclass in turn up to Object.
    */
   private static Field resolveField(long id) {
      int index = decodeIndex(id);
      Object cached = resolvedCache[index];
      if(!(cached instanceof String)) {
         return (Field)cached;
      } else {
         // Descriptor: owner class id, field name and field type id, separated by '\b'
         String str = memberNames[index];
         int start = str.indexOf('\b');
         // The owner id is base-36 text, resolved through the same tables by resolveClass.
         Class clazz = resolveClass(Long.parseLong(str.substring(0, start), 36));
         ++start;
         int end = str.indexOf('\b', start);
         String fieldName = str.substring(start, end);
         ++end;
         // The field type id runs to the end of the string, with no trailing separator.
         Class fieldType = resolveClass(Long.parseLong(str.substring(end), 36));
         Class clazzTmp = clazz;

         while(true) {
            Field field = findDeclaredField(clazzTmp, fieldName, fieldType);
            if(field != null) {
               // Caching the Field here makes later calls for this slot skip both parsing and
               // searching.
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = clazzTmp.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field field2 = findField(interfaces[i], fieldName, fieldType);
                  if(field2 != null) {
                     resolvedCache[index] = field2;
                     return field2;
                  }
               }
            }

            // Reaching Object without a match throws, naming the owner, type and field.
            if(clazzTmp.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            clazzTmp = clazzTmp.getSuperclass();
            // A null superclass, as for an interface, continues the walk from the class resolved
            // from the fixed id.
            if(clazzTmp == null) {
               clazzTmp = resolveClass(235602952653778L);
            }
         }
      }
   }

   /**
    * A match needs the same name, an identical return type, the same parameter count and identical
    * parameter types in order.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      Method[] candidates = methods;
      int count = methods.length;

      for(int i = 0; i < count; ++i) {
         Method method;
         if((method = candidates[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types;
            if((types = method.getParameterTypes()).length == paramCount) {
               int j = 0;

               while(true) {
                  if(j >= paramCount) {
                     return method;
                  }

                  if(types[j] != paramTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      return null;
   }

   /**
    * Like findField, it tries declared methods first, then recurses into the interfaces.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if((method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns a cached Method at once. Otherwise it parses the descriptor, then searches declared
    * methods up the superclass chain and, in a second pass, the interfaces at each level.
    */
   private static Method resolveMethod(long id) {
      int index = decodeIndex(id);
      Object m = resolvedCache[index];
      if(!(m instanceof String)) {
         return (Method)m;
      } else {
         // Descriptor: owner class id, method name, then parameter type ids and the return type id, separated by '\b'
         String str = memberNames[index];
         int start = str.indexOf('\b');
         Class clazz = resolveClass(Long.parseLong(str.substring(0, start), 36));
         ++start;
         int nameEnd = str.indexOf('\b', start);
         String name = str.substring(start, nameEnd);
         int typeCount = -1;
         int pos = nameEnd;

         // Counts the separators after the name. With "P1\bP2\bR\b" after it, the loop finds three
         // separators and then -1, so typeCount is 3 and paramCount is 2.
         do {
            ++typeCount;
            ++pos;
         } while((pos = str.indexOf('\b', pos)) > -1);

         int paramCount = typeCount - 1;
         Class[] params = new Class[paramCount];
         Class ret = null;
         int i = nameEnd + 1;

         // Every id is resolved into ret, so after the loop ret holds the last one, the return
         // type, while the earlier ones fill params.
         for(int j = 0; j < typeCount; ++j) {
            int end = str.indexOf('\b', i);
            ret = resolveClass(Long.parseLong(str.substring(i, end), 36));
            if(j < paramCount) {
               params[j] = ret;
            }

            i = end + 1;
         }

         // The first pass checks only declared methods, walking up superclasses and stopping at
         // Object.
         Class current = clazz;

         Method method2;
         while(true) {
            method2 = findDeclaredMethod(current, name, ret, paramCount, params);
            if(method2 != null) {
               resolvedCache[index] = method2;
               return method2;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            // On a null superclass it resolves the fixed id, ignores the result, and ends the
            // first pass.
            if((current = current.getSuperclass()) == null) {
               resolveClass(235602952653778L);
               break;
            }
         }

         // The second pass restarts at the owner and checks the interfaces of each class in the
         // chain.
         current = clazz;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int k = 0; k < interfaces.length; ++k) {
                  method2 = findMethod(interfaces[k], name, ret, paramCount, params);
                  if(method2 != null) {
                     resolvedCache[index] = method2;
                     return method2;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(235602952653778L);
            }
         }

         // No match in either pass throws, with the owner, return type, name and parameter types
         // in the message.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');

         for(int k = 0; k < paramCount; ++k) {
            sb.append(params[k].getName());
            if(k + 1 < paramCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Looks up a String slot by its decoded name with Class.forName and caches the Class; any other
    * slot is returned by cast.
    */
   private static Class resolveClass(long id) {
      Class clazz = null;
      int index = decodeIndex(id);
      Object c = resolvedCache[index];

      try {
         if(c instanceof String) {
            clazz = Class.forName(memberNames[index]);
            resolvedCache[index] = clazz;
            return clazz;
         }
      } catch (Exception e) {
         // Only the exception's toString is kept in the message; the original exception is not
         // attached as the cause.
         throw new RuntimeException(e.toString());
      }

      clazz = (Class)c;
      return clazz;
   }

   // The first character of the call site name selects the kind of member handle
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String n, MethodType t, long id) {
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Character codes 209, 231, 116 and 201 select a field handle; any other first character
         // selects a method.
         if(n.charAt(0) != 209 && n.charAt(0) != 231 && n.charAt(0) != 116 && n.charAt(0) != 201) {
            method = resolveMethod(id);
            Class<?> refCls = method.getDeclaringClass();
            String name = method.getName();
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Code 82 gives a virtual handle, code 105 a static one, and any other code a special
            // handle with the declaring class as the caller.
            if(n.charAt(0) == 82) {
               handle = caller.findVirtual(refCls, name, type);
            } else if(n.charAt(0) == 105) {
               handle = caller.findStatic(refCls, name, type);
            } else {
               handle = caller.findSpecial(refCls, name, type, refCls);
            }
         } else {
            field = resolveField(id);
            Class<?> refCls = field.getDeclaringClass();
            String name = field.getName();
            Class<?> type = field.getType();
            // Code 209 gives an instance getter, 231 an instance setter, 116 a static getter and
            // 201 a static setter.
            if(n.charAt(0) == 209) {
               handle = caller.findGetter(refCls, name, type);
            } else if(n.charAt(0) == 231) {
               handle = caller.findSetter(refCls, name, type);
            } else if(n.charAt(0) == 116) {
               handle = caller.findStaticGetter(refCls, name, type);
            } else {
               handle = caller.findStaticSetter(refCls, name, type);
            }
         }

         // Adds an ignored long at the last position, so the handle accepts the trailing id that
         // every site call passes.
         handle = MethodHandles.dropArguments(handle, t.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         // The message names the exception class, the member if one was resolved, and the cause's
         // text.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * On the first use it links a call site through bootstrapHandle into cell 0. invokeExact then
    * needs the target's type to be exactly (int, long) String, which site checks when linking.
    * Errors from the target pass through unchanged.
    */
   private static String linkedText0(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(0);
      if(s == null) {
         try {
            // If two threads race here, keep stores only the first result and both use that one.
            s = SessionView.CallSiteLinkage.keep(0, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Caches the handle to this class's bootstrap method in cell 1. A reflective failure is turned
    * into a LinkageError and stored, so every later call throws that same error.
    */
   private static MethodHandle bootstrapHandle() {
      SessionView.CallSiteLinkage l = SessionView.CallSiteLinkage.cells.get(1);
      if(l == null) {
         try {
            l = SessionView.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SessionView.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            l = SessionView.CallSiteLinkage.keep(1, (Object)null, SessionView.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            l = SessionView.CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)l.get();
   }

   /**
    * The (Lookup, String, MethodType) to CallSite shape that site invokes with the lookup, name
    * and type.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Matches the linkedText methods' own signature, so the site's target can be called with
    * invokeExact.
    */
   private static MethodType linkedTextType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as bootstrapHandle, in cell 8, for the handle that bootstrap collects arguments
    * into.
    */
   private static MethodHandle bootstrapCallHandle() {
      SessionView.CallSiteLinkage l = SessionView.CallSiteLinkage.cells.get(8);
      if(l == null) {
         try {
            l = SessionView.CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(SessionView.class, "", bootstrapCallType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            l = SessionView.CallSiteLinkage.keep(8, (Object)null, SessionView.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            l = SessionView.CallSiteLinkage.keep(8, (Object)null, error);
         }
      }

      return (MethodHandle)l.get();
   }

   /**
    * Must match bootstrapCall's parameters exactly, since asCollector and insertArguments in
    * bootstrap depend on this shape.
    */
   private static MethodType bootstrapCallType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same as linkedText0, using cell 2.
    */
   private static String linkedText1(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(2);
      if(s == null) {
         try {
            s = SessionView.CallSiteLinkage.keep(2, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkedText0, using cell 3.
    */
   private static String linkedText2(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(3);
      if(s == null) {
         try {
            s = SessionView.CallSiteLinkage.keep(3, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkedText0, using cell 4.
    */
   private static String linkedText3(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(4);
      if(s == null) {
         try {
            s = SessionView.CallSiteLinkage.keep(4, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkedText0, using cell 5.
    */
   private static String linkedText4(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(5);
      if(s == null) {
         try {
            s = SessionView.CallSiteLinkage.keep(5, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkedText0, using cell 6.
    */
   private static String linkedText5(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(6);
      if(s == null) {
         try {
            s = SessionView.CallSiteLinkage.keep(6, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkedText0, using cell 7.
    */
   private static String linkedText6(int n, long t) {
      SessionView.CallSiteLinkage s = SessionView.CallSiteLinkage.cells.get(7);
      if(s == null) {
         try {
            s = SessionView.CallSiteLinkage.keep(7, SessionView.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), (LinkageError)null);
         } catch (LinkageError error) {
            s = SessionView.CallSiteLinkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)s.get()).getTarget().invokeExact(n, t);
      } catch (Throwable thrown) {
         throw SessionView.CallSiteLinkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use
   private static final class CallSiteLinkage {
      /**
       * Cells 0 and 2 to 7 hold the text call sites, cell 1 the bootstrap handle and cell 8 the
       * bootstrapCall handle.
       */
      static final AtomicReferenceArray<SessionView.CallSiteLinkage> cells = new AtomicReferenceArray<SessionView.CallSiteLinkage>(9);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first writer wins. The returned cell may be another thread's, so callers must use the
       * return value rather than what they passed in.
       */
      static SessionView.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (SessionView.CallSiteLinkage)null, new SessionView.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is thrown again as the same instance on every call.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with lookup, name and type. The result must be a CallSite whose target
       * type equals arguments[2]. Errors pass through unchanged, and any other Throwable is
       * wrapped in BootstrapMethodError.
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
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and casts
       * its result through an identity handle for the class in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
       * Reuses a LinkageError cause when present. Otherwise it maps access, missing-method and
       * missing-field exceptions to their Error counterparts and anything else to
       * IncompatibleClassChangeError, with the exception's own cause, or the exception itself, as
       * the cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow above, so a call's checked exceptions reach its caller
       * unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
