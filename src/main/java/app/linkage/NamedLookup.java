/*
 * Delegate that resolves a name. invoke has the emitter visit the name, while evaluateOn evaluates
 * it as a constant in a fresh, empty scope and turns the result into a pool entry, giving 0 when
 * evaluation fails.
 */
package app.linkage;

class NamedLookup extends Delegate
{
   private String key;

   NamedLookup(String key)
   {
      this.key = key;
   }

   @Override int evaluateOn(ConstantPool pool,
     ClassFile2 symbol)
   {
      try {
         Token token = Emitter.evaluateConstant(key,
           new ScopeMap());
         return pushValue(pool, symbol, token);
      } catch(VisitException e) {
         return 0;
      }
   }

   @Override void invoke(Emitter emitter) throws VisitException
   {
      emitter.visitName(key);
   }

}
