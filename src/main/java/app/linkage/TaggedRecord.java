/*
 * Builds SymbolRef records from a method id, an owner, a name and a type, taken either from an
 * Invoker with a caller id or from a Snapshot.
 */
package app.linkage;

public class TaggedRecord extends SymbolRef {
   public static TaggedRecord create(int caller, Invoker v) {
      return new TaggedRecord(caller, v.getOwner().getName(), v.getFieldName(), v.getMemberName());
   }

   public static TaggedRecord fromRecord(Snapshot r) {
      return new TaggedRecord(r.getMethodId(), r.owner, r.name, r.type);
   }

   public TaggedRecord(int method, String owner, String name, String type) {
      super(method, owner, name, type);
   }
}
