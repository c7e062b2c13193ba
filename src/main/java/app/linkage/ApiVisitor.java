/*
 * Base visitor whose visit methods do nothing by default: those returning ApiVisitor hand back
 * this same object, so nested visits stay with it unless a subclass overrides them, and the void
 * ones ignore their argument. The constructor fixes the api level for the object's lifetime and
 * rejects any value outside its accepted set.
 */
package app.linkage;

public abstract class ApiVisitor
{
	public static final char MINUS = '-';
	public static final char PLUS = '+';
	protected final int api;
	/**
	 * Shared by all instances; it is read and replaced only through getPool and setPool.
	 */
	private static Cell[] pool;
	public static final char EQUALS = '=';

	static
	{
		if (getPool() != null)
			setPool(new Cell[5]);
	}

	public ApiVisitor visitModule()
	{
		return this;
	}

	public void visitSource(String value)
	{
	}

	public ApiVisitor visitNestHost()
	{
		return this;
	}

	public static Cell[] getPool()
	{
		return pool;
	}

	public ApiVisitor visitRecordComponent()
	{
		return this;
	}

	public static void setPool(Cell[] cells)
	{
		pool = cells;
	}

	public ApiVisitor visitChar(char value)
	{
		return this;
	}

	/**
	 * Returns its argument unchanged, so throw rethrow(e) rethrows the same exception object.
	 */
	private static IllegalArgumentException rethrow(IllegalArgumentException e)
	{
		return e;
	}

	public ApiVisitor visitAttribute()
	{
		return this;
	}

	public void visitDebug(String value)
	{
	}

	/**
	 * The six values tested below are accepted, and 17432576 is also accepted through the labeled
	 * break; any other value throws IllegalArgumentException naming it, so api is never assigned.
	 */
	protected ApiVisitor(int api)
	{
		// only the known API levels are accepted
		validate:
		{
			if (api != 589824 && api != 524288 && api != 458752 && api != 393216 && api != 327680 && api != 262144)
			{
				if (api == 17432576)
				{
					break validate;
				}

				try
				{
					throw new IllegalArgumentException("Unsupported api " + api);
				}
				catch (IllegalArgumentException e)
				{
					throw rethrow(e);
				}
			}

		}

		this.api = api;
	}

	public ApiVisitor visitInner()
	{
		return this;
	}

	public void visitEndOuter()
	{
	}

	public void visitTag(String value)
	{
	}

	public ApiVisitor visitHeader()
	{
		return this;
	}

	public void visitClose()
	{
	}

	public void visitComment(String value)
	{
	}

	public ApiVisitor visitBody()
	{
		return this;
	}

	public ApiVisitor visitCode()
	{
		return this;
	}

	public void visitSeparator(char value)
	{
	}
}
