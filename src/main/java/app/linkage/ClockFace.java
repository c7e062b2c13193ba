/*
 * Draws a clock widget in one of two layouts and reports its size and label. isConfigured picks
 * the layout by comparing a settings value with a decoded constant. The analog layout (drawLayout
 * with drawTicks) puts an hour hand and tick marks on a circle around the panel centre and prints
 * the hour, minute, weekday and date. The digital layout (drawExtras) prints the time in large
 * text, with optional AM/PM and date. Each decodeStringN helper links a CallSite once, caches it
 * in a CallSiteLinkage cell and calls it with an id and key; the static entries tables back the
 * reflective member resolution in resolveHandle.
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ClockFace extends DraggablePanel {

  /**
   * Cast once in the constructor and read by every draw and size method; isConfigured treats a
   * null value as not configured.
   */
  private ClockSettings settings;

  /**
   * Passes ClockSettings.class to the DraggablePanel constructor, then casts getSettings() to that
   * type, which throws ClassCastException if another type comes back.
   */
  public ClockFace() {
    super(ClockSettings.class);
    settings = (ClockSettings) getSettings();
  }

  /**
   * True only when settings exist and the bridge mode's lookup-table string equals a decoded
   * constant, ignoring case; renderContent, getWidth and getHeight all branch on this, so layout
   * and size always agree.
   */
  private boolean isConfigured() {
    return (settings != null && settings.bridge.getMode().getLookupTable().equalsIgnoreCase(decodeString1(6368, 314197867064904L)));
  }

  @Override
  public void renderContent() {
    // Checked on every render, so a settings change switches the layout on the next frame.
    if (isConfigured()) {
      drawExtras();
    } else {
      drawLayout();
    }
  }

  private String getDayName() {
    // Reads the current date each call, takes the short weekday name in the root locale and
    // lowercases it, so Tuesday yields "tue".
    return LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ROOT).toLowerCase();
  }

  private String getHourText() {
    // Hour of day from 0 to 23; with localLink disabled it becomes 1 to 12, so 15 becomes 3, 0
    // becomes 12 and 12 stays 12.
    int hour = LocalTime.now().getHour();
    if (!settings.localLink.isEnabled()) {
      if (hour > 12) hour -= 12;
      if (hour == 0) hour = 12;
    }
    // Values below 10 get a decoded prefix; drawLayout parses this text with Integer.parseInt, so
    // the prefix must keep it a valid integer.
    String text = String.valueOf(hour);
    if (hour < 10) text = decodeString9(6363, 314197867064904L) + text;
    return text;
  }

  private String getMinuteText() {
    // Minute 0 to 59; below 10 a decoded prefix is prepended, and drawLayout parses the result
    // with Float.parseFloat.
    int minute = LocalTime.now().getMinute();
    String text = String.valueOf(minute);
    if (minute < 10) text = decodeString8(6364, 314197867064904L) + text;
    return text;
  }

  private String getAmPm() {
    // Reads the 24-hour value directly rather than getHourText, so hours 12 to 23 pick the first
    // decoded label and 0 to 11 the second, whatever the 12-hour setting.
    int hour = LocalTime.now().getHour();
    return (hour >= 12) ? decodeString6(6365, 314197867064904L) : decodeString7(6366, 314197867064904L);
  }

  private String formatDateTime(boolean compact) {
    // The formatter pattern depends on whether the default zone id contains a decoded substring;
    // when compact is false, each occurrence of another decoded substring is removed before the
    // current local date-time is formatted, and an invalid pattern makes ofPattern throw
    // IllegalArgumentException.
    String zoneId = ZonedDateTime.now().getZone().getId();
    String pattern = (zoneId != null && zoneId.contains(decodeString2(6359, 314197867064904L)))
        ? decodeString3(6360, 314197867064904L) : decodeString4(6361, 314197867064904L);
    if (!compact) pattern = pattern.replace(decodeString5(6362, 314197867064904L), "");
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
  }

  private void drawLayout() {
    // rightX adds getHeight() (70 here) to the x position and bottomY adds getWidth() (65 here) to
    // the y position; the centre below uses the same pairing.
    float rightX = (float) (getPosX() + getHeight());
    float bottomY = (float) (getPosY() + getWidth());
    // Font scales 2.8 for the hour and minute, 0.85 for the day, date and AM/PM, fetched on every
    // frame.
    Painter mainPainter = Client.INSTANCE.getFontManager().getFont(2.8, true);
    Painter subPainter = Client.INSTANCE.getFontManager().getFont(0.85, true);

    // Ticks are drawn first, so the hand and text painted afterwards lie over them where they
    // overlap.
    drawTicks();

    // With getHeight 70 and getWidth 65 the centre is (posX + 35, posY + 32.5).
    float centerX = (float) (getPosX() + (getHeight() / 2.0));
    float centerY = (float) (getPosY() + (getWidth() / 2.0));
    // Hand angle in degrees is hour * 30 + minute / 2, converted to radians and shifted by -90
    // degrees so 0 points up; hour 3 and minute 30 give 105 - 90 = 15 degrees, an end point about
    // (25.1, 6.7) from the centre at length 26, and in 24-hour mode hour 15 gives 465 degrees, the
    // same direction.
    float handX = (float) (centerX + 26.0 * Math.cos(
        ((Integer.parseInt(getHourText()) * 30) +
            (Float.parseFloat(getMinuteText()) / 2.0f)) *
            3.141592653589793 / 180.0 - 1.5707963267948966));
    float handY = (float) (centerY + 26.0 * Math.sin(
        ((Integer.parseInt(getHourText()) * 30) +
            (Float.parseFloat(getMinuteText()) / 2.0f)) *
            3.141592653589793 / 180.0 - 1.5707963267948966));

    // The hand is a 1.8-wide line in the theme accent colour, drawn from the centre to the
    // computed end point.
    Draw.line(centerX, centerY, handX, handY, 1.8f, getThemeColor(Defaults.accent));

    // The hour is right-aligned so its right edge sits at posX + 28; the minute is right-aligned 5
    // units in from rightX and raised by its own height plus 8 above bottomY.
    mainPainter.drawString(getHourText(), getPosX() - mainPainter.getStringWidth(getHourText()) + 28.0, getPosY() + 5.0, getHighlightColor());
    mainPainter.drawString(getMinuteText(), rightX - mainPainter.getStringWidth(getMinuteText()) - 5.0, bottomY - mainPainter.getStringHeight(getMinuteText()) - 8.0, getHighlightColor());
    // Weekday and date share x = posX + 10, the weekday 8 units above the date; each
    // formatDateTime(false) call re-reads the clock.
    subPainter.drawString(getDayName(), getPosX() + 10.0, bottomY - subPainter.getStringHeight(getDayName()) - 16.0, getHighlightColor());
    subPainter.drawString(formatDateTime(false), getPosX() + 10.0, bottomY - subPainter.getStringHeight(formatDateTime(false)) - 8.0, getHighlightColor());

    // AM/PM appears only in 12-hour mode, right-aligned at the top.
    if (!settings.localLink.isEnabled()) {
      subPainter.drawString(getAmPm(), rightX - subPainter.getStringWidth(getAmPm()) - 5.0, getPosY() + 5.0, getHighlightColor());
    }
  }

  private void drawTicks() {
    // Up to 24 marks at 15-degree steps on radius 25, starting at the top through the same -90
    // degree shift as the hand.
    float centerX = (float) (getPosX() + (getHeight() / 2.0));
    float centerY = (float) (getPosY() + (getWidth() / 2.0));

    for (int i = 0; i < 24; i++) {
      // Skipping indices 8 to 10, 14 to 16 and 20 to 22 leaves 15 marks, with gaps at 120 to 150,
      // 210 to 240 and 300 to 330 degrees clockwise from the top.
      if (i == 8 || i == 9 || i == 10 ||
          i == 14 || i == 15 || i == 16 ||
          i == 20 || i == 21 || i == 22) continue;

      float tickX = (float) (centerX + 25.0 *
          Math.cos((i * 15 * 3.141592653589793 / 180.0) - 1.5707963267948966));
      float tickY = (float) (centerY + 25.0 *
          Math.sin((i * 15 * 3.141592653589793 / 180.0) - 1.5707963267948966));
      // Each mark is a 0.5 by 1.0 rectangle shifted 1 unit left of its circle point.
      Draw.rect(tickX - 1.0f, tickY, 0.5, 1.0, getHighlightColor());
    }
  }

  private void drawExtras() {
    // Font scales 3.0 for the hour and minute, 1.0 for AM/PM, weekday and date.
    Painter largePainter = Client.INSTANCE.getFontManager().getFont(3.0, true);
    Painter smallPainter = Client.INSTANCE.getFontManager().getFont(1.0, true);

    // The hour is right-aligned to end at posX + 30, leaving room for the separator at posX + 34
    // and the minute from posX + 39.
    largePainter.drawString(getHourText(),
        getPosX() - largePainter.getStringWidth(getHourText()) + 30.0,
        getPosY() + 2.0,
        getHighlightColor());

    Draw.rect(getPosX() + 34.0, getPosY() + 15.0, 2.0, 0.0, getHighlightColor());

    largePainter.drawString(getMinuteText(), getPosX() + 39.0, getPosY() + 2.0, getHighlightColor());

    // labelX moves past the minute text plus 2 only in 12-hour mode, where AM/PM is drawn at posY
    // + 18 next to the minute.
    double labelX = getPosX() + 39.0;
    if (!settings.localLink.isEnabled()) {
      labelX += largePainter.getStringWidth(getMinuteText()) + 2.0;
      smallPainter.drawString(getAmPm(), labelX, getPosY() + 18.0, getHighlightColor());
    }

    // With sharedLink on, weekday and compact date start at one x, found by subtracting the date
    // width and 6 from posX + getHeight(); the date is drawn at posY + 7 and the weekday at posY +
    // 15.
    if (settings.sharedLink.isEnabled()) {
      double rightEdge = getPosX() + getHeight()
          - smallPainter.getStringWidth(formatDateTime(true)) - 6.0;
      smallPainter.drawString(getDayName().toLowerCase(), rightEdge, getPosY() + 15.0, getHighlightColor());
      smallPainter.drawString(formatDateTime(true), rightEdge, getPosY() + 7.0, getHighlightColor());
    }
  }

  @Override
  public double getWidth() { return isConfigured() ? 32.0 : 65.0; }

  @Override
  public double getHeight() {
    if (isConfigured()) {
      double height = 70.0;
      if (settings.sharedLink.isEnabled()) height += 24.0;
      if (!settings.localLink.isEnabled()) height += 12.0;
      return height;
    }
    return 70.0;
  }

  @Override
  public String getLabel() { return decodeString0(6367, 314197867064904L); }

  /**
   * Each of the five slots holds a String until resolved, then a Class, Method or Field;
   * decodedEntries keeps the decoded text of a slot, and a null there means not yet decoded.
   */
  private static final Object[] entries = new Object[5];
  private static final String[] decodedEntries = new String[5];
  static { initTables(); }

  /**
   * Slot 1 is preset in both arrays, so decodeEntry returns at once for it and loadClass returns
   * int.class without calling Class.forName.
   */
  private static void initTables() {
    entries[0] = "";
    entries[1] = int.class;
    decodedEntries[1] = "java/lang/Integer";
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }

  // Decrypts an entry's text once, with keys taken from bits of the packed id, and returns its slot.
  private static int decodeEntry(long meta) {
    // The slot index is meta shifted right by 46; only 0 to 4 fit these arrays, and any other
    // index throws ArrayIndexOutOfBoundsException.
    int classSlot = (int)(meta >>> 46);
    String tableText = decodedEntries[classSlot];
    // Decoded text is reused, so each slot is decoded only once.
    if (tableText != null) return classSlot;

    Object tableState = entries[classSlot];
    // A slot already resolved to a Class, Method or Field has nothing left to decode.
    if (!(tableState instanceof String)) return classSlot;

    int selector = 0;
    // Bits 42 to 47 (0 to 63) map one-to-one through this fixed table to a selector from 0 to 63;
    // 63 falls to the default of 13.
    switch ((int)(meta >>> 42 & 0x3FL)) {
      case 0 -> selector = 6;
      case 1 -> selector = 14;
      case 2 -> selector = 46;
      case 3 -> selector = 42;
      case 4 -> selector = 17;
      case 5 -> selector = 22;
      case 6 -> selector = 52;
      case 7 -> selector = 59;
      case 8 -> selector = 18;
      case 9 -> selector = 11;
      case 10 -> selector = 27;
      case 11 -> selector = 56;
      case 12 -> selector = 50;
      case 13 -> selector = 0;
      case 14 -> selector = 12;
      case 15 -> selector = 28;
      case 16 -> selector = 38;
      case 17 -> selector = 3;
      case 18 -> selector = 39;
      case 19 -> selector = 47;
      case 20 -> selector = 37;
      case 21 -> selector = 48;
      case 22 -> selector = 58;
      case 23 -> selector = 24;
      case 24 -> selector = 30;
      case 25 -> selector = 20;
      case 26 -> selector = 44;
      case 27 -> selector = 55;
      case 28 -> selector = 25;
      case 29 -> selector = 40;
      case 30 -> selector = 35;
      case 31 -> selector = 32;
      case 32 -> selector = 10;
      case 33 -> selector = 5;
      case 34 -> selector = 41;
      case 35 -> selector = 8;
      case 36 -> selector = 33;
      case 37 -> selector = 62;
      case 38 -> selector = 63;
      case 39 -> selector = 60;
      case 40 -> selector = 57;
      case 41 -> selector = 19;
      case 42 -> selector = 26;
      case 43 -> selector = 4;
      case 44 -> selector = 1;
      case 45 -> selector = 16;
      case 46 -> selector = 15;
      case 47 -> selector = 43;
      case 48 -> selector = 49;
      case 49 -> selector = 9;
      case 50 -> selector = 23;
      case 51 -> selector = 36;
      case 52 -> selector = 34;
      case 53 -> selector = 2;
      case 54 -> selector = 61;
      case 55 -> selector = 29;
      case 56 -> selector = 51;
      case 57 -> selector = 7;
      case 58 -> selector = 31;
      case 59 -> selector = 54;
      case 60 -> selector = 53;
      case 61 -> selector = 45;
      case 62 -> selector = 21;
      default -> selector = 13;
    }
    // Six keys come from the six lowest 7-bit groups of meta, bits 35 to 41 first and bits 0 to 6
    // last, each reduced by the selector and wrapped into 0 to 127; a group of 3 with selector 6
    // gives 3 - 6 + 128 = 125.
    int[] keys = new int[6];
    for (int index = 0; index < keys.length; index++) {
      int key = (int)(meta >>> (7 * (5 - index)) & 0x7FL) - selector;
      if (key < 0) key += 128;
      keys[index] = key;
    }
    char[] chars = ((String)tableState).toCharArray();
    // Characters are XORed with the keys in turn, cycling every six characters; a key of 0 ends
    // the loop and leaves the rest of the text unchanged.
    for (int index = 0; index < chars.length; index++) {
      int key = keys[index % keys.length];
      if (key == 0) break;
      chars[index] ^= key;
    }
    // Only the text is stored; entries still holds the String, which tells loadClass, findMethod
    // and findField that the slot still needs resolving.
    decodedEntries[classSlot] = new String(chars);
    return classSlot;
  }

  // Loads and caches the class named by the entry.
  private static Class loadClass(long meta) {
    // A String state means the class is not loaded yet: Class.forName takes the decoded name, any
    // failure becomes a RuntimeException carrying only the exception text, and the loaded Class
    // replaces the state.
    int classSlot = decodeEntry(meta);
    Object typeState = entries[classSlot];
    if (typeState instanceof String) {
      Class loaded;
      try { loaded = Class.forName(decodedEntries[classSlot]); }
      catch (Exception e) { throw new RuntimeException(e.toString()); }
      entries[classSlot] = loaded;
      return loaded;
    }
    return (Class)typeState;
  }

  private static Method findDeclaredMethod(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
    // Matches only methods declared on this type, by equal name, identical return type, equal
    // parameter count and identical parameter types, with no subtype matching; returns the first
    // match in getDeclaredMethods order, or null.
    Method[] methods = type.getDeclaredMethods();
    for (int methodIndex = 0; methodIndex < methods.length; methodIndex++) {
      if (!methods[methodIndex].getName().equals(methodName) || methods[methodIndex].getReturnType() != returnType) continue;
      Class[] declaredParameterTypes = methods[methodIndex].getParameterTypes();
      if (declaredParameterTypes.length != parameterCount) continue;
      int parameterIndex = 0;
      while (parameterIndex < parameterCount) {
        if (declaredParameterTypes[parameterIndex] != parameterTypes[parameterIndex]) break;
        parameterIndex++;
      }
      if (parameterIndex == parameterCount) return methods[methodIndex];
    }
    return null;
  }

  private static Method findMethodInInterfaces(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
    // Depth-first: the type's own declared methods, then each superinterface in getInterfaces
    // order, recursing into their superinterfaces.
    Method method = findDeclaredMethod(type, methodName, returnType, parameterCount, parameterTypes);
    if (method != null) return method;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
        method = findMethodInInterfaces(interfaces[interfaceIndex], methodName, returnType, parameterCount, parameterTypes);
        if (method != null) return method;
      }
    }
    return null;
  }

  // Entry text: owner class id, method name, parameter type ids and return type id, each followed by '\b'.
  private static Method findMethod(long meta) {
    // The text before the first separator is a base-36 id resolved to the owner through loadClass,
    // so one entry can point at other slots.
    int classSlot = decodeEntry(meta);
    Object methodState = entries[classSlot];
    if (methodState instanceof String) {
      String methodText = decodedEntries[classSlot];
      int offset = methodText.indexOf('\b');
      Class owner = loadClass(Long.parseLong(methodText.substring(0, offset), 36));
      int start = offset + 1;
      offset = methodText.indexOf('\b', start);
      String methodName = methodText.substring(start, offset);
      int parameterCountEdge = offset;
      int parameterCount = -1;
      // Counts the ids after the name; for "A\bname\bB\bC\b" the loop finds two separators after
      // the one ending the name, so parameterCount is 2, one id (B) is a parameter and the last
      // (C) is the return type.
      do {
        parameterCount++;
        parameterCountEdge++;
      } while ((parameterCountEdge = methodText.indexOf('\b', parameterCountEdge)) > -1);
      int callParameterCount = parameterCount -1;
      Class[] parameterTypes = new Class[callParameterCount];
      Class returnType = null;
      start = offset + 1;
      // Every id is loaded; each overwrites returnType, so after the loop it holds the last id's
      // class, and all ids but the last also fill parameterTypes.
      for (int parameterIndex = 0; parameterIndex < parameterCount; parameterIndex++) {
        offset = methodText.indexOf('\b', start);
        returnType = loadClass(Long.parseLong(methodText.substring(start, offset), 36));
        if (parameterIndex < callParameterCount) parameterTypes[parameterIndex] = returnType;
        start = offset + 1;
      }
      Class type = owner;
      // First pass: declared methods of the owner and each superclass, stopping after
      // java.lang.Object.
      while (true) {
        Method method = findDeclaredMethod(type, methodName, returnType, callParameterCount, parameterTypes);
        if (method != null) {
          entries[classSlot] = method;
          return method;
        }
        if (!type.getName().equals("java.lang.Object")) {
          // getSuperclass returns null for interfaces and primitives; the pass then loads the
          // class for a fixed id and ends.
          if ((type = type.getSuperclass()) == null) {
            loadClass(220123520229432L);
            break;
          }
        } else {
          break;
        }
      }
      type = (Class)owner;
      // Second pass: for each class in the same chain it searches all superinterfaces recursively,
      // continuing from the class for the fixed id when a superclass is null, until
      // java.lang.Object is checked.
      while (true) {
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
          for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
            Method method = findMethodInInterfaces(interfaces[interfaceIndex], methodName, returnType, callParameterCount, parameterTypes);
            if (method != null) {
              entries[classSlot] = method;
              return method;
            }
          }
        }
        if (!type.getName().equals("java.lang.Object")) {
          if ((type = type.getSuperclass()) == null) {
            type = loadClass(220123520229432L);
          }
        } else {
          break;
        }
      }
      // Nothing is cached on failure, so the next call repeats the whole search before throwing
      // again.
      StringBuffer diagnostic = new StringBuffer();
      diagnostic.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int parameterIndex = 0; parameterIndex < callParameterCount;) {
        diagnostic.append(parameterTypes[parameterIndex].getName());
        if (++parameterIndex < callParameterCount) {
          diagnostic.append(", ");
        }
      }
      diagnostic.append(')');
      throw new RuntimeException(diagnostic.toString());
    }
    return (Method)methodState;
  }

  private static Field findDeclaredField(Class type, String fieldName, Class fieldType) {
    // Returns the first declared field of this type with an equal name and identical type, or
    // null; inherited fields are not checked here.
    Field[] fields = type.getDeclaredFields();
    for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
      if (!fields[fieldIndex].getName().equals(fieldName) || fields[fieldIndex].getType() != fieldType) continue;
      return fields[fieldIndex];
    }
    return null;
  }

  private static Field findFieldInInterfaces(Class type, String fieldName, Class fieldType) {
    // Checks the type's own fields, then each superinterface depth-first in getInterfaces order.
    Field field = findDeclaredField(type, fieldName, fieldType);
    if (field != null) return field;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
        field = findFieldInInterfaces(interfaces[interfaceIndex], fieldName, fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }

  // Entry text: owner class id, field name and field type id, separated by '\b'.
  private static Field findField(long meta) {
    // Field text has no trailing separator: for "A\bcount\bB" the owner is A, the name count, and
    // everything after the second separator, B, is the type id.
    int classSlot = decodeEntry(meta);
    Object fieldState = entries[classSlot];
    if (fieldState instanceof String) {
      String fieldText = decodedEntries[classSlot];
      int offset = fieldText.indexOf('\b');
      Class owner = loadClass(Long.parseLong(fieldText.substring(0, offset), 36));
      int start = offset + 1;
      offset = fieldText.indexOf('\b', start);
      String fieldName = fieldText.substring(start, offset);
      start = offset + 1;
      Class fieldType = loadClass(Long.parseLong(fieldText.substring(start), 36));
      // Per level of the class chain: declared fields first, then fields reachable through
      // interfaces, then the superclass, ending after java.lang.Object.
      Class type = owner;
      while (true) {
        Field field = findDeclaredField(type, fieldName, fieldType);
        if (field != null) {
          entries[classSlot] = field;
          return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
          for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
            field = findFieldInInterfaces(interfaces[interfaceIndex], fieldName, fieldType);
            if (field != null) {
              entries[classSlot] = field;
              return field;
            }
          }
        }
        if (type.getName().equals("java.lang.Object")) {
          break;
        }
        if ((type = type.getSuperclass()) == null) {
          type = loadClass(220123520229432L);
        }
      }
      // As in findMethod, a failure caches nothing, so each later call searches again.
      StringBuffer diagnostic = new StringBuffer();
      diagnostic.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(diagnostic.toString());
    }
    return (Field)fieldState;
  }

  // The first character of the site descriptor selects field access or the kind of method call.
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String siteType, MethodType signature, long meta) {
    // Field modes are 219 getter, 236 setter, 210 static getter and 225 static setter; for
    // methods, 248 is virtual, 186 is static and any other value uses findSpecial with the
    // declaring class as special caller, all through the caller's lookup and its access rights.
    Field field = null;
    char linkMode = siteType.charAt(0);
    Method method = null;
    MethodHandle target = null;
    try {
      if (linkMode == 219 || linkMode == 236 || linkMode == 210 || linkMode == 225) {
        field = findField(meta);
        Class ownerType = field.getDeclaringClass();
        String memberName = field.getName();
        Class valueType = field.getType();
        if (linkMode == 219) {
          target = caller.findGetter(ownerType, memberName, valueType);
        } else if (linkMode == 236) {
          target = caller.findSetter(ownerType, memberName, valueType);
        } else if (linkMode == 210) {
          target = caller.findStaticGetter(ownerType, memberName, valueType);
        } else {
          target = caller.findStaticSetter(ownerType, memberName, valueType);
        }
      } else {
        method = findMethod(meta);
        Class targetType = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (linkMode == 248) {
          target = caller.findVirtual(targetType, methodName, methodType);
        } else if (linkMode == 186) {
          target = caller.findStatic(targetType, methodName, methodType);
        } else {
          target = caller.findSpecial(targetType, methodName, methodType, targetType);
        }
      }
      // Adds an ignored long parameter at the last position of the site type, so the handle takes
      // the trailing entry id; a virtual method (String)int on Owner becomes (Owner, String,
      // long)int.
      target = MethodHandles.dropArguments(target, signature.parameterCount() -1, new Class[] { Long.TYPE });
      return target;
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }

  // Relinks the site to the resolved member, then runs this first call; the last argument is the entry id.
  private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String siteType, MethodType signature, Object[] arguments) {
    try {
      // The entry id must be the last argument as a Long; it is unboxed and used as the packed id.
      MethodHandle target = resolveHandle(caller, site, siteType, signature, ((Long)arguments[arguments.length - 1]).longValue());
      // Later calls run the resolved handle directly; only this first call goes through the
      // dispatcher.
      site.setTarget(MethodHandles.explicitCastArguments(target, signature));
      // The first call still passes every argument, including the entry id, which the dropped
      // parameter absorbs.
      return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable e) {
      // Passes any Throwable on unchanged, so the caller sees the target's own exception.
      throw rethrow(e);
    }
  }

  // Creates a call site whose first call resolves and relinks its target.
  private static CallSite resolveCallSite(MethodHandles.Lookup caller, String siteType, MethodType signature) {
    // Starts with a dispatcher: invokeHandle collects all site arguments into an Object[], caller,
    // site, descriptor and type are bound in front, and the cast fits it to the site's exact type.
    MutableCallSite site = new MutableCallSite(signature);
    try {
      MethodHandle dispatcher = invokeHandle().asCollector(Object[].class, signature.parameterCount());
      MethodHandle boundDispatcher = MethodHandles.insertArguments(dispatcher, 0, caller, site, siteType, signature);
      MethodHandle target = MethodHandles.explicitCastArguments(boundDispatcher, signature);
      site.setTarget(target);
      return site;
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      // A failure is wrapped with the descriptor and type in the message and the original as its
      // cause.
      message.append("").append(" : ").append(siteType).append(" : ").append(signature.toString());
      throw new RuntimeException(message.toString(), e);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    // T is inferred as an unchecked type at the call site, so checked exceptions pass without a
    // throws clause; the RuntimeException return type lets callers write throw rethrow(e), though
    // the method never returns normally.
    throw (T)throwable;
  }

  /**
   * Twelve one-shot cells, each holding either a linked value or the LinkageError that linking
   * raised, so a result or failure is computed once and replayed.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage store(int cell, Object value, LinkageError error) {
      // compareAndSet installs only into an empty cell, so if two threads race both end up
      // returning the first stored linkage.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is thrown again on every use, so a cell that failed to link fails the
      // same way each time.
      if (error != null) throw error;
      return value;
    }

    static Object link(MethodHandle bootstrap, Object... arguments) {
      try {
        // Calls the bootstrap with (lookup, name, type); the result must be a CallSite whose
        // target type equals arguments[2], Errors pass through and other throwables become
        // BootstrapMethodError.
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constantLink(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap with at least two parameters and a Lookup first; its result goes
        // through an identity handle of the class in arguments[2], which casts it, and a mismatch
        // ends as BootstrapMethodError.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle produce = bootstrap;
        Object result = produce.invokeWithArguments(arguments);
        Object value = MethodHandles.identity((Class)arguments[2]).invoke(result);
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      // A LinkageError cause is returned as it is; otherwise the error type follows the exception
      // type, starting from IncompatibleClassChangeError and replaced for access, missing-method
      // and missing-field cases, with the original cause, or the exception itself, attached.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Same unchecked rethrow as rethrow, used by the decodeString helpers.
      throw (T)throwable;
    }
  }

  private static String decodeString0(int t, long k) {
    // Cell 0 is linked on the first call; a LinkageError raised there, including one replayed by
    // bootstrapHandle, is cached in the cell, and each later call invokes the site target with
    // invokeExact, whose (int, long)String type link has already checked.
    CallSiteLinkage success = CallSiteLinkage.cells.get(0);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(0, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodType callSiteType() {
    // The standard bootstrap shape (Lookup, String, MethodType)CallSite used to find the bootstrap
    // handle.
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringSiteType() {
    // Type of every decodeString site: (int, long) returning String, which must match invokeExact
    // exactly.
    Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static bootstrap method found in ClockFace, or the LinkageError produced
    // from the lookup failure, so every decodeString helper shares one lookup.
    CallSiteLinkage success = CallSiteLinkage.cells.get(1);
    if (success == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup().findStatic(ClockFace.class, "", callSiteType());
        success = CallSiteLinkage.store(1, bootstrap, null);
      } catch (ReflectiveOperationException error) {
      success = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(1, null, error);
      }
    }
    return (MethodHandle)success.get();
  }

  private static String decodeString1(int t, long k) {
    // Same linking pattern as decodeString0, using cell 2.
    CallSiteLinkage success = CallSiteLinkage.cells.get(2);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(2, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString2(int t, long k) {
    // Same pattern, cell 3.
    CallSiteLinkage success = CallSiteLinkage.cells.get(3);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(3, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString3(int t, long k) {
    // Same pattern, cell 4.
    CallSiteLinkage success = CallSiteLinkage.cells.get(4);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(4, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString4(int t, long k) {
    // Same pattern, cell 5.
    CallSiteLinkage success = CallSiteLinkage.cells.get(5);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(5, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString5(int t, long k) {
    // Same pattern, cell 6.
    CallSiteLinkage success = CallSiteLinkage.cells.get(6);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(6, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodType invokeSiteType() {
    // Parameters match invokeLinked: lookup, call site, descriptor, site type and the collected
    // argument array.
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle invokeHandle() {
    // Cell 7 caches the handle that resolveCallSite wraps as its first-call dispatcher, or the
    // LinkageError from finding it.
    CallSiteLinkage success = CallSiteLinkage.cells.get(7);
    if (success == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup().findStatic(ClockFace.class, "", invokeSiteType());
        success = CallSiteLinkage.store(7, bootstrap, null);
      } catch (ReflectiveOperationException error) {
      success = CallSiteLinkage.store(7, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(7, null, error);
      }
    }
    return (MethodHandle)success.get();
  }

  private static String decodeString6(int t, long k) {
    // Same linking pattern as decodeString0, using cell 8.
    CallSiteLinkage success = CallSiteLinkage.cells.get(8);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(8, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString7(int t, long k) {
    // Same pattern, cell 9.
    CallSiteLinkage success = CallSiteLinkage.cells.get(9);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(9, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString8(int t, long k) {
    // Same pattern, cell 10.
    CallSiteLinkage success = CallSiteLinkage.cells.get(10);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(10, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeString9(int t, long k) {
    // Same pattern, cell 11, the last of the twelve cells.
    CallSiteLinkage success = CallSiteLinkage.cells.get(11);
    if (success == null) {
      try {
        success = CallSiteLinkage.store(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
      success = CallSiteLinkage.store(11, null, error);
      }
    }
    try {
      return (String)((CallSite)success.get()).getTarget().invokeExact(t, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }
}
