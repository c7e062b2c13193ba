/*
 * Builds a panel that shows the signed-in account's username and lets the user switch to an edit
 * view to submit a new one through the network dispatcher, turning each result code into a
 * notification. Two child panels, mainPanel and waitPanel, are swapped by toggleWaitState so only
 * one is visible, and busy blocks overlapping requests until the dispatcher's completion callback
 * clears it. Every displayed text comes from a lookupTextN helper, which links a call site once,
 * caches it in a CallSiteLinker cell and then invokes it with an (int, long) pair. The static
 * reflection helpers turn descriptor strings, XOR-decoded in place by decodeIndex, into classes,
 * fields and methods, replacing each lookupCache slot with the resolved object.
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

/**
 * A 104 by 16 panel whose own children are mainPanel and then waitPanel, added in that order at
 * the end of the constructor.
 */
public class LoginPanel extends Panel {
   /**
    * Read view: holds formBox and bottomPanel and starts visible; toggleWaitState tests its
    * isActive() to decide which way to switch.
    */
   private Panel mainPanel;
   /**
    * Has a ToggleHandler as its click handler; tick recolours it each frame depending on
    * isCompact().
    */
   private ClickableLabel hintLabel;
   private Panel bottomPanel;
   /**
    * Decoded descriptor text, indexed like lookupCache; a null slot means decodeIndex has not yet
    * decoded that index.
    */
   private static final String[] strings;
   /**
    * True while a username request is in flight; set before the request is sent and cleared only
    * by the dispatcher's second callback, so repeated Enter presses send nothing.
    */
   private boolean busy;
   /**
    * Has no initializer, so it stays null until setState is called.
    */
   private static int[] state;
   /**
    * Each slot holds either an encoded descriptor String or the Class, Field or Method resolved
    * from it; the resolve methods test instanceof String to choose between resolving and returning
    * the cached object.
    */
   private static final Object[] lookupCache = new Object[5];
   /**
    * Shows the current username in the read view; tick overwrites its text and width every frame
    * while waitPanel is not active.
    */
   private TextNode inputBox;
   private TextButton submitButton;
   private TotalCalculator formBox;
   private ClickableLabel titleLabel;
   /**
    * Built by the field initializer, which runs before the constructor body, so lookupText0 is
    * already linked and invoked when the constructor sets this label's font and colours.
    */
   private ClickableLabel headerLabel = new ClickableLabel(lookupText0(5249, 305116947341469L), 1.4);
   /**
    * Edit field inside waitPanel; toggleWaitState sets its label to the current username when the
    * edit view opens.
    */
   private TextInput usernameField;
   /**
    * Edit view holding usernameField and submitButton; hidden until toggleWaitState swaps it in.
    */
   private Panel waitPanel;

   static {
      // Sized to match lookupCache's five slots before initStrings writes strings[1].
      strings = new String[5];
      initStrings();
      // state is still null at this point, so this test fails and the block creates no array.
      if (getState() != null) {
         setState(new int[5]);
      }
   }

   @Override
   public void update() {
      super.update();
   }

   /**
    * Sends the field's text as the new username unless a request is pending, the text is empty or
    * it equals the current account name; for example, typing the existing name returns at once, no
    * request is sent and busy stays false.
    */
   public void inputOnEnter() {
      if (!this.busy) {
         String username = this.usernameField.getText();
         if (username.isEmpty() || username.equals(Client.INSTANCE.getSession().getAccount().getUsername())) {
            return;
         }

         // Set before the request is sent, so an Enter pressed while waiting for the response
         // stops at the busy check above.
         this.busy = true;
         // The first callback handles the response's result code; the second only resets busy, so
         // busy depends on the dispatcher calling it.
         NetworkClient.getInstance().getDispatcher().request(username, (response) -> {
            // On success the view is switched back through refreshState before the notification,
            // which appends the submitted username to the looked-up text.
            if (response.getResultCode() == UsernameChangeStatus.SUCCESSFUL) {
               refreshState(this);
               Notifications.post(new Notification(NotificationType.SUCCESS, lookupText1(5258, 305116947341469L) + username));
            } else if (response.getResultCode() == UsernameChangeStatus.COOLDOWN) {
               // Integer division truncates: a retry value of 45500 becomes 45, followed by the
               // looked-up suffix.
               String seconds = response.getRetryAfter() / 1000L + lookupText2(5259, 305116947341469L);
               Notifications.post(new Notification(NotificationType.ERROR, lookupText3(5260, 305116947341469L) + seconds));
            } else if (response.getResultCode() == UsernameChangeStatus.USERNAME_VALIDATION_FAILED) {
               Notifications.post(new Notification(NotificationType.ERROR, lookupText4(5261, 305116947341469L)));
            } else if (response.getResultCode() == UsernameChangeStatus.USERNAME_TAKEN) {
               Notifications.post(new Notification(NotificationType.ERROR, lookupText5(5262, 305116947341469L)));
            } else {
               // Any result code not matched above gets the same generic error text.
               Notifications.post(new Notification(NotificationType.ERROR, lookupText6(5263, 305116947341469L)));
            }

         }, () -> {
            this.busy = false;
         });
      }
   }

