/*
 * Carries one Player: onRemove reads a new one from the buffer, and onAdd writes the held one,
 * which is null after the no-argument constructor until onRemove runs.
 */
package app.linkage;

public class GroupLeaderPacket implements Listener4 {
	private Player groupLeader;

	public GroupLeaderPacket(Player groupLeader) {
		this.groupLeader = groupLeader;
	}
	
	public Player getGroupLeader() {
		return groupLeader;
	}

	@Override
	public void onRemove(PacketBuffer packetBuffer) {
		this.groupLeader = new Player(packetBuffer);
	}

	public GroupLeaderPacket() {
	}

	@Override
	public void onAdd(PacketBuffer packetBuffer) {
		this.groupLeader.write(packetBuffer);
	}
}
