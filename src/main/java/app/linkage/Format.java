/*
 * Wraps a format target and maps between formats and integer codes; each named static getter calls
 * fromCode with a fixed code. How a code is found depends on the version. From 23 up to 34 the
 * bridge looks codes up directly. At 35 or later a format's code is its index in
 * TypeRegistry.values, and below 23 the bridge's plain getCode is used.
 */
package app.linkage;

import java.util.ArrayList;

public class Format extends ReflectiveBridge {
  public static Format getCodeFormat50() {
    return fromCode(50);
  }
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public static Format getFormat51() {
    return fromCode(51);
  }
  public int getCode() {
    // Matches by reference against each registered format's target, so wrappers around equal but
    // distinct objects do not match; -1 means no entry matched.
    if (VersionInfo.getVersion() >= 35) {
      Format[] formats = TypeRegistry.values;
      for (int i = 0; i < formats.length; i++) {
        Format e = formats[i];
        try { if (e.getTarget3() == target) return i; } catch (final GameException e1) { throw rethrow(e1); }
      }
      return -1;
    }
    try { if (VersionInfo.getVersion() >= 23) { return FormatBridge.getCodeIndexed(Runtime.get().formats, target); } } catch (final GameException e1) { throw rethrow(e1); }
    return FormatBridge.getCode(Runtime.get().formats, target);
  }
  public static Format getFormat0() {
    return fromCode(0);
  }
  public static Format getFormat34() {
    return fromCode(34);
  }
  public static Format getFormat49() {
    return fromCode(49);
  }
  public Format(final Object target) {
    super(target);
  }
  public static Format getFormat16() {
    return fromCode(16);
  }
  public static Format getFormat1() {
    return fromCode(1);
  }
  public static Format getForCode33() {
    return fromCode(33);
  }
  public static Format getFormat20() {
    return fromCode(20);
  }
  public static Format getFormat19() {
    return fromCode(19);
  }
  public static Format[] values() {
    // From version 23 the bridge returns an Iterable, otherwise an array; either way a new array
    // of new wrappers is returned.
    if (VersionInfo.getVersion() >= 23) {
      Iterable<?> values = (Iterable<?>) FormatBridge.listAll(Runtime.get().formats);
      ArrayList<Format> list = new ArrayList<Format>();
      for (final Object e : values) {
        list.add(new Format(e));
      }
      return list.toArray(new Format[list.size()]);
    }
    Object[] values = FormatBridge.allArray(Runtime.get().formats);
    Format[] newValues = new Format[values.length];
    try {
    for (int i = 0; i < values.length; i++) {
      newValues[i] = new Format(values[i]);
    }
    } catch (final GameException e1) { throw rethrow(e1); }
    return newValues;
  }
  public static Format getFormat4() {
    return fromCode(4);
  }
  public static Format getFormat35() {
    return fromCode(35);
  }
  public static Format getFormat48() {
    return fromCode(48);
  }
  public static Format getFormat21() {
    return fromCode(21);
  }
  public static Format getFormat2() {
    return fromCode(2);
  }
  public String getName12(final int strictName) {
    // From version 35 the bridge result is wrapped in Data and its text is returned.
    if (VersionInfo.getVersion() >= 35) {
      return new Data(FormatBridge.lookupText(Runtime.get().formats, target, strictName)).text();
    }
    return FormatBridge.lookupName(Runtime.get().formats, target, strictName);
  }
  public static Format getFormat3() {
    return fromCode(3);
  }
  public static Format getFormat7() {
    return fromCode(7);
  }
  public static Format getFormat32() {
    return fromCode(32);
  }
  public static Format fromCode(final int code) {
    // From version 23 through 34 the bridge lookup is returned without running the scan below.
    try { if (VersionInfo.getVersion() >= 23) {
    try { if (VersionInfo.getVersion() < 35) return new Format(FormatBridge.lookup(Runtime.get().formats, code));
    }catch (final GameException e1) { throw rethrow(e1); }
    }}catch (final GameException e1) { throw rethrow(e1); }
    // Otherwise the format is found by scanning the registered formats
    for (final Format e1 : TypeRegistry.values) {
      // Null slots and wrappers whose isNull() is true are skipped before getCode is asked. At
      // version 35, fromCode(3) returns the entry at index 3 unless an earlier entry has the same
      // target; with no match at all the result is null.
      if (e1 == null) continue;
      try { if (e1.isNull()) continue; } catch (final GameException e) { throw rethrow(e); }
      if (e1.getCode() == code) {
        return e1;
      }
    }
    return null;
  }
}
