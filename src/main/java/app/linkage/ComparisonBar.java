/*
 * Draws a widget that shows the signed difference between a left and a right count in a framed
 * box, with the widget label beside it, both counts right-aligned, and a bar below that grows from
 * the centre toward the larger side. render and refresh both call paint. paint reads the counts
 * set through the two setters and gets its fixed texts from eleven stringSite methods. Each
 * stringSite links one call site through the CallSiteLinker cells and bootstrap, and bootstrap
 * routes the site's first call into a handle of linkAndInvoke's shape. Resolution decodes slots of
 * the shared resolvedCache and decodedStrings tables, chosen by the top bits of a long key. Each
 * slot is then replaced by its Class, Field or Method, so later lookups skip decoding and
 * reflection.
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
A widget comparing two counts, showing their signed difference and a balance bar.
*/
public class ComparisonBar extends BaseWidget {

  /**
   * Count shown on the left. paint subtracts rightCount from it for the signed difference and adds
   * the two for the bar's ratio.
   */
  private int leftCount;

  /**
   * Count shown at the far right and subtracted in the difference. When it sums with leftCount to
   * zero, paint draws only the centre text instead of a bar.
   */
  private int rightCount;

  /** {@inheritDoc} */
  @Override
  public void render() {
    // Drawing is shared with refresh, so both paths produce the same output from the current
    // counts.
    this.paint();
  }

  /**
   * A slot holds a String while unresolved and is then replaced by the resolved Class, Field or
   * Method, which is how decryptString and the resolvers tell a first lookup from a repeat.
   */
  private static final Object[] resolvedCache = new Object[5];

  /**
   * Parallel to resolvedCache. Slot i holds the decoded text for resolvedCache[i], and once it is
   * non-null, later decryptString calls return at once.
   */
  private static final String[] decodedStrings = new String[5];

  static {
    // The tables must be filled before any resolver runs, because every resolver reads
    // resolvedCache by index.
    initTables();
  }