   @Override
   public void init() {
      super.init();
   }

   @Override
   public void drawOverlay() {
   }

   @Override
   public void onEvent(UiEvent event) {
   }

   public static int[] getState() {
      return state;
   }

   @Override
   public void paint() {
   }

   /**
    * Static bridge the request callback uses to reach the private toggleWaitState on the given
    * panel.
    */
   static void refreshState(LoginPanel instance) {
      instance.toggleWaitState();
   }

   public static void setState(int[] state) {
      LoginPanel.state = state;
   }

   /**
    * Builds the widget tree with the read view showing; text values come from the lookupText
    * helpers, each using its own linker cell.
    */
   public LoginPanel() {
      super(104.0D, 16.0D);
      this.formBox = new TotalCalculator(100.0D);
      this.bottomPanel = new Panel(20.0D, 16.0D);
      this.hintLabel = new ClickableLabel(lookupText7(5250, 305116947341469L), 0.6D, Defaults.ACCENT, Defaults.SECONDARY, 10.0D, 10.0D);
      this.titleLabel = new ClickableLabel(lookupText8(5251, 305116947341469L), 0.6D, Defaults.TEXT);
      this.mainPanel = new Panel(104.0D, 16.0D);
      this.waitPanel = new Panel(104.0D, 16.0D);
      this.busy = false;
      // Takes this panel as its owner, along with a looked-up text and the value 10000L.
      this.usernameField = new UsernameInput(this, lookupText9(5252, 305116947341469L), 10000L);
      this.submitButton = new TextButton(lookupText10(5253, 305116947341469L), 0.8D, false, Defaults.BUTTON);
      this.headerLabel.setFontSize(16.0D);
      this.headerLabel.setTextColor(Color.WHITE);
      this.headerLabel.setBackground(Color.WHITE);
      // Width is the panel width minus 36 when compact, otherwise minus 26; at a width of 104 that
      // gives 68 or 78. tick recomputes the same formula each frame.
      this.inputBox = new EditableTextField(this, "", 0.6D, 0.8D, 0.1D, this.isCompact() ? this.getWidth() - 36.0D : this.getWidth() - 26.0D, true, false, Defaults.TEXT, this);
      this.setDrawEnabled(false);
      this.setSpacing(16.0D);
      this.getRoot().setVisible(true);
      this.usernameField.getNames().setLabel(lookupText11(5254, 305116947341469L));
      this.formBox.setDrawEnabled(false);
      this.titleLabel.setPaddingX(10.0D);
      this.titleLabel.setPaddingY(10.0D);
      this.hintLabel.setPaddingX(10.0D);
      this.hintLabel.setPaddingY(10.0D);
      this.titleLabel.setBorderColor(Defaults.HIGHLIGHT);
      this.bottomPanel.getRoot().setVisible(true);
      this.bottomPanel.setDrawEnabled(false);
      this.bottomPanel.setWidth(25.0D);
      // formBox lays out a 2 by 1 spacer, the header and the username box.
      this.formBox.setChildren(new UiElement[]{new FixedBox(2.0D, 1.0D), this.headerLabel, this.inputBox});
      this.bottomPanel.setChildren(new UiElement[]{this.hintLabel});
      this.bottomPanel.setChildren(new UiElement[]{new FixedBox(2.0D, 1.0D)});
      this.bottomPanel.setChildren(new UiElement[]{this.titleLabel});
      this.mainPanel.addChild(this.formBox);
      // bottomPanel is added with an extra looked-up text argument, unlike formBox.
      this.mainPanel.addChild(this.bottomPanel, lookupText12(5255, 305116947341469L));
      this.mainPanel.setDrawEnabled(false);
      this.waitPanel.addChild(this.usernameField);
      this.waitPanel.addChild(this.submitButton);
      // The edit view starts hidden so the read view shows first and the first toggle goes from
      // read to edit.
      this.waitPanel.setVisible(false);
      this.waitPanel.setDrawEnabled(false);
      // Disabled, with entries capped at 16 characters.
      this.usernameField.setEnabled(false);
      this.usernameField.setMaxLength(16);
      this.hintLabel.setBorderColor(Defaults.MUTED);
      this.submitButton.setPaddingX(10.0D);
      this.submitButton.setMinHeight(22.0D);
      this.waitPanel.getRoot().setVisible(true);
      this.hintLabel.setText(lookupText13(5256, 305116947341469L));
      this.titleLabel.setText(lookupText14(5257, 305116947341469L));
      // mainPanel is added before waitPanel, so it is this panel's first child.
      this.addChild(this.mainPanel);
      this.addChild(this.waitPanel);
      // Each handler receives this panel so its click can act on it.
      this.titleLabel.setClickHandler(new ButtonClickHandler(this));
      this.hintLabel.setClickHandler(new ToggleHandler(this));
      this.submitButton.setClickHandler(new SubmitClickHandler(this));
   }

