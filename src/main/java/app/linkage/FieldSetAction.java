/*
 * Privileged action that, when run, assigns a fixed value to a reflected field on a given target
 * and returns null as its Void result. Any reflection failure propagates as the action's
 * exception.
 */
package app.linkage;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

class FieldSetAction implements PrivilegedExceptionAction<Void> {
   final Field field;
   final Object target;
   final Object newValue;

   @Override
   public Void run() throws Exception {
      this.field.set(this.target, this.newValue);
      return null;
   }

   FieldSetAction(Field field, Object target, Object newValue) {
      this.field = field;
      this.target = target;
      this.newValue = newValue;
   }
}
