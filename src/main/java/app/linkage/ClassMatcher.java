/*
 * Matches widgets that are runtime instances of targetClass, after the base TypeMatcher has
 * checked them against the declared type.
 */
package app.linkage;

class ClassMatcher extends TypeMatcher<Widget> {
   final Class targetClass;

   ClassMatcher(Class type, Class targetClass) {
      super(type);
      this.targetClass = targetClass;
   }

   @Override
   public boolean matches(Widget candidate) {
      return this.targetClass.isInstance(candidate);
   }
}
