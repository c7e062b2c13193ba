/*
 * Wraps a constructor call on top of MessageEnvelope: the keyword comes from the inherited super
 * flag, and resolve always throws, so lookups go through getConstructor2.
 */
package app.linkage;

public class ConstructorCall extends MessageEnvelope{
	public FieldInfo getConstructor2() throws TypeLookupException {
		// Asks the owner to look up the member reference instead of resolving a class.
		return this.getOwner().lookup(this.getMemberRef());
	}
	
	@Override
	public String getKeyword() {
		try {
			return this.isSuper() ? "super" : "this";
		} catch (GameException e) {
			throw e;
		}
	}
	
	@Override
	public boolean isSuper() {
		return super.isSuper();
	}
	
	@Override
	public ClassRef resolve() throws TypeLookupException {
		throw new TypeLookupException("this is a constructor call.  Call getConstructor().");
	}
	
	protected ConstructorCall(int index, CodeReader reader, Logger2 logger, Context4 context) {
		super(index, reader, logger, context);
	}
}
