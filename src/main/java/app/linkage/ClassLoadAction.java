/*
 * Privileged action that loads a class by name through the current thread's context class loader
 * and initializes it, so its static initializers run; loading failures propagate out of run.
 */
package app.linkage;

import java.security.PrivilegedExceptionAction;

class ClassLoadAction implements PrivilegedExceptionAction<Class<?>> {
   final String className;
   final SerializedProxy owner;

   @Override
   public Class<?> run() throws Exception {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      return Class.forName(this.className, true, loader);
   }

   ClassLoadAction(SerializedProxy owner, String className) {
      super();
      this.owner = owner;
      this.className = className;
   }
}