  // Decodes the table entry whose index is carried in the top bits of the key and caches the result.
  private static int decryptString(long encoded) {
    // The bits from 46 up pick the slot, so a key must carry a value from 0 to 4 there to address
    // one of the five slots.
    int index = (int)(encoded >>> 46L);
    // The slot is already decoded, so the cached text is reused and not decoded again.
    if (decodedStrings[index] != null) {
      return index;
    }
    else {
      Object entry = resolvedCache[index];
      // A non-String entry is already resolved, so there is nothing to decode and only the index
      // is returned.
      if (entry instanceof String) {
        int base = 0;
        // Bits 42 to 47 pick one of 64 offsets; the value 63 takes the default branch.
        switch ((int)(encoded >>> 42L & 63L)) {
          case 0:
            base = 61;
            break;
          case 1:
            base = 41;
            break;
          case 2:
            base = 54;
            break;
          case 3:
            base = 9;
            break;
          case 4:
            base = 53;
            break;
          case 5:
            base = 59;
            break;
          case 6:
            base = 57;
            break;
          case 7:
            base = 32;
            break;
          case 8:
            base = 33;
            break;
          case 9:
            base = 25;
            break;
          case 10:
            base = 31;
            break;
          case 11:
            base = 14;
            break;
          case 12:
            base = 62;
            break;
          case 13:
            base = 8;
            break;
          case 14:
            base = 44;
            break;
          case 15:
            base = 1;
            break;
          case 16:
            base = 37;
            break;
          case 17:
            base = 23;
            break;
          case 18:
            base = 10;
            break;
          case 19:
            base = 3;
            break;
          case 20:
            base = 34;
            break;
          case 21:
            base = 21;
            break;
          case 22:
            base = 6;
            break;
          case 23:
            base = 38;
            break;
          case 24:
            base = 60;
            break;
          case 25:
            base = 15;
            break;
          case 26:
            base = 52;
            break;
          case 27:
            base = 24;
            break;
          case 28:
            base = 16;
            break;
          case 29:
            base = 19;
            break;
          case 30:
            base = 30;
            break;
          case 31:
            base = 43;
            break;
          case 32:
            base = 39;
            break;
          case 33:
            base = 5;
            break;
          case 34:
            base = 18;
            break;
          case 35:
            base = 29;
            break;
          case 36:
            base = 51;
            break;
          case 37:
            base = 58;
            break;
          case 38:
            base = 27;
            break;
          case 39:
            base = 56;
            break;
          case 40:
            base = 55;
            break;
          case 41:
            base = 0;
            break;
          case 42:
            base = 36;
            break;
          case 43:
            base = 20;
            break;
          case 44:
            base = 12;
            break;
          case 45:
            base = 2;
            break;
          case 46:
            base = 47;
            break;
          case 47:
            base = 13;
            break;
          case 48:
            base = 28;
            break;
          case 49:
            base = 49;
            break;
          case 50:
            base = 35;
            break;
          case 51:
            base = 40;
            break;
          case 52:
            base = 46;
            break;
          case 53:
            base = 45;
            break;
          case 54:
            base = 26;
            break;
          case 55:
            base = 42;
            break;
          case 56:
            base = 48;
            break;
          case 57:
            base = 11;
            break;
          case 58:
            base = 7;
            break;
          case 59:
            base = 22;
            break;
          case 60:
            base = 63;
            break;
          case 61:
            base = 50;
            break;
          case 62:
            base = 4;
            break;
          default:
            base = 17;
            break;
        }
        // Six 7-bit groups are taken from the low 42 bits, highest group first, and each is
        // lowered by the offset modulo 128 to form the key. For example, a group of 5 with an
        // offset of 9 gives 5 - 9 + 128 = 124.
        int[] s = new int[6];
        for (int pos = 0; pos < 6; pos = pos + 1) {
          int shift = (int)(encoded >>> 7 * (5 - pos) & 127L);
          int t = shift - base;
          if (t < 0) {
            t = t + 128;
          }
          s[pos] = t;
        }
        char[] temp = (((String)entry)).toCharArray();
        // Characters are XORed with the key in a repeating cycle of six. A key value of 0 stops
        // the loop and leaves the remaining characters as stored.
        for (int i = 0; i < temp.length; i = i + 1) {
          int key = s[i % s.length];
          if (key == 0) {
            break;
          }
          temp[i] = (char)(temp[i] ^ key);
        }
        (decodedStrings[index]) = new String(temp);
        return index;
      }
      else {
        return index;
      }
    }
  }

  /**
   * On first use, loads the class named by the decoded text with Class.forName and stores the
   * Class back in the slot, so each slot is decoded and loaded only once.
   */
  private static Class resolveClass(long encoded) {
    Class clazz = null;
    int index = decryptString(encoded);
    Object entry = resolvedCache[index];
    try {
      if (entry instanceof String) {
        clazz = Class.forName(decodedStrings[index]);
        (resolvedCache[index]) = clazz;
        return clazz;
      }
    }
    catch (Exception ex) {
      // A load failure becomes an unchecked RuntimeException that carries only the original
      // exception's text.
      throw new RuntimeException(ex.toString());
    }
    // On repeat lookups the cached entry is cast to Class, so the slot must have been resolved as
    // a class.
    clazz = (Class)entry;
    return clazz;
  }

  /** {@inheritDoc} */
  @Override
  public double getPreferredWidth() {
    // Fixed size hint; paint lays out against getWidth, not this value.
    return 20.0;
  }