   @Override
   public void initContent() {
   }

   /**
    * Sets the header's style, paints a faint background, ticks the children, then either
    * underlines the edit field or refreshes the read view, and finally recolours the hint label.
    */
   @Override
   public void tick() {
      try {
         // Overrides the 16.0 font size set in the constructor on every frame.
         this.headerLabel.setFontSize(17.0D);
         this.headerLabel.setPaddingX(8.0D);
         // The background is 3 units left of the panel and 7 wider, with alpha 10 of 255; it is
         // painted before super.tick so the children draw on top of it.
         Draw.drawRectFloat(this.getPosX() - 3.0D, this.getPosY(), this.getWidth() + 7.0D, this.getHeight(), new Color(255, 255, 255, 10));
         super.tick();
         if (this.waitPanel.isActive()) {
            // Draws a one-unit underline 13 below the field's top, starting 4 in and 20 shorter
            // than the field.
            Draw.drawLineFromPoint(this.usernameField.getPosX() + 4.0D, this.usernameField.getPosY() + 13.0D, this.usernameField.getWidth() - 20.0D, 1.0F, Defaults.HIGHLIGHT);
         } else {
            // Copies the account's username every frame, so a change made elsewhere shows on the
            // next tick.
            this.inputBox.setText(Client.INSTANCE.getSession().getAccount().getUsername());
            this.inputBox.setRadius(this.isCompact() ? this.getWidth() - 36.0D : this.getWidth() - 26.0D);
         }

         this.hintLabel.setTextColor(this.isCompact() ? Defaults.ACCENT : Defaults.MUTED);
      } catch (GameException exception) {
         // passThrough returns the same exception, so it is rethrown unchanged.
         throw passThrough(exception);
      }
   }

   @Override
   public void step() {
   }

   @Override
   public void refresh() {
      super.refresh();
   }

