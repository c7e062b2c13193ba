/*
 * Reports, as an unchecked IndexOutOfBoundsException, a method whose code is too large, keeping
 * its class name, method name, descriptor and code size.
 */
package app.linkage;

public final class MethodTooLargeException extends IndexOutOfBoundsException {
   private static final long serialVersionUID = 6807380416709738314L;
   private final String className;
   private final String methodName;
   private final String descriptor;
   private final int codeSize;

   public MethodTooLargeException(String className, String methodName, String descriptor, int codeSize) {
      // Class "a/B", method "run" and descriptor "()V" give "Method too large: a/B.run ()V"; the
      // code size is available only through its getter.
      super("Method too large: " + className + "." + methodName + " " + descriptor);
      this.className = className;
      this.methodName = methodName;
      this.descriptor = descriptor;
      this.codeSize = codeSize;
   }

   public String getMethodName() {
      return this.methodName;
   }

   public int getCodeSize() {
      return this.codeSize;
   }

   public String getClassName() {
      return this.className;
   }

   public String getDescriptor() {
      return this.descriptor;
   }
}
