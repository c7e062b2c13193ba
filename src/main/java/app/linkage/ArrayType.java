/*
 * Models an array type as a ClassInfo whose name ends in "[]", resolving its component type,
 * superclass and interfaces by name through the stored Scope. isAssignableFrom tries the
 * base-class rule, then a target named java.lang.Object, then each array interface, and finally
 * compares component types when the other type is also an array. Fields, methods and method lookup
 * are taken from java.lang.Object's ClassInfo, falling back to the base class when that lookup
 * fails. Interfaces are built once from the runtime interfaces of Object[] and then reused.
 */
package app.linkage;

final class ArrayType extends ClassInfo {
   /**
    * Resolves the component type, superclass and interfaces by name, and is what getLoader
    * returns.
    */
   protected Scope loader;
   /**
    * Null until the first getInterfaces call fills it; later calls return the same array.
    */
   private ClassInfo[] cachedInterfaces = null;

   @Override
   public boolean isArray() {
      return true;
   }

   @Override
   public boolean isAssignableFrom(ClassInfo other) throws TypeLookupException {
      try {
         // The inherited rule is tried first; the array-specific checks below run only when it
         // answers false.
         if (super.isAssignableFrom(other)) {
            return true;
         }
      } catch (TypeLookupException e) {
         throw passThrough(e);
      }

      String name = other.getName();

      try {
         if (false) {
            throw (TypeLookupException)null;
         }

         if (name.equals("java.lang.Object")) {
            return true;
         }
      } catch (TypeLookupException e) {
         throw passThrough(e);
      }

      // A failed interface lookup propagates as TypeLookupException instead of answering false.
      ClassInfo[] interfaces = this.getInterfaces();

      for (int i = 0; i < interfaces.length; i++) {
         try {
            if (interfaces[i].isAssignableFrom(other)) {
               try {
                  if (false) {
                     throw (TypeLookupException)null;
                  }

                  return true;
               } catch (TypeLookupException e) {
                  throw passThrough(e);
               }
            }
         } catch (TypeLookupException e) {
            throw passThrough(e);
         }
      }

      try {
         // Only array-to-array checks reach the component comparison, which recurses: for "A[][]"
         // against "B[][]" it compares "A[]" with "B[]", then A with B.
         if (!other.isArray()) {
            return false;
         } else if (!this.getComponentType().isAssignableFrom(other.getComponentType())) {
            return false;
         } else {
            try {
               if (false) {
                  throw (TypeLookupException)null;
               } else {
                  return true;
               }
            } catch (TypeLookupException e) {
               throw passThrough(e);
            }
         }
      } catch (TypeLookupException e) {
         throw passThrough(e);
      }
   }

   @Override
   public ClassInfo getComponentType() throws TypeLookupException {
      String name = this.getName();
      // Drops the last two characters, so the name must end in "[]": "java.lang.String[][]"
      // resolves "java.lang.String[]". A name shorter than two characters throws
      // StringIndexOutOfBoundsException.
      return this.loader.findClass(name.substring(0, name.length() - 2));
   }

   @Override
   public FieldInfo[] getFields() {
      try {
         // If java.lang.Object cannot be resolved, the base-class fields are returned instead of
         // failing.
         return this.getSuperclass().getFields();
      } catch (TypeLookupException e) {
         return super.getFields();
      }
   }

   @Override
   public ClassInfo getSuperclass() throws TypeLookupException {
      // Looked up on every call, not cached.
      return this.loader.findClass("java.lang.Object");
   }

   @Override
   public ClassInfo[] getInterfaces() throws TypeLookupException {
      if (this.cachedInterfaces == null) {
         // The JVM reports the same interfaces, Cloneable and Serializable, for every array class,
         // so Object[] stands in for all arrays.
         Class[] interfaces = Object[].class.getInterfaces();
         this.cachedInterfaces = new ClassInfo[interfaces.length];

         try {
            for (int i = 0; i < interfaces.length; i++) {
               this.cachedInterfaces[i] = this.loader.findClass(interfaces[i].getName());
            }
         } catch (TypeLookupException e) {
            throw passThrough(e);
         }
      }

      return this.cachedInterfaces;
   }

   @Override
   public MethodInfo[] getMethods() {
      try {
         return this.getSuperclass().getMethods();
      } catch (TypeLookupException e) {
         return super.getMethods();
      }
   }

   // Final flag plus the component type's access bits
   @Override
   public int getModifiers() {
      int modifiers = 16;

      try {
         // 16 is the final bit and 7 keeps the public, private and protected bits, so a public
         // component (1) gives 17; if the component lookup fails the result stays 16.
         modifiers |= this.getComponentType().getModifiers() & 7;
      } catch (TypeLookupException e) {
      }

      return modifiers;
   }

   @Override
   public Scope getLoader() {
      return this.loader;
   }

   @Override
   public MethodInfo getMethod(String name, String desc) throws TypeLookupException {
      // Method lookup by name and descriptor always goes to java.lang.Object's ClassInfo.
      return this.getSuperclass().getMethod(name, desc);
   }

   /**
    * Returns its argument unchanged so catch blocks can write "throw passThrough(e)".
    */
   private static TypeLookupException passThrough(TypeLookupException e) {
      return e;
   }

   /**
    * The name must be in "X[]" form, because getComponentType strips its last two characters.
    */
   ArrayType(String name, Scope loader) {
      super(name);
      this.loader = loader;
   }
}