   // Loads the class named by the decoded string slot and caches it in place of the string
   private static Class resolveClass(long key) {
      // decodeIndex fills strings[index] first. An uncached slot goes through Class.forName, and
      // any failure becomes a RuntimeException carrying only the failure's text. A slot already
      // holding a Class, such as slot 1 set to int.class by initStrings, is returned without
      // loading anything.
      int index = decodeIndex(key);
      Object cached = lookupCache[index];

      try {
         if (cached instanceof String) {
            Class clazz = Class.forName(strings[index]);
            lookupCache[index] = clazz;
            return clazz;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      return (Class)cached;
   }

   /**
    * Checks clazz's declared fields and then each superinterface, depth first, returning the first
    * match or null.
    */
   private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
      Field field = matchField(clazz, fieldName, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Needs an exact name and the identical Class object as type, so a field declared with a
    * subtype or supertype does not match.
    */
   private static Field matchField(Class clazz, String fieldName, Class fieldType) {
      for (Field field : clazz.getDeclaredFields()) {
         if (field.getName().equals(fieldName) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   // The decoded descriptor holds owner key, field name and type key, separated by char 8
   private static Field resolveField(long key) {
      // Owner and type are base-36 keys that go back through resolveClass; for example, the key
      // text "1z" parses to 1*36+35 = 71.
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if (cached instanceof String) {
         String descriptor = strings[index];
         // Character code 8 separates the parts; the first part is the owner's key.
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         // Moves past the separator so the name starts at the next character.
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String fieldName = descriptor.substring(separator, nameEnd);
         nameEnd++;
         // Everything after the second separator is the field type's key.
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // Walks up the superclass chain; at each class it checks declared fields first and then
         // all inherited interfaces, caching the first hit in lookupCache.
         while (true) {
            Field field = matchField(current, fieldName, fieldType);
            if (field != null) {
               lookupCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     lookupCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // The search ends at java.lang.Object; the message gives owner, type and field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitives; the walk then continues
            // with the class resolved from a fixed key.
            if (current == null) {
               current = resolveClass(265369276756280L);
            }
         }
      }

      return (Field)cached;
   }

   // The decoded descriptor holds owner key, method name, parameter type keys and return type key, separated by char 8
   private static Method resolveMethod(long key) {
      // Each type key is followed by a separator, and the last key is the return type. For
      // "o␈m␈p1␈r␈" (␈ = char 8), nameEnd is 3, the do-while counts typeCount = 2, so paramCount =
      // 1, paramTypes[0] comes from "p1" and returnType from "r".
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if (cached instanceof String) {
         String descriptor = strings[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String methodName = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name; each counted separator ends one type key.
         do {
            ++typeCount;
            ++position;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int paramCount;
         Class[] paramTypes = new Class[paramCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // Every key is resolved into returnType, and all but the last are also stored as
         // parameter types, so returnType ends as the last key's class.
         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First pass: declared methods only, up the superclass chain until Object or a null
         // superclass ends it.
         while (true) {
            Method method = matchMethod(current, methodName, returnType, paramCount, paramTypes);
            if (method != null) {
               lookupCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(265369276756280L);
               break;
            }
         }

         // Second pass: the interfaces of each class in the chain, searched recursively, with the
         // fixed-key class taking over when getSuperclass returns null.
         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                  if (method != null) {
                     lookupCache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(265369276756280L);
            }
         }

         // Builds a message such as "NoSuchMethodException in Owner ret name(A, B)" before
         // throwing.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
         int i = 0;

         while (i < paramCount) {
            buffer.append(paramTypes[i].getName());
            if (++i < paramCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }

      return (Method)cached;
   }

   /**
    * Needs the same name, the identical return type and the same parameter classes in order; the
    * labelled continue moves to the next method at the first mismatched parameter, and the first
    * full match in declaration order wins.
    */
   private static Method matchMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = clazz.getDeclaredMethods();

      label53:
      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               for(int j = 0; j < paramCount; ++j) {
                  if (parameterTypes[j] != paramTypes[j]) {
                     continue label53;
                  }
               }

               return method;
            }
         }
      }

      return null;
   }

   /**
    * Like findFieldInHierarchy: declared methods of clazz, then superinterfaces depth first,
    * returning null when none match.
    */
   private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = matchMethod(clazz, methodName, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Slot 1 is pre-resolved to int.class, and strings[1] is set so decodeIndex returns early for
    * it and resolveClass never calls Class.forName for that slot.
    */
   private static void initStrings() {
      Object[] cache = lookupCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      strings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Swaps the two views based on whether mainPanel is active; opening the edit view also labels
    * usernameField with the current username.
    */
   private void toggleWaitState() {
      if (this.mainPanel.isActive()) {
         this.mainPanel.setVisible(false);
         this.waitPanel.setVisible(true);
         String username = Client.INSTANCE.getSession().getAccount().getUsername();
         this.usernameField.setLabel(username);
      } else {
         this.mainPanel.setVisible(true);
         this.waitPanel.setVisible(false);
      }

   }

   /**
    * Cell 0 caches the linked call site. On first use CallSiteLinker.site runs the bootstrap
    * handle with a lookup, a name and the (int, long)String type; a LinkageError is stored in the
    * cell so later calls rethrow it rather than retry. invokeExact needs the exact (int,
    * long)String shape, hence the primitive arguments and the String cast.
    */
   private static String lookupText0(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable, checked ones included, without wrapping it.
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   /**
    * Finds a static method on LoginPanel whose type matches bootstrapCallSite's signature and
    * caches it in cell 1, which all fifteen text helpers share.
    */
   private static MethodHandle bootstrapHandle0() {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LoginPanel.class, "", bootstrapType0()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            // Reflective failures are turned into LinkageErrors so they can be stored in the cell
            // and rethrown by get.
            linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(exception));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The (int, long)String type every text call site must have; site() rejects a call site whose
    * target type differs.
    */
   private static MethodType bootstrapType1() {
      Class[] parameters = new Class[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as lookupText0, using its own cell; lookupTextN uses cell N+1 because cell 1
    * holds the shared bootstrap handle.
    */
   private static String lookupText1(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText2(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText3(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText4(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText5(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText6(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText7(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText8(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText9(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText10(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(11, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText11(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(12, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText12(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(13, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText13(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(14, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   private static String lookupText14(int id, long key) {
      String text;
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(15, (Object)null, error);
         }
      }

      try {
         text = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }

      return text;
   }

   /**
    * Throws any Throwable without declaring it; the RuntimeException return type lets callers
    * write throw rethrow(...) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static GameException passThrough(GameException exception) {
      return exception;
   }

   /**
    * Cell 16 holds the handle whose type, given by bootstrapType2, matches bootstrapInvoke, which
    * serves as the first target of every call site made by bootstrapCallSite.
    */
   private static final MethodHandle bootstrapHandle1() {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(16, MethodHandles.lookup().findStatic(LoginPanel.class, "", bootstrapType2()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            linked = CallSiteLinker.keep(16, (Object)null, CallSiteLinker.failure(exception));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(16, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static final MethodType bootstrapType2() {
      Class[] parameters = new Class[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = MutableCallSite.class;
      parameters[2] = String.class;
      parameters[3] = MethodType.class;
      parameters[4] = Object[].class;
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Returns a call site whose first target is bootstrapInvoke with lookup, site, name and type
    * bound, and the call's own arguments collected into an Object[]. For type (int, long)String,
    * asCollector(2) gives six parameters, binding four leaves (Object, Object)Object, and
    * explicitCastArguments boxes the int and the long to fit.
    */
   private static final CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception exception) {
         StringBuilder message = new StringBuilder();
         message.append("").append(" : ").append(name).append(" : ").append(type.toString());
         // The message includes the name and type, and the original exception is kept as the
         // cause.
         throw new RuntimeException(message.toString(), exception);
      }
   }

   // Links the call site on first use; the last argument is the member key
   private static final Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // Links the real member, makes it the site's target so later calls skip this step, then
         // runs it once with this call's arguments to return this call's result.
         MethodHandle handle = bootstrapMember(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Any failure, including one from the member itself, propagates unchanged.
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the kind of member access
   private static final MethodHandle bootstrapMember(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Field codes 193, 206, 200 and 70 give an instance getter, instance setter, static getter
      // and static setter. Method codes 111 and 119 give a virtual and a static lookup, and any
      // other code a special lookup with the owner as caller.
      MethodHandle handle = null;
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         if (kind == 193 || kind == 206 || kind == 200 || kind == 70) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 193) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 206) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 200) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 111) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 119) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // Adds an ignored long as the last parameter so the handle takes the trailing key the
         // call site passes; for a virtual method with receiver and one argument, the long lands
         // at index 2.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception exception) {
         StringBuilder message = new StringBuilder();
         // The message lists the exception class, the member it failed on or " null ", and the
         // exception's text; the cause itself is not attached.
         message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
         throw new RuntimeException(message.toString());
      }

      return handle;
   }

   // Decrypts the string slot addressed by the key in place and returns its index
   private static final int decodeIndex(long key) {
      // The top 18 bits select the slot; a slot already decoded, or no longer holding a String, is
      // returned as is.
      int index = (int)(key >>> 46);
      if (strings[index] != null) {
         return index;
      } else {
         Object encoded = lookupCache[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            // Bits 42 to 47 select an offset; they overlap the index bits 46 and 47. Each selector
            // maps to an offset from 0 to 63, with 63 falling to the default.
            int selector = (int)(key >>> 42 & 63L);
            byte offset;
            switch (selector) {
               case 0:
                  offset = 30;
                  break;
               case 1:
                  offset = 12;
                  break;
               case 2:
                  offset = 56;
                  break;
               case 3:
                  offset = 1;
                  break;
               case 4:
                  offset = 22;
                  break;
               case 5:
                  offset = 51;
                  break;
               case 6:
                  offset = 58;
                  break;
               case 7:
                  offset = 63;
                  break;
               case 8:
                  offset = 27;
                  break;
               case 9:
                  offset = 2;
                  break;
               case 10:
                  offset = 33;
                  break;
               case 11:
                  offset = 25;
                  break;
               case 12:
                  offset = 16;
                  break;
               case 13:
                  offset = 26;
                  break;
               case 14:
                  offset = 47;
                  break;
               case 15:
                  offset = 8;
                  break;
               case 16:
                  offset = 7;
                  break;
               case 17:
                  offset = 24;
                  break;
               case 18:
                  offset = 14;
                  break;
               case 19:
                  offset = 6;
                  break;
               case 20:
                  offset = 19;
                  break;
               case 21:
                  offset = 5;
                  break;
               case 22:
                  offset = 45;
                  break;
               case 23:
                  offset = 50;
                  break;
               case 24:
                  offset = 49;
                  break;
               case 25:
                  offset = 53;
                  break;
               case 26:
                  offset = 29;
                  break;
               case 27:
                  offset = 55;
                  break;
               case 28:
                  offset = 34;
                  break;
               case 29:
                  offset = 20;
                  break;
               case 30:
                  offset = 10;
                  break;
               case 31:
                  offset = 60;
                  break;
               case 32:
                  offset = 32;
                  break;
               case 33:
                  offset = 3;
                  break;
               case 34:
                  offset = 0;
                  break;
               case 35:
                  offset = 13;
                  break;
               case 36:
                  offset = 31;
                  break;
               case 37:
                  offset = 28;
                  break;
               case 38:
                  offset = 38;
                  break;
               case 39:
                  offset = 61;
                  break;
               case 40:
                  offset = 43;
                  break;
               case 41:
                  offset = 36;
                  break;
               case 42:
                  offset = 62;
                  break;
               case 43:
                  offset = 21;
                  break;
               case 44:
                  offset = 40;
                  break;
               case 45:
                  offset = 15;
                  break;
               case 46:
                  offset = 52;
                  break;
               case 47:
                  offset = 37;
                  break;
               case 48:
                  offset = 9;
                  break;
               case 49:
                  offset = 46;
                  break;
               case 50:
                  offset = 39;
                  break;
               case 51:
                  offset = 11;
                  break;
               case 52:
                  offset = 57;
                  break;
               case 53:
                  offset = 42;
                  break;
               case 54:
                  offset = 44;
                  break;
               case 55:
                  offset = 41;
                  break;
               case 56:
                  offset = 59;
                  break;
               case 57:
                  offset = 18;
                  break;
               case 58:
                  offset = 35;
                  break;
               case 59:
                  offset = 23;
                  break;
               case 60:
                  offset = 4;
                  break;
               case 61:
                  offset = 54;
                  break;
               case 62:
                  offset = 17;
                  break;
               default:
                  offset = 48;
            }

            int shift = offset;
            int[] masks = new int[6];

            // Makes six 7-bit masks from bits 35 down to 0, each reduced by the offset and wrapped
            // into 0 to 127; a group of 5 with offset 7 gives -2, then 126.
            for(int i = 0; i < 6; ++i) {
               int mask = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String)encoded).toCharArray();

            // Characters are XORed with the masks in turn; a zero mask stops the loop and leaves
            // the remaining characters as they are.
            for(int i = 0; i < chars.length; ++i) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= (char)mask;
            }

            // The decoded text goes into strings while lookupCache keeps the encoded String, so
            // the resolve methods still see an unresolved slot.
            strings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * One-shot cells shared by the call-site helpers: each holds a value or the LinkageError met
    * while making it.
    */
   static final class CallSiteLinker {
      /**
       * Seventeen cells: 0 and 2 to 15 for the text call sites, 1 and 16 for the two bootstrap
       * handles.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(17);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a cell; every caller then reads the cell
       * back, so a thread that lost the race uses the winner's value or error.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type), checks that the result is a CallSite whose
       * target type equals arguments[2], lets Errors through and wraps any other throwable in
       * BootstrapMethodError.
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
       * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
       * parameters; the identity handle for the class in arguments[2] casts the bootstrap's result
       * to that class.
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
       * A LinkageError cause is returned directly. Otherwise the default is
       * IncompatibleClassChangeError, replaced by the error matching IllegalAccessException,
       * NoSuchMethodException or NoSuchFieldException, and the cause is set to the original's
       * cause or, if that is null, to the exception itself.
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
       * Same unchecked rethrow as rethrow, so the text helpers can throw anything from
       * invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
