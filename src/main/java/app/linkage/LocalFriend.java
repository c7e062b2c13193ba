/*
 * Friend entry for the local user. Its identity comes from the probe result of the vector view,
 * and it owns a tracker and a settings child, each built with a reference back to this entry.
 * Unlike other entries, its session can be replaced after construction.
 */
package app.linkage;

public class LocalFriend extends FriendEntry {
   private final PlayerTracker profile;
   private final SceneChild settings;

   public SceneChild getSettings() {
      return this.settings;
   }

   public PlayerTracker getProfile() {
      return this.profile;
   }

   public LocalFriend() {
      super(ModuleInfo.lookup(3043));
      ProbeResult identity = StateFacade.getVectorView();
      this.setIdentity(identity.getUuid(), identity.getName());
      this.profile = new PlayerTracker(this);
      this.settings = new SceneChild(this);
   }

   public void setSession(Player session) {
      this.session = session;
   }
}
