/*
 * Packet carrying a player-list action and, for ADD only, a list of user ids. onAdd writes the
 * action, then for ADD the id count followed by each id as a long; onRemove reads the same layout
 * back into a packet made with the no-argument constructor. Other actions carry no ids, so userIds
 * stays null for worldChanged.
 */
package app.linkage;

import java.util.Arrays;

public class PlayerListPacket implements Listener4
	{
		private static int version;
		private PlayerListAction action;
		private long[] userIds;

		/**
		 * version starts at zero, so class initialization sets it to 30; checkVersion then returns
		 * 0 unless setVersion(0) is called later.
		 */
		static
		{
			if (getVersion() == 0)
				setVersion(30);

		}

		public long[] getUserIds()
		{
			return this.userIds;
		}

		@Override
		public void onRemove(PacketBuffer buffer)
		{
			this.action = buffer.readEnum(PlayerListAction.class);
			if (this.action == PlayerListAction.ADD)
			{
				int count = buffer.readInt();
				if (count < 0)
				{
					throw new IllegalArgumentException("Invalid user count " + count);
				}

				// The array starts empty and grows while ids are read, doubling but never past
				// count: for count 5 the lengths go 1, 2, 4, 5. A large count read from the buffer
				// thus causes allocation only as fast as longs are actually read.
				long[] ids = new long[0];

				for (int i = 0; i < count; ++i)
				{
					if (i == ids.length)
					{
						ids = Arrays.copyOf(ids, (int) Math.min((long) count, Math.max(1L, i * 2L)));
					}

					ids[i] = buffer.readLong();
				}

				this.userIds = ids;
			}

		}

		public static int checkVersion()
		{
			if (getVersion() == 0)
			{
				return 69;
			}
			else
			{
				return 0;
			}
		}

		public static PlayerListPacket forUsers(long[] users)
		{
			return new PlayerListPacket(PlayerListAction.ADD, users);
		}

		@Override
		public void onAdd(PacketBuffer buffer)
		{
			buffer.writeEnum(this.action);
			if (this.action == PlayerListAction.ADD)
			{
				buffer.writeInt(this.userIds.length);
				long[] ids = this.userIds;
				int length = ids.length;

				for (int i = 0; i < length; ++i)
				{
					long id = ids[i];
					buffer.writeLong(id);
				}
			}

		}

		public static void setVersion(int value)
		{
			version = value;
		}

		public PlayerListAction getAction()
		{
			return this.action;
		}

		public static PlayerListPacket worldChanged()
		{
			return new PlayerListPacket(PlayerListAction.CHANGED_WORLD);
		}

		public static int getVersion()
		{
			return version;
		}

		private PlayerListPacket(PlayerListAction action)
		{
			super();
			this.action = action;
		}

		private static GameException rethrow(GameException e)
		{
			return e;
		}

		private PlayerListPacket(PlayerListAction action, long[] userIds)
		{
			this(action);
			this.userIds = userIds;
		}

		public PlayerListPacket()
		{
			super();
		}
	}
