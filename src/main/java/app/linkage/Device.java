/*
 * Wraps a device target; getDefault wraps a new object from DeviceBridge.create with the devices
 * registry.
 */
package app.linkage;

public class Device extends ReflectiveBridge {
  public static Device getDefault() {
    return new Device(DeviceBridge.create(Runtime.get().devices));
  }
  public Device(final Object target) {
    super(target);
  }
}
