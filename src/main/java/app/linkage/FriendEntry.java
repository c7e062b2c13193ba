/*
 * Friend-list record holding a player's identity, online status, note, alias and display flags,
 * built from a Player session, a group member, an account session or a bare name. Equality and
 * hashing look only at the wrapped session, so entries whose sessions share an id compare equal
 * whatever their other fields hold. Status and the subscribed flag control one listener object per
 * entry. While the entry is subscribed and online, that listener is registered with the client's
 * friend watcher. Going offline or unsubscribing removes it, and each change is followed by a log
 * refresh. Moving to online also posts a toast unless an identical one is already listed.
 */
package app.linkage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class FriendEntry {
   private boolean subscribed;
   private UUID uuid;
   protected Player session;
   protected String displayName;
   /**
    * Starts offline, so the first move to ONLINE through setStatus is what posts a toast and
    * registers the listener.
    */
   private ConnectionState2 status = ConnectionState2.OFFLINE;
   @Nullable
   private String alias;
   private String note = "";
   private boolean visible = true;
   private boolean hidden;
   private boolean pinned;
   /**
    * Stays at -1 until set from a group member's group user id or through setLevel.
    */
   private int level = -1;
   /**
    * Created in the two-argument constructor, so watcher add and remove calls for this entry
    * always pass the same object.
    */
   private NamedModel listener;
   private static int mode;

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public static int getMode() {
      return mode;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   @Override
   public int hashCode() {
      // Delegates to the session, in line with equals, which also looks only at the session.
      return this.session.hashCode();
   }

   /**
    * Refreshes status, note, uuid and alias from an account. Status is assigned directly rather
    * than through setStatus, so no toast is posted and watcher registration is left as it is.
    */
   public void loadFrom(AccountSession account) {
      this.status = ConnectionState2.of(account.getState());
      this.note = account.getUsername();
      this.uuid = account.getUuid();
      this.alias = account.getServer();
   }

   public boolean isHidden() {
      return this.hidden;
   }

   /**
    * Group members are assumed to be online and carry their group user id as their level.
    */
   public FriendEntry(GroupMember member) {
      this(member.getUserModel());
      this.status = ConnectionState2.ONLINE;
      this.uuid = member.getUuid();
      this.note = member.getUsername();
      this.level = member.getGroupUserId();
   }

   public void setIdentity(UUID uuid, String note) {
      this.uuid = uuid;
      this.note = note;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getNote() {
      return this.note;
   }

   public void setStatus(ConnectionState2 status) {
      this.status = status;
      if (status.equals(ConnectionState2.ONLINE)) {
         // The toast text embeds the display name, so duplicate detection below works per friend:
         // a second online event while the first toast is still listed adds nothing.
         Toast toast = new Toast(LogLevel.FRIENDS_ONLINE, "§f" + this.getDisplayName() + " §7is online", new Chart("", LogLevel.FRIENDS_ONLINE), 0.0D, 0.0D, 4000L);
         if (Client.instance.getNotifications().getAll().stream().noneMatch((notification) -> {
            if (!(notification instanceof Toast)) {
               return false;
            } else if (!((Toast)notification).getText().equals(toast.getText())) {
               return false;
            } else {
               return true;
            }
         })) {
            Client.instance.getNotifications().add(toast);
         }
      }

      // Only subscribed entries touch the watcher, and any status other than ONLINE or OFFLINE
      // leaves registration unchanged.
      if (this.subscribed) {
         if (this.status == ConnectionState2.ONLINE) {
            Client.instance.getFriendWatcher().add(this.listener);
            Logger3.refresh();
         } else if (this.status == ConnectionState2.OFFLINE) {
            Client.instance.getFriendWatcher().remove(this.listener);
            Logger3.refresh();
         }
      }

   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   @Nullable
   public UUID getUuid() {
      return this.uuid;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FriendEntry)) {
         return false;
      } else {
         FriendEntry entry = (FriendEntry)other;
         // Two entries are equal when their sessions report the same id, even if their names,
         // notes or statuses differ.
         return this.session.getId() == entry.session.getId();
      }
   }

   public FriendEntry(Player session, String displayName) {
      this.session = session;
      this.setDisplayName(displayName);
      this.listener = new NamedModel(this);
   }

   @Nullable
   public String getAlias() {
      return this.alias;
   }

   public FriendEntry(Player session) {
      this(session, session.getName());
   }

   public void setAlias(@Nullable String alias) {
      this.alias = alias;
   }

   public static void setMode(int mode) {
      FriendEntry.mode = mode;
   }

   public ConnectionState2 getStatus() {
      return this.status;
   }

   public static int getModeCode() {
      return getMode() == 0 ? 116 : 0;
   }

   public Player getSession() {
      return this.session;
   }

   public FriendEntry(String displayName) {
      this(null, displayName);
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public boolean isSubscribed() {
      return this.subscribed;
   }

   public void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public boolean isPinned() {
      return this.pinned;
   }

   public int getLevel() {
      return this.level;
   }

   public NamedModel getListener() {
      return this.listener;
   }

   /**
    * Subscribing while offline only records the flag; registration waits until setStatus moves the
    * entry to ONLINE. Unsubscribing removes the listener whatever the status.
    */
   public void setSubscribed(boolean subscribed) {
      this.subscribed = subscribed;
      if (subscribed) {
         if (this.status == ConnectionState2.OFFLINE) {
            return;
         }

         Client.instance.getFriendWatcher().add(this.listener);
         Logger3.refresh();
      } else {
         Client.instance.getFriendWatcher().remove(this.listener);
         Logger3.refresh();
      }

   }

   /**
    * Visibility follows the account's username-visible flag; this is the only constructor here
    * that sets it.
    */
   public FriendEntry(AccountSession account) {
      this(account.getUserModel());
      this.status = ConnectionState2.of(account.getState());
      this.uuid = account.getUuid();
      this.note = account.getUsername();
      this.visible = account.isUsernameVisible();
      this.alias = account.getServer();
   }

   static {
      // During class initialisation mode is still at its default of 0, so getModeCode returns 116
      // and this branch is not taken.
      if (getModeCode() == 0) {
         setMode(89);
      }

   }
}
