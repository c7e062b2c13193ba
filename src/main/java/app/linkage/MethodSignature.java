/*
 * Holds a generic method signature and renders it two ways: toDescriptor writes a compact form in
 * which each part appends its own signature text, and toString writes a readable form with spaces
 * and a throws clause. The constructor replaces each null argument with an empty array or a void
 * return type, so neither method needs null checks. The getters return the stored arrays
 * themselves.
 */
package app.linkage;

public class MethodSignature {
   ExceptionType[] exceptionTypes;
   TypeParameter[] typeParameters;
   Type[] parameterTypes;
   Type returnType;

   public ExceptionType[] getExceptionTypes() {
      return this.exceptionTypes;
   }

   /**
    * Layout is <type parameters>(parameter types)return type, then one ^ before each exception
    * type; the angle brackets appear only when there are type parameters, the parentheses always,
    * even when empty.
    */
   public String toDescriptor() {
      StringBuilder sb = new StringBuilder();
      int j;
      if (this.typeParameters.length > 0) {
         sb.append('<');

         j = 0;

         while (j < this.typeParameters.length) {
            this.typeParameters[j].appendSignature(sb);
            ++j;
         }

         sb.append('>');
      }

      sb.append('(');

      j = 0;

      while (j < this.parameterTypes.length) {
         this.parameterTypes[j].appendSignature(sb);
         ++j;
      }

      sb.append(')');
      this.returnType.appendSignature(sb);

      if (this.exceptionTypes.length > 0) {
         int i = 0;

         while (i < this.exceptionTypes.length) {
            sb.append('^');
            this.exceptionTypes[i].appendSignature(sb);
            ++i;
         }
      }

      return sb.toString();
   }

   private static GameException rethrow(GameException cause) {
      return cause;
   }

   public MethodSignature(TypeParameter[] typeParameters, Type[] parameterTypes, Type returnType, ExceptionType[] exceptionTypes) {
      this.typeParameters = typeParameters == null ? new TypeParameter[0] : typeParameters;
      this.parameterTypes = parameterTypes == null ? new Type[0] : parameterTypes;
      this.returnType = returnType == null ? new PrimitiveType("void") : returnType;
      this.exceptionTypes = exceptionTypes == null ? new ExceptionType[0] : exceptionTypes;
   }

   public TypeParameter[] getTypeParameters() {
      return this.typeParameters;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      // The " (" and ") " separators are appended whatever the number of type parameters or
      // parameters.
      TypeParameter.appendTypeParameters(sb, this.typeParameters);
      sb.append(" (");
      Type.appendTypes(sb, this.parameterTypes);
      sb.append(") ");
      sb.append(this.returnType);
      if (this.exceptionTypes.length > 0) {
         sb.append(" throws ");
         Type.appendTypes(sb, this.exceptionTypes);
      }

      return sb.toString();
   }

   public Type[] getParameterTypes() {
      return this.parameterTypes;
   }

   public Type getReturnType() {
      return this.returnType;
   }
}