  /**
   * Requires the exact name, the identical return type and an identical parameter list of length
   * paramLen. Only methods declared by owner itself are checked; the first match in
   * getDeclaredMethods order wins, and null means none matched.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramLen, Class[] params) {
    Method[] methods = owner.getDeclaredMethods();
    for (Method method : methods) {
      if (method.getName().equals(name)) {
        if (method.getReturnType() == returnType) {
          Class[] mp = method.getParameterTypes();
          boolean matched = false;
          if (mp.length == paramLen) {
            matched = true;
            for (int p = 0; p < paramLen; p = p + 1) {
              if (mp[p] != params[p]) {
                matched = false;
                break;
              }
            }
          }
          if (matched) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /**
   * The decoded text must have three parts separated by character code 8: a base-36 key for the
   * owner class, the field name, and a base-36 key for the field type. Both keys are resolved
   * through resolveClass.
   */
  private static Field resolveField(long encoded) {
    Field field = null;
    int index = decryptString(encoded);
    Object entry = resolvedCache[index];
    if (entry instanceof String) {
      String temp = decodedStrings[index];
      int delim = temp.indexOf(8);
      Class owner = resolveClass(Long.parseLong(temp.substring(0, delim), 36));
      delim = delim + 1;
      int delim2 = temp.indexOf(8, delim);
      String name = temp.substring(delim, delim2);
      delim = delim2 + 1;
      Class type = resolveClass(Long.parseLong(temp.substring(delim), 36));
      Class cursor = owner;
      // Walks from owner up the superclass chain. At each level it checks the declared fields
      // first, then the interfaces depth-first, and it throws once java.lang.Object has been
      // checked without a match.
      while (true) {
        field = findDeclaredField(cursor, name, type);
        if (field != null) {
          break;
        }
        Class[] interfaces = cursor.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i = i + 1) {
            field = findField(interfaces[i], name, type);
            if (field != null) {
              (resolvedCache[index]) = field;
              return field;
            }
          }
        }
        if (cursor.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(buffer.toString());
        }
        else {
          cursor = cursor.getSuperclass();
          // A null superclass, as for an interface owner, does not end the walk; it continues from
          // the class stored under a fixed key.
          if (cursor == null) {
            cursor = resolveClass(280764248017333L);
          }
        }
      }
      (resolvedCache[index]) = field;
    }
    else {
      // The slot is already resolved, so the cached Field is reused without reflection.
      field = (Field)entry;
    }
    return field;
  }

  /**
   * Searches depth-first: the type's own declared fields, then each superinterface in
   * getInterfaces order. Returns null when no field matches by name and identical type.
   */
  private static Field findField(Class owner, String name, Class type) {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i = i + 1) {
        field = findField(interfaces[i], name, type);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public double getPreferredHeight() {
    // Fixed size hint. paint places the bar row 22.5 pixels below the top, which falls within this
    // height.
    return 30.0;
  }

  // Resolves the real target on first call, relinks the call site to it and invokes it.
  private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, Object[] args) {
    try {
      // The call site passes the resolution key as its last argument, boxed to a Long when the
      // arguments are collected into the Object array.
      MethodHandle target = resolveHandle(lookup, cs, name, type, (((Long)(args[args.length - 1]))).longValue());
      // Relinking first makes later calls through this site go straight to the resolved handle;
      // the cast adapts that handle to the site's exact type.
      cs.setTarget(MethodHandles.explicitCastArguments(target, type));
      // This first call must still be made here, spreading the collected arguments back out into
      // the resolved handle.
      return target.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable ex) {
      // Whatever the target threw is rethrown unchanged, whether checked or not.
      throw rethrow(ex);
    }
  }

  /**
   * Method counterpart of findField: declared methods first, then superinterfaces depth-first, and
   * null when nothing matches.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int paramLen, Class[] params) {
    Method method = findDeclaredMethod(owner, name, returnType, paramLen, params);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i = i + 1) {
        method = findMethod(interfaces[i], name, returnType, paramLen, params);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  private static Method resolveMethod(long encoded) {
    Method method = null;
    int index = decryptString(encoded);
    Object entry = resolvedCache[index];
    if (entry instanceof String) {
      String temp = decodedStrings[index];
      // The decoded text is the owner key and the name, followed by type keys, each separated by
      // character code 8.
      int delim = temp.indexOf(8);
      Class owner = resolveClass(Long.parseLong(temp.substring(0, delim), 36));
      delim = delim + 1;
      int delim2 = temp.indexOf(8, delim);
      String name = temp.substring(delim, delim2);
      // Counts the type keys after the name, so every key, the last one included, must be followed
      // by a separator. For owner, name, A and R each followed by one, the loop runs three times
      // and stops with paramLen 2.
      int paramLen = -1;
      int index2 = delim2;
      do {
        paramLen = paramLen + 1;
        index2 = index2 + 1;
        index2 = temp.indexOf(8, index2);
      }
      while (index2 > -1);
      // All keys except the last are parameters, so in the A, R example there is one parameter, A,
      // and the return type is R.
      Class[] params = new Class[paramLen - 1];
      // The last type in the descriptor is the return type.
      Class returnType = null;
      delim = delim2 + 1;
      // Keys are resolved in order. returnType ends up holding the last key, and the earlier keys
      // fill params.
      for (int p = 0; p < paramLen; p = p + 1) {
        delim2 = temp.indexOf(8, delim);
        returnType = resolveClass(Long.parseLong(temp.substring(delim, delim2), 36));
        if (p < params.length) {
          params[p] = returnType;
        }
        delim = delim2 + 1;
      }
      Class cursor = owner;
      boolean res;
      // First pass: only declared methods, from owner up through its superclasses. It ends after
      // checking java.lang.Object, or at a null superclass; in that case the fixed-key class is
      // resolved but not searched.
      do {
        res = false;
        method = findDeclaredMethod(cursor, name, returnType, paramLen - 1, params);
        if (method != null) {
          (resolvedCache[index]) = method;
          return method;
        }
        else {
          if (!cursor.getName().equals("java.lang.Object")) {
            cursor = cursor.getSuperclass();
            if (cursor == null) {
              cursor = resolveClass(280764248017333L);
              break;
            }
            res = true;
          }
        }
      }
      while (res);
      // Second pass: the interfaces of each class on the chain, searched depth-first by
      // findMethod. A null superclass is again replaced by the fixed-key class, and the pass stops
      // after java.lang.Object.
      cursor = owner;
      do {
        res = false;
        Class[] interfaces = cursor.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i = i + 1) {
            method = findMethod(interfaces[i], name, returnType, paramLen - 1, params);
            if (method != null) {
              (resolvedCache[index]) = method;
              return method;
            }
          }
        }
        if (!cursor.getName().equals("java.lang.Object")) {
          cursor = cursor.getSuperclass();
          if (cursor == null) {
            cursor = resolveClass(280764248017333L);
          }
          res = true;
        }
      }
      while (res);
      // Neither pass matched. The message lists the owner, return type, name and comma-separated
      // parameter types.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
      buffer.append(returnType.getName()).append(' ').append(name).append('(');
      for (int p = 0; p < (paramLen - 1); p = p + 1) {
        buffer.append(params[p].getName());
        if ((p + 1) < (paramLen - 1)) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    else {
      // The slot is already resolved, so the cached Method is returned without reflection.
      method = (Method)entry;
      return method;
    }
  }

  /**
  Sets the right count to the given value.
  */
  public void setRightCount(int count) {
    (rightCount) = count;
  }

  /** {@inheritDoc} */
  @Override
  public void onAttach() {
  }

  /**
   * Slot 1 is preset to int.class with its decoded name already filled in, so decryptString
   * returns at once and resolveClass skips Class.forName. Slots 0, 2, 3 and 4 hold String entries
   * and are decoded on first use.
   */
  private static void initTables() {
    Object[] cache = resolvedCache;
    (cache[0]) = "";
    (cache[1]) = int.class;
    (decodedStrings[1]) = "java/lang/Integer";
    (cache[2]) = "";
    (cache[3]) = "";
    (cache[4]) = "";
  }

  private void paint() {
    Painter painter = this.getPainter(0.85);
    // The signed difference drives both the prefix and the colour. For counts 3 and 7 it is -4,
    // displayed as the stringSite1 prefix followed by 4.
    int total = leftCount - rightCount;
    int absTotal = Math.abs(total);
    boolean isLess = total < 0;
    boolean isMore = total > 0;
    StringBuilder builder = new StringBuilder();
    String sign = "";
    if (isMore) {
      sign = stringSite0(2113, 312044580068721L);
    }
    else {
      if (isLess) {
        sign = stringSite1(2114, 312044580068721L);
      }
    }
    String display = builder.append(sign).append(absTotal).toString();
    // The box width is the text width plus 5, never below 10, so even a narrow number gets a
    // visible frame.
    double total2 = painter.getStringWidth(display) + 5.0;
    if (total2 < 10.0) {
      total2 = 10.0;
    }
    // The double minus leaves getX and getY unchanged. The frame sits 5 pixels in from the
    // widget's top-left corner and is 10 pixels tall.
    Draw.drawRect(- -this.getX() + 5.0, - -this.getY() + 5.0, total2, 10.0, chartColors.frame);
    double offset = - -this.getY() + 5.0 + 2.0;
    double xOffset = - -this.getX() + 5.0 + total2 / 2.0;
    Color current;
    // The colour follows the sign: positive when left leads, negative when right leads, plain text
    // for a tie.
    if (isMore) {
      current = chartColors.positive;
    }
    else {
      if (isLess) {
        current = chartColors.negative;
      }
      else {
        current = chartColors.text;
      }
    }
    painter.drawColoredText(display, xOffset, offset, current);
    // The label is placed at the left edge plus 10 plus the box width, which is 5 pixels past the
    // box's right end.
    painter.drawCenteredColoredText(this.getLabel(), - -this.getX() + 10.0 + total2, offset, chartColors.text);
    // Counts of 9 or less, including zero and negatives, get a prefix from a call site; larger
    // counts are shown as they are.
    String lCount = this.leftCount > 9 ? "" + leftCount : stringSite2(2115, 312044580068721L) + leftCount;
    String rCount = this.rightCount > 9 ? "" + rightCount : stringSite3(2116, 312044580068721L) + rightCount;
    double widthL = painter.getStringWidth(lCount);
    double widthR = painter.getStringWidth(rCount);
    double widthV = painter.getStringWidth(stringSite4(2117, 312044580068721L));
    // Laid out from the right edge leftward: the right count ends 5 pixels inside the edge, the
    // middle text sits 5 pixels before it, and the left count ends 5 pixels before that.
    double rightX = - -this.getX() + this.getWidth() - 5.0 - widthR;
    painter.drawCenteredColoredText(rCount, rightX, offset, chartColors.muted);
    painter.drawCenteredColoredText(stringSite5(2118, 312044580068721L), rightX - 5.0 - widthV, offset, chartColors.muted);
    painter.drawCenteredColoredText(lCount, rightX - 10.0 - widthV - widthL, offset, chartColors.text);
    offset = - -this.getY() + 22.5;
    double gap = 6.0;
    // Track line across the full width minus 5-pixel margins, one pixel tall, centred on the bar
    // row.
    Draw.drawRectFloat(- -this.getX() + 5.0, offset - 0.5, this.getWidth() - 10.0, 1.0, chartColors.frame);
    int total3 = leftCount + rightCount;
    // A zero sum, whether both counts are zero or they cancel out, skips the bar so nothing is
    // divided by zero, and only the centre text is drawn.
    if (total3 == 0) {
      Draw.drawText(stringSite6(2119, 312044580068721L), - -this.getX() + this.getWidth() / 2.0, offset, 20.0, 20.0, Color.WHITE);
    }
    else {
      // The share of the sum taken by the difference scales half of the track. For width 200 at x
      // 0 with counts 3 and 1: points is 0.5, pix is 100 - 5 - 6 = 89, and start is 5 + 89 - 44.5
      // = 49.5, so the bar runs from 49.5 to the centre at 100.
      double points = ((double)absTotal) / ((double)total3);
      double pix = this.getWidth() / 2.0 - 5.0 - gap;
      double start = 0.0;
      // A tie with non-zero counts takes this branch with points 0, so start is x + 94 and a
      // 6-pixel positive segment still shows just left of centre.
      if (this.leftCount >= rightCount) {
        start = - -this.getX() + 5.0 + pix - pix * points;
      }
      else {
        // Mirror case: counts 1 and 3 at the same width give start 5 + 89 + 12 + 44.5 = 150.5, and
        // a negative bar from the centre at 100 to 150.5.
        start = - -this.getX() + 5.0 + pix + gap * 2.0 + pix * points;
      }
      if (this.leftCount >= rightCount) {
        Draw.drawRectFloat(start, offset - 0.5, - -this.getX() + this.getWidth() / 2.0 - start, 1.0, chartColors.positive);
      }
      else {
        Draw.drawRectFloat(- -this.getX() + this.getWidth() / 2.0, offset - 0.5, start - - -this.getX() - this.getWidth() / 2.0, 1.0, chartColors.negative);
      }
      // The texts drawn at the centre and at the bar's far end depend on which side leads; ties
      // use the left-lead texts.
      String leading = leftCount >= rightCount ? stringSite7(2120, 312044580068721L) : stringSite8(2121, 312044580068721L);
      Draw.drawText(leading, - -this.getX() + this.getWidth() / 2.0, offset, 20.0, 20.0, Color.WHITE);
      String trailing = leftCount >= rightCount ? stringSite9(2122, 312044580068721L) : stringSite10(2123, 312044580068721L);
      Draw.drawText(trailing, start, offset, 20.0, 20.0, Color.WHITE);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void handleEvent(Event2 event) {
  }

  /**
   * Each new site's target collects all call arguments into an Object array and prepends lookup,
   * site, name and type, so the first call reaches the handle of invokeType's shape. That handle
   * is what relinks the site.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite cs = new MutableCallSite(type);
    try {
      cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, cs, name, type), type));
    }
    catch (Exception ex) {
      // The wrapper keeps the cause and adds the site's name and type to the message.
      throw new RuntimeException("".concat(" : ").concat(name).concat(" : ").concat(type.toString()), ex);
    }
    return cs;
  }

  // The first character of the name selects the kind of field access or method invocation.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long encrypted) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    MethodHandle handle = null;
    try {
      if ((kind == 'j') || ((kind == '\u00df') || ((kind == '\u00e1') || (kind == '\u00f1')))) {
        field = resolveField(encrypted);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'j') {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        }
        else {
          if (kind == '\u00df') {
            handle = lookup.findSetter(owner, fieldName, fieldType);
          }
          else {
            if (kind == '\u00e1') {
              handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            }
            else {
              handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
          }
        }
      }
      else {
        method = resolveMethod(encrypted);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00ec') {
          handle = lookup.findVirtual(owner, methodName, methodType);
        }
        else {
          if (kind == 'E') {
            handle = lookup.findStatic(owner, methodName, methodType);
          }
          else {
            handle = lookup.findSpecial(owner, methodName, methodType, owner);
          }
        }
      }
      // The site carries the key as a trailing long. Adding an ignored long parameter at that
      // position gives the handle the same shape as the site.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch (Exception ex) {
      StringBuilder builder = new StringBuilder();
      // Names the member that failed, or shows " null " when resolution threw before any member
      // was found.
      builder.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /** {@inheritDoc} */
  @Override
  public void refresh() {
    // Repaints from the current counts; no drawing state is kept between paints.
    paint();
  }

  /**
   * Checks only fields declared by owner, and the type must be the identical Class, so a subtype
   * or a boxed type does not match.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    for (Field field : owner.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void onDetach() {
  }

  /**
  Sets the left count to the given value.
  */
  public void setLeftCount(int count) {
    (leftCount) = count;
  }

  /**
  Creates a new ComparisonBar.
  */
  public ComparisonBar(String label) {
    // The label goes to BaseWidget; paint draws it beside the difference box through getLabel.
    super(label);
  }

  /**
   * Throws any Throwable without checking, because the cast to T is erased. The RuntimeException
   * return type lets callers write throw rethrow(ex), so the compiler sees that path end.
   */
  private static
   <T extends Throwable>
  RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  private static String stringSite0(final int arg, final long enc) {
    // Cell 0 holds this site's linker. The first caller creates the call site through
    // bootstrapHandle, and a LinkageError from that is stored, so every later call throws the same
    // error instead of retrying.
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\0'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\0', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\0', null, error);
      }
    }
    try {
      // invokeExact needs the exact static type (int, long) to String, which the cast and the
      // parameter types provide; any throwable passes through unwrapped.
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches a handle to a static method of this class with bootstrapType's shape. A
    // reflective failure is turned into the matching LinkageError by failureOf and kept.
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\1'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\1', MethodHandles.lookup().findStatic(ComparisonBar.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error) {
        linker = CallSiteLinker.keep('\1', null, CallSiteLinker.failureOf(error));
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\1', null, error);
      }
    }
    return (MethodHandle)linker.get();
  }

  private static MethodType bootstrapType() {
    // The same (Lookup, String, MethodType) to CallSite shape as bootstrap.
    final Class<?>[] arguments = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType stringSiteType() {
    // The shape shared by all eleven stringSite sites; createSite rejects a site whose target type
    // differs from it.
    final Class<?>[] arguments = new Class[] {int.class, long.class};
    return MethodType.methodType(String.class, arguments);
  }

  private static String stringSite1(final int arg, final long enc) {
    // Same as stringSite0 but with its own cell, 2, so each site links and fails independently of
    // the others.
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\2'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\2', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\2', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite2(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\3'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\3', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\3', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite3(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\4'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\4', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\4', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite4(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\5'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\5', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\5', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite5(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\6'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\6', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\6', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite6(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\7'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\7', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\7', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite7(final int arg, final long enc) {
    // The octal escape '\10' is cell 8; '\11' through '\14' below are cells 9 to 12.
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\10'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\10', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\10', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite8(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\11'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\11', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\11', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite9(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\12'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\12', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\12', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static String stringSite10(final int arg, final long enc) {
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\13'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\13', CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\13', null, error);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(arg, enc);
    }
    catch (Throwable ex) {
      throw CallSiteLinker.passThrough(ex);
    }
  }

  private static MethodHandle invokeHandle() {
    // Cell 12, the last of the 13, caches the handle that bootstrap wraps as each site's first
    // target.
    CallSiteLinker linker = (CallSiteLinker)(CallSiteLinker.cells.get('\14'));
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep('\14', MethodHandles.lookup().findStatic(ComparisonBar.class, "", invokeType()), null);
      }
      catch (ReflectiveOperationException error) {
        linker = CallSiteLinker.keep('\14', null, CallSiteLinker.failureOf(error));
      }
      catch (LinkageError error) {
        linker = CallSiteLinker.keep('\14', null, error);
      }
    }
    return (MethodHandle)linker.get();
  }

  private static MethodType invokeType() {
    // The (Lookup, MutableCallSite, String, MethodType, Object[]) to Object shape, matching
    // linkAndInvoke.
    final Class<?>[] arguments = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, arguments);
  }

  // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
  private static final class CallSiteLinker {

    /**
     * Cells 0 and 2 to 11 hold the stringSite call sites, cell 1 the bootstrap handle and cell 12
     * the invoke handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);

    /**
     * Meaningful only when error is null; get never returns it otherwise.
     */
    final Object value;

    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int index, Object bound, LinkageError error) {
      // compareAndSet installs only the first linker. Every caller, including one that lost the
      // race, returns the stored linker, so all threads share one site or one failure.
      cells.compareAndSet(index, (CallSiteLinker)null, new CallSiteLinker(bound, error));
      return (CallSiteLinker)cells.get(index);
    }

    Object get() {
      if (error == null) {
        return value;
      }
      // A stored failure is thrown again on every access.
      throw error;
    }

    static Object createSite(MethodHandle bootstrap, Object...args) {
      try {
        // args are lookup, name and type. The result must be a CallSite whose target type equals
        // that type; otherwise the exception raised here is wrapped below.
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!(((CallSite)site).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return site;
      }
      catch (Error ex) {
        // Errors pass through unchanged; any other throwable becomes a BootstrapMethodError with
        // it as the cause.
        throw ex;
      }
      catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object createConstant(MethodHandle bootstrap, Object...args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(((Class<?>)(args[2]))).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error ex) {
        throw ex;
      }
      catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failureOf(ReflectiveOperationException exception) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception kind
      // picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
      // IncompatibleClassChangeError.
      if (!(exception.getCause() instanceof LinkageError)) {
        LinkageError transfer = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
          transfer = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
          transfer = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
          transfer = new NoSuchFieldError(exception.getMessage());
        }
        // The new error keeps the underlying cause, or the exception itself when it has no cause.
        transfer.initCause(exception.getCause() == null ? exception : exception.getCause());
        return transfer;
      }
      return (LinkageError)(exception.getCause());
    }

    static
     <T extends Throwable>
    RuntimeException passThrough(Throwable thrown) throws T {
      // Same unchecked rethrow as rethrow, used by the stringSite methods.
      throw (T)thrown;
    }

  }

}
