/*
 * Static entry points that unwrap their arguments and call IndyBridge with the runtime's indy
 * registry. From version 23, uniform and shader lists go over as an ArrayList of targets and
 * attribute storage classes as Format objects; older versions get Object arrays and plain ints.
 * getUniform returns null from version 35.
 */
package app.linkage;

import java.util.ArrayList;

public class Program extends ReflectiveBridge {
  public static float evaluate(final CombatTarget formatName, final Device fmt) {
    return IndyBridge.callFloat(Runtime.get().indy, formatName.getTarget3(), fmt.getTarget3());
  }
  public static float evaluateCopy(final CombatTarget formatName, final Device fmt) {
    // Makes the same bridge call with the same arguments as evaluate.
    return IndyBridge.callFloat(Runtime.get().indy, formatName.getTarget3(), fmt.getTarget3());
  }
  public static Uniform getUniform() {
    try {
      // Callers must handle null here, because from version 35 no uniform is fetched.
      if (VersionInfo.getVersion() >= 35) return null;
    } catch (final GameException e1) { throw rethrow(e1); }
    return new Uniform(IndyBridge.fetchValue(Runtime.get().indy));
  }
  public static void setUniforms(final Handle2 programId, final CombatTarget[] uniforms) {
    if (VersionInfo.getVersion() >= 23) {
      // Targets are copied in array order, so the bridge sees the uniforms in the same order as
      // the caller's array.
      ArrayList<Object> handle = new ArrayList<Object>();
      for (final CombatTarget e : uniforms) { handle.add(e.getTarget3()); }
      IndyBridge.callVoidIterable(Runtime.get().indy, programId.getTarget3(), handle);
    }
    else {
      // Below version 23 an Object array of the same length is filled index by index.
      Object[] obj = new Object[uniforms.length];
      try {
      for (int i = 0; i < uniforms.length; i++) {
        obj[i] = uniforms[i].getTarget3();
      }
      } catch (final GameException e1) { throw rethrow(e1); }
      IndyBridge.callVoidArray(Runtime.get().indy, programId.getTarget3(), obj);
    }
  }
  public static int compile(final CombatTarget[] shader, final Record innerType) {
    if (VersionInfo.getVersion() >= 23) {
      ArrayList<Object> handle = new ArrayList<Object>();
      for (final CombatTarget e : shader) { handle.add(e.getTarget3()); }
      return IndyBridge.callIterableInt(Runtime.get().indy, handle, innerType.getTarget3());
    }
    else {
      Object[] obj = new Object[shader.length];
      try {
      for (int i = 0; i < shader.length; i++) {
        obj[i] = shader[i].getTarget3();
      }
      } catch (final GameException e1) { throw rethrow(e1); }
      return IndyBridge.callArrayInt(Runtime.get().indy, obj, innerType.getTarget3());
    }
  }
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public Program(final Object target) {
    super(target);
  }
  public static int bindAttribute(final int storageClass, final CombatTarget location) {
    if (VersionInfo.getVersion() >= 23) {
      // The int code is turned into a Format through Format.fromCode before the call.
      Format format = Format.fromCode(storageClass);
      return IndyBridge.callObjectsInt(Runtime.get().indy, format.getTarget3(), location.getTarget3());
    }
    else {
      return IndyBridge.callIntObject(Runtime.get().indy, storageClass, location.getTarget3());
    }
  }
  public static int getHandle(final Entity2 uuid) {
    return IndyBridge.callInt(Runtime.get().indy, uuid.getTarget3());
  }
}
