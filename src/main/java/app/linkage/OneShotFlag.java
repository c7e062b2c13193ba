/*
 * Holds two flags for an event table: consumed is read through isConsumed, and pending is a
 * test-and-clear flag that consumePending reports once.
 */
package app.linkage;

class OneShotFlag
	{
		private boolean pending;
		final EventTable owner;
		private boolean consumed;

		private static GameException rethrow(GameException e)
		{
			return e;
		}

		/**
		 * Both static setters write the given flag and return the written value, so a caller can
		 * assign inside an expression.
		 */
		static boolean setConsumed(OneShotFlag flag, boolean value)
		{
			flag.consumed = value;
			return value;
		}

		private OneShotFlag(EventTable owner)
		{
			super();
			this.owner = owner;
		}

		static boolean setPending(OneShotFlag flag, boolean value)
		{
			flag.pending = value;
			return value;
		}

		public boolean isConsumed()
		{
			return this.consumed;
		}

		/**
		 * Returns true only on the first call after pending is set and clears it, so later calls
		 * return false until it is set again.
		 */
		public boolean consumePending()
		{
			try
			{
				if (this.pending)
				{
					this.pending = false;
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (GameException e)
			{
				throw rethrow(e);
			}
		}

		/**
		 * The marker is ignored; this constructor only gives other classes a way to reach the
		 * private one.
		 */
		OneShotFlag(EventTable owner, Marker4 marker)
		{
			this(owner);
		}
	}
