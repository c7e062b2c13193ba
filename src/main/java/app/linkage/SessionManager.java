/*
 * Manages the client's session: it checks registration, connects to the network service, retries
 * failed connections and mirrors bus events into the friend list and the party registry under
 * Client.app. The flow is connect, which registers the listeners and starts the registration
 * bootstrap, then reconnect. Reconnect connects on a new thread and hands onConnected and
 * retryCheck to NetworkClient as callbacks. retryCheck waits and calls reconnect again, so the
 * instance fields for connection state, retry count and flags are shared across those threads. The
 * rest of the class resolves members at run time: it decodes slots of stringTable, looks up the
 * class, method or field they describe, caches the result in methodCache, and installs method
 * handles in mutable call sites held by CallSiteLinkage.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class SessionManager {
   /**
    * Decoded text for each slot, filled lazily by decodeStringIndex. A non-null slot is never
    * decoded again. It has the same five slots as methodCache, and both are indexed by the slot
    * number taken from the top bits of a key.
    */
   private static final String[] stringTable;
   /**
    * Set by connect before the registration bootstrap starts and cleared only when that bootstrap
    * fails, so connect does its work at most once until a failure allows a retry.
    */
   private boolean started = false;
   public static final SessionManager INSTANCE;
   /**
    * Wall-clock time in milliseconds at which the retry waiting in retryCheck fires, or -1 when no
    * retry is waiting. It is read through getRetryDeadline.
    */
   private long retryDeadline;
   private final InputController accountState;
   private ConnectionState connectionState;
   /**
    * The worker thread in reconnect sets this to false before each attempt. retryCheck schedules a
    * retry only while it is still false.
    */
   private boolean reconnectEnabled;
   /**
    * Consecutive failed attempts. retryCheck raises it to grow the delay, and onConnected resets
    * it to zero.
    */
   private int retryCount;
   /**
    * Becomes true after the first successful connection, so onConnected starts the connector timer
    * only once.
    */
   private boolean initialized;
   /**
    * Cache shared slot for slot with stringTable. A String means the slot is unresolved, and
    * resolveClass, findDeclaredMethod56 and resolveField replace it with the Class, Method or
    * Field they find. Static initializers run in textual order, so this array exists before the
    * static block below calls initStringTable.
    */
   private static final Object[] methodCache = new Object[5];
   /**
    * Guards registerListeners so the bus handlers are added once per instance, even when connect
    * runs again after a failed bootstrap.
    */
   private boolean registering;
   private RegistrationState registrationState;
   /**
    * Started on the first successful connection in onConnected, and exposed through getConnector.
    */
   private final Timer connector;
   /**
    * Reason for the last disconnect, or null. reconnect clears it, and retryCheck stops retrying
    * when it is LOGGED_IN_FROM_ANOTHER_LOCATION.
    */
   @Nullable
   private DisconnectReason sessionStatus;

   static {
      // The table must exist before initStringTable writes slot 1. INSTANCE is created last, so
      // both tables are ready before any instance exists.
      stringTable = new String[5];
      initStringTable();
      INSTANCE = new SessionManager();
   }

   public void setRegistrationState(RegistrationState registrationState) {
      this.registrationState = registrationState;
   }

   /**
    * Starts a registration check unless one has already started. It registers the bus listeners,
    * marks the state CONNECTING and asks RegistrationClient to bootstrap asynchronously. The
    * callback picks REGISTERED, LICENSED, UNREGISTERED or REGISTRATION_OFFLINE from the returned
    * map and moves the main screen to the matching state. Only a registered account with live
    * settings goes on to reconnect.
    */
   public void connect() throws Exception {
      try {
         if(this.started) {
            return;
         }
      } catch (Exception e) {
         throw wrap(e);
      }

      // Set before the asynchronous call, so a second connect made while the bootstrap is still
      // running returns at once.
      this.started = true;
      this.registerListeners();
      this.registrationState = RegistrationState.CONNECTING;
      RegistrationClient.getInstance().bootstrap().whenComplete((map, error) -> {
         try {
            // A null map or any error counts as offline. Clearing started lets a later connect try
            // the whole sequence again.
            if(map == null || error != null) {
               this.registrationState = RegistrationState.REGISTRATION_OFFLINE;
               Preferences.getModule(MainScreen.class).switchToOfflineState();
               this.started = false;
               return;
            }

            // The map must hold a Boolean under each decoded key, because the casts unbox the
            // values directly. Registered is checked before licensed, so an account with both
            // flags set is treated as registered.
            boolean licensed = ((Boolean)map.get(stringSite1(5559, 325867628453569L))).booleanValue();
            boolean registered = ((Boolean)map.get(stringSite2(5560, 325867628453569L))).booleanValue();
            ((Boolean)map.get(stringSite3(5561, 325867628453569L))).booleanValue();
            if(registered) {
               this.registrationState = RegistrationState.REGISTERED;
               // Settings are loaded before isLive is read on the next line, because that check
               // depends on them.
               this.accountState.loadSettings();
               if(this.accountState.getSettings().isLive()) {
                  this.reconnect();
               } else {
                  // When the settings are not live, the connect toggle is switched off instead of
                  // connecting.
                  Preferences.getModule(MainScreen.class).getConnectToggle().setEnabled12(Boolean.valueOf(false));
               }
               // This return skips resetAvatar, so only the LICENSED and UNREGISTERED branches
               // reset the avatar.
               return;
            } else if(licensed) {
               this.registrationState = RegistrationState.LICENSED;
               Preferences.getModule(MainScreen.class).switchToRegisterState();
            } else {
               this.registrationState = RegistrationState.UNREGISTERED;
               Preferences.getModule(MainScreen.class).switchToSearchState();
            }

            Preferences.getModule(MainScreen.class).resetAvatar();
         } catch (Throwable thrown) {
            // rethrow lets a checked throwable leave the lambda without being declared or wrapped.
            throw rethrow(thrown);
         }
      });
   }

   public RegistrationState getRegistrationState() {
      return this.registrationState;
   }

   /**
    * Returns the first method with this exact signature in owner, or else in its superinterfaces,
    * searched depth first in getInterfaces order. It returns null when nothing matches.
    * Superclasses are not searched here; findDeclaredMethod56 walks them.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Runs on the first call through a site made by bootstrap, and takes the member key from the
    * last argument. The resolved handle, cast to the site's type, becomes the new target, so later
    * calls go straight to the member. The current call is then completed with the arguments it
    * already collected.
    */
   private static Object bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // asSpreader over the full argument count turns the Object[] back into positional
         // arguments. That includes the trailing key, which the parameter added by resolveHandle
         // absorbs.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Adds every client event handler to EventHub.bus once. Each handler maps an incoming event
    * onto the friend list, the friend store or the current party registry under Client.app. Any
    * throwable raised while registering is passed on through rethrow.
    */
   private void registerListeners() {
      try {
         try {
            if(this.registering) {
               return;
            }
         } catch (GameException e) {
            throw wrap(e);
         }

         // Set before the first register call, so a nested call to registerListeners returns
         // early.
         this.registering = true;
         // Refreshes the friend list and names self after the dispatcher's config label. It then
         // wraps each item of the event's three lists in a ConfiguredItem, Session or ChannelEvent
         // and applies it; handlers for those three types are registered below.
         EventHub.bus.register(TextItem.class, (event) -> {
            Client.app.friends().refresh();
            Dispatcher dispatcher = NetworkClient.getInstance().getDispatcher();
            Client.app.friends().self().setDisplayName(dispatcher.config().getLabel());
            Iterator iterator = event.getItems().iterator();

            while(iterator.hasNext()) {
               AccountSession account = (AccountSession)iterator.next();
               (new ConfiguredItem(dispatcher, account)).apply();
            }

            iterator = event.getPrimary().iterator();

            while(iterator.hasNext()) {
               ChannelSource source = (ChannelSource)iterator.next();
               (new Session(dispatcher, source)).apply();
            }

            iterator = event.getSecondary().iterator();

            while(iterator.hasNext()) {
               ChannelSource source = (ChannelSource)iterator.next();
               (new ChannelEvent(dispatcher, source)).apply();
            }

         });
         // Friend entries for configured items are built in registerConfiguredItem, which has
         // access to this instance's account state.
         EventHub.bus.register(ConfiguredItem.class, this::registerConfiguredItem);
         // Looks the user up in friendStore rather than friendIndex and ignores unknown users. The
         // status comes from the event code through ConnectionState2.fromCode, and Notifier2.flush
         // runs after each change.
         EventHub.bus.register(ConfigGate.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friendStore().lookup(event.getUserId());
               if(friend == null) {
                  return;
               }

               friend.setStatus(ConnectionState2.fromCode(event.getCode()));
               Notifier2.flush();
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // Adds a stored friend's listener to the window and then removes that friend from
         // friendStore. Unknown users are ignored.
         EventHub.bus.register(SimpleContext.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friendStore().lookup(event.getUserId());
               if(friend == null) {
                  return;
               }

               Client.app.getWindow().addFriend(friend.getListener());
               Client.app.friendStore().remove(friend);
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // Forwards each Session's channel to the friends bus, wrapped in a DefaultResourceCache.
         EventHub.bus.register(Session.class, (event) -> {
            Client.app.friends().bus().post((ResourceCache)(new DefaultResourceCache(event.getChannel())));
         });
         EventHub.bus.register(TimedEntry.class, (event) -> {
            Client.app.friends().bus().show(event.getTimestamp());
         });
         // ChannelEvent channels are forwarded the same way, but wrapped in a ViewHandler.
         EventHub.bus.register(ChannelEvent.class, (event) -> {
            Client.app.friends().bus().post(new ViewHandler(event.getChannel()));
         });
         // The stored entry is passed as both the first and the second argument of notifyPresence,
         // together with the event state.
         EventHub.bus.register(PresenceEvent.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friendStore().lookup(event.getUserId());
               if(friend == null) {
                  return;
               }

               Notifier2.notifyPresence(friend, friend, event.getState());
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // Adopts the given party registry when none is active yet.
         Consumer<EntryRegistry> registryHandler = (registry) -> {
            try {
               EntryRegistry current = Client.app.friends().registries().getCurrentRegistry();
               if(current != null) {
                  return;
               }

               // Before adopting the registry, self takes the note from the registry's own entry
               // for self, when the registry has one.
               FriendEntry self = Client.app.friends().self();
               FriendEntry member = registry.findEntryFor(self.getId());
               if(member != null) {
                  self.setNote(member.getNote());
               }

               Client.app.friends().registries().setRegistry(registry);
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         };
         // Add and remove roster events go through the same handler, so either one can adopt a
         // registry when none is active. While a registry is active, both are ignored.
         EventHub.bus.register(RosterAddEvent.class, (event) -> {
            registryHandler.accept(event.getEntry());
         });
         EventHub.bus.register(RosterRemoveEvent.class, (event) -> {
            registryHandler.accept(event.getEntry());
         });
         // Drops the active registry and resets the level of self and of every indexed friend to
         // -1. It does nothing when no registry is active, so running it twice is harmless.
         Runnable clearRegistry = () -> {
            try {
               EntryRegistry current = Client.app.friends().registries().getCurrentRegistry();
               if(current == null) {
                  return;
               }

               Client.app.friends().registries().setRegistry((EntryRegistry)null);
               Client.app.friends().self().setLevel(-1);
               Iterator iterator = Client.app.friends().friendIndex().getAll().iterator();

               while(iterator.hasNext()) {
                  FriendEntry friend = (FriendEntry)iterator.next();
                  friend.setLevel(-1);
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         };
         // Both SimpleNode and ModeHolder events clear the registry through the shared
         // clearRegistry runnable.
         EventHub.bus.register(SimpleNode.class, (event) -> {
            clearRegistry.run();
         });
         EventHub.bus.register(ModeHolder.class, (event) -> {
            clearRegistry.run();
         });
         EventHub.bus.register(ConfigEvent.class, (event) -> {
            // getOrCreate builds a FriendEntry from the event's user only when the index has no
            // entry for that id, so the new config always points at the indexed entry.
            ConfigHolder holder = new ConfigHolder(Client.app.friends().friendIndex().getOrCreate(event.getUser().getId(), () -> {
               return new FriendEntry(event.getUser());
            }));
            Client.app.friends().registries().addConfig(holder);
         });
         EventHub.bus.register(FlaggedHolder.class, (event) -> {
            try {
               // The entry is fetched or created even though this event only removes its config.
               // When the registry has no config for it, nothing changes.
               ConfigHolder holder = Client.app.friends().registries().getConfigFor(Client.app.friends().friendIndex().getOrCreate(event.getContext2().getId(), () -> {
                  return new FriendEntry(event.getContext2());
               }));
               if(holder == null) {
                  return;
               }

               Client.app.friends().registries().removeConfig(holder);
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // Pending entries change only while a registry is active. Add and remove events that
         // arrive without one are dropped.
         EventHub.bus.register(WrappedHolder.class, (event) -> {
            try {
               EntryRegistry registry = Client.app.friends().registries().getCurrentRegistry();
               if(registry == null) {
                  return;
               }

               registry.addPending(event.getValue());
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         EventHub.bus.register(ConfigHolderEvent.class, (event) -> {
            try {
               EntryRegistry registry = Client.app.friends().registries().getCurrentRegistry();
               if(registry == null) {
                  return;
               }

               registry.removePending(event.getEntry());
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // For an ADD change, the owner moves from pending to a full entry, takes the owner's note
         // and triggers a party notice shown for 3000 ms. For any other change the owner is
         // removed; when the owner is self, the whole registry is cleared with clearRegistry
         // instead. Every non-ADD change leaves the entry at level -1.
         EventHub.bus.register(ResolvedHolder.class, (event) -> {
            try {
               EntryRegistry registry = Client.app.friends().registries().getCurrentRegistry();
               if(registry == null) {
                  return;
               }

               FriendEntry friend = Client.app.friends().friendIndex().getOrCreate(event.getOwner().getUserId(), () -> {
                  return new FriendEntry(event.getOwner());
               });
               if(event.getChangeType() == ChangeType.ADD) {
                  registry.removePending(friend);
                  registry.addEntry(friend);
                  friend.setNote(event.getOwner().getNote());
                  // The notice text is the friend's display name followed by a decoded text
                  // constant.
                  Client.app.notifier().show(friend.getDisplayName() + stringSite0(5558, 325867628453569L), "", NotificationType.FRIENDS_PARTY_GENERAL, 3000L);
               } else {
                  if(friend.equals(Client.app.friends().self())) {
                     clearRegistry.run();
                  } else {
                     registry.removeEntry(friend);
                  }

                  friend.setLevel(-1);
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // Only a user already present in the active registry can become its current entry; anyone
         // else is ignored.
         EventHub.bus.register(FriendRemovedEvent.class, (event) -> {
            try {
               EntryRegistry registry = Client.app.friends().registries().getCurrentRegistry();
               if(registry == null) {
                  return;
               }

               FriendEntry member = registry.findEntryFor(event.getUserId());
               if(member == null) {
                  return;
               }

               registry.setCurrent(member);
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         EventHub.bus.register(RosterEntryEvent.class, (event) -> {
            try {
               EntryRegistry registry = Client.app.friends().registries().getCurrentRegistry();
               if(registry == null) {
                  return;
               }

               FriendEntry member = registry.findEntryFor(event.getUserId());
               if(member == null) {
                  return;
               }

               Stage2 stage = new Stage2(event.getScreen());
               // When the event's user is self, the observer is bound to the shared self entry
               // rather than to the registry's member entry.
               if(event.getUserId().equals(Client.app.friends().self().getId())) {
                  registry.addObserver(new StageObserver(Client.app.friends().self(), stage));
               } else {
                  registry.addObserver(new StageObserver(member, stage));
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         EventHub.bus.register(RuleEvent.class, (event) -> {
            try {
               EntryRegistry registry = Client.app.friends().registries().getCurrentRegistry();
               if(registry == null) {
                  return;
               }

               // The container is looked up in the registry settings by the event key. Keys with
               // no container are ignored.
               ModuleContainer container = (ModuleContainer)registry.getSettings().get(event.getKey());
               if(container != null) {
                  container.setGuard(event.getValue());
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         // This handler and the three after it update indexed friends only and drop unknown ids.
         // SizedHandle and NameEvent both set the display name, while NamedTimedEntry sets the
         // alias.
         EventHub.bus.register(StatusEvent.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friends().friendIndex().lookup(event.getUserId());
               if(friend != null) {
                  friend.updateEntry(event.getState(), event.getValue());
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         EventHub.bus.register(SizedHandle.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friends().friendIndex().lookup(event.getUserId());
               if(friend != null) {
                  friend.setDisplayName(event.getName());
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         EventHub.bus.register(NameEvent.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friends().friendIndex().lookup(event.getUserId());
               if(friend != null) {
                  friend.setDisplayName(event.getName());
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
         EventHub.bus.register(NamedTimedEntry.class, (event) -> {
            try {
               FriendEntry friend = Client.app.friends().friendIndex().lookup(event.getUserId());
               if(friend != null) {
                  friend.setAlias(event.getName());
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         });
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Starts the dispatcher with JsonClient's label. The callback always switches the main screen
    * to the dial state first. It then maps SUCCESSFUL to ONLINE and FAILED to OFFLINE; any other
    * status leaves the connection state unchanged.
    */
   private void startup() {
      String label = JsonClient.getLabel();
      NetworkClient.getInstance().getDispatcher().startup(label, (result) -> {
         try {
            Preferences.getModule(MainScreen.class).switchToDialState();
            if(result.getStatus() == ResultCode.SUCCESSFUL) {
               this.setConnectionState(ConnectionState.ONLINE);
            } else if(result.getStatus() == ResultCode.FAILED) {
               this.setConnectionState(ConnectionState.OFFLINE);
            }
         } catch (Throwable thrown) {
            throw rethrow(thrown);
         }
      });
   }

   /**
    * Makes sure an indexed FriendEntry exists for the item, attaches the item as its session,
    * stores it and registers it on the friends bus. The profile's subscription map is keyed by the
    * id's key; with no entry there, the friend's subscribed flag keeps its current value.
    */
   private void registerConfiguredItem(ConfiguredItem hisss) {
      FriendEntry friend = Client.app.friends().friendIndex().getOrCreate(hisss.getItem().getId(), () -> {
         return new FriendEntry(hisss.getItem());
      });
      friend.setSession(hisss.getItem());
      Client.app.friendStore().store(friend);
      Client.app.friends().bus().register(friend);
      Boolean subscribed;
      if((subscribed = (Boolean)this.getAccountState().getProfile().getSubscriptions().get(friend.getId().getKey())) != null) {
         friend.setSubscribed(subscribed.booleanValue());
      }

   }

   /**
    * Only a change into OFFLINE from another state refreshes the friends and resets the session
    * screen. Setting OFFLINE again does nothing extra. Because the constructor starts in OFFLINE,
    * an OFFLINE call made before any other state also skips this step.
    */
   public void setConnectionState(ConnectionState state) {
      try {
         if(state == ConnectionState.OFFLINE && this.connectionState != state) {
            try {
               Client.app.friends().refresh();
               Preferences.getModule(MainScreen.class).resetSession();
            } catch (GameException e) {
               throw wrap(e);
            }
         }

         this.connectionState = state;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   /**
    * One of the callbacks reconnect passes to NetworkClient.connect. It starts the connector only
    * while initialized is still false, then runs startup and resets retryCount, so the next
    * failure waits 5 seconds again.
    */
   private void onConnected() {
      try {
         try {
            if(!this.initialized) {
               this.connector.start();
            }
         } catch (GameException e) {
            throw wrap(e);
         }

         this.initialized = true;
         this.startup();
         this.retryCount = 0;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Waits with a growing delay, capped at 30 seconds, and then tries to connect again.
   private void retryCheck() {
      // An outdated client changes nothing and is never retried. An outdated server keeps its
      // state and is retried after the 30 second maximum.
      ConnectionState state = this.connectionState;
      if(state != ConnectionState.OUTDATED_CLIENT) {
         if(state != ConnectionState.OUTDATED_SERVER) {
            this.setConnectionState(ConnectionState.OFFLINE);
         }

         // A login from another location shows a notice and stops the retry chain; reconnect must
         // then be called from elsewhere.
         if(this.sessionStatus == DisconnectReason.LOGGED_IN_FROM_ANOTHER_LOCATION) {
            Preferences.getModule(MainScreen.class).showLoggedInElsewhere();
            return;
         }

         if(!this.reconnectEnabled) {
            int delay;
            // Example: the first failure raises retryCount to 1 and waits 5 s, and the sixth waits
            // 30 s. The seventh computes 35 s, which is capped to 30.
            if((delay = ++this.retryCount * 5) > 30 || state == ConnectionState.OUTDATED_SERVER) {
               delay = 30;
            }

            try {
               delay *= 1000;
               // The deadline is published before sleeping so callers of getRetryDeadline can show
               // when the next attempt starts. It is reset to -1 once reconnect has been called.
               this.retryDeadline = System.currentTimeMillis() + (long)delay;
               // The sleep blocks the thread that invoked retryCheck for the whole delay.
               Thread.sleep((long)delay);
            } catch (InterruptedException e) {
               // An interrupt only ends the wait early; the retry below still runs.
               e.printStackTrace();
            }

            this.reconnect();
            this.retryDeadline = -1L;
         }
      }
   }

   /**
    * Resolves the method described by the decoded entry for this key. The entry holds an owner
    * class key, a name and one key per type, each followed by character 8, with class keys written
    * in base 36. It searches the owner's superclass chain, then the interfaces of each class on
    * it, caches the Method in methodCache and returns it. If nothing matches, it throws a
    * RuntimeException that describes the wanted signature.
    */
   private static Method findDeclaredMethod56(long key) {
      int index = decodeStringIndex(key);
      Object cached = methodCache[index];
      if(cached instanceof String) {
         String entry = stringTable[index];
         int separator = entry.indexOf(8);
         Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
         ++separator;
         int nameEnd = entry.indexOf(8, separator);
         String name = entry.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name, one per type, so every type key must end with a
         // separator. Example: an entry with owner o, name n and types x, y, z counts 3 types,
         // making x and y the parameters and z the return type.
         do {
            ++typeCount;
            ++position;
         } while((position = entry.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         // The last type listed in the entry is the return type.
         Class returnType = null;
         int start = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = entry.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
            if(i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First pass: the declared methods of the owner and of each superclass, up to
         // java.lang.Object.
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               methodCache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(274710561174882L);
               break;
            }
         }

         current = owner;

         // Second pass: the interfaces of each class on that chain, each searched recursively
         // through its own superinterfaces.
         while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     methodCache[index] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(274710561174882L);
            }
         }

         // Reached only when neither pass finds a match. The message lists the owner, return type,
         // name and parameter types in declaration order.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if(i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }

      return (Method)cached;
   }

   public void setReconnectEnabled(boolean reconnectEnabled) {
      this.reconnectEnabled = reconnectEnabled;
   }

   /**
    * Returns the first declared field with this name and exactly this type, or null. Fields that
    * are only inherited are not seen here.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int length = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < length; ++i) {
         Field field;
         if((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Slot 1 holds Integer.TYPE as a Class, so resolveClass returns it without a lookup. Because
    * stringTable[1] is also set, decodeStringIndex skips that slot. The other four slots hold
    * String values, so they count as still encoded.
    */
   private static void initStringTable() {
      Object[] cache = methodCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      stringTable[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Bootstrap for a dynamic call site. Its first target collects all call arguments into an
    * Object[] and passes them to the handle from lookupHandle1, after the lookup, site, name and
    * type that were inserted in front. That handle's type matches bootstrapTarget, which swaps in
    * the real target on first use.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = lookupHandle1();
         MethodHandle bound = MethodHandles.insertArguments(handle.asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type});
         MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         // Any failure while building the first target becomes a RuntimeException whose message
         // carries the call name and type.
         throw new RuntimeException(new StringBuilder("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Returns the exception unchanged so callers can throw it in one statement.
    */
   private static Exception wrap(Exception e) {
      return e;
   }

   /**
    * Begins a connection attempt unless the current state says it cannot connect. It clears the
    * session status, sets CONNECTING and connects on a new thread so the caller is not blocked.
    * onConnected and retryCheck are passed as callbacks, and a retry calls back into this method,
    * so the chain continues until a connection succeeds or retryCheck stops it.
    */
   public void reconnect() {
      try {
         try {
            if(!this.connectionState.isConnectable()) {
               return;
            }
         } catch (GameException e) {
            throw wrap(e);
         }

         this.setSessionStatus((DisconnectReason)null);
         this.setConnectionState(ConnectionState.CONNECTING);
         (new Thread(() -> {
            try {
               // Cleared before each attempt, so a failure of this attempt is retried by
               // retryCheck unless the flag is set again meanwhile.
               this.reconnectEnabled = false;
               NetworkClient.getInstance().connect(this::onConnected, this::retryCheck);
            } catch (Exception e) {
               e.printStackTrace();
            }
         })).start();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Field counterpart of findMethodInInterfaces: it checks the declared fields first, then the
    * superinterfaces depth first, and returns null when none match.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findFieldInInterfaces(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   public Timer getConnector() {
      return this.connector;
   }

   public InputController getAccountState() {
      return this.accountState;
   }

   /**
    * Starts OFFLINE with no retry waiting (-1) and registration CONNECTING; started and
    * registering begin false.
    */
   public SessionManager() {
      this.connectionState = ConnectionState.OFFLINE;
      this.initialized = false;
      this.reconnectEnabled = false;
      this.retryDeadline = -1L;
      this.connector = new Timer();
      this.accountState = new InputController();
      this.registering = false;
      this.registrationState = RegistrationState.CONNECTING;
   }

   /**
    * A method matches on its name, its return type by identity, its parameter count and each
    * parameter type by identity, so boxed and primitive types never match each other. Setting
    * types to null marks a mismatch found in the inner loop.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods;
      int length = (methods = owner.getDeclaredMethods()).length;

      for(int i = 0; i < length; ++i) {
         Method method;
         if((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types;
            if((types = method.getParameterTypes()).length == parameterCount) {
               for(int j = 0; j < parameterCount; ++j) {
                  if(types[j] != parameterTypes[j]) {
                     types = null;
                     break;
                  }
               }

               if(types != null) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   /**
    * Loads the class named by the decoded entry with Class.forName and caches it in methodCache. A
    * failure becomes a RuntimeException carrying only the original exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeStringIndex(key);
      Object cached = methodCache[index];
      Class resolved;

      try {
         if(cached instanceof String) {
            resolved = Class.forName(stringTable[index]);
            methodCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   public boolean isReconnectEnabled() {
      return this.reconnectEnabled;
   }

   public void setSessionStatus(@Nullable DisconnectReason sessionStatus) {
      this.sessionStatus = sessionStatus;
   }

   @Nullable
   public DisconnectReason getSessionStatus() {
      return this.sessionStatus;
   }

   // The first character of the name selects the kind of handle: field getter/setter, static or virtual method.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         Class owner;
         String memberName;
         // Kinds 240, 69, 84 and 71 name fields: getter, setter, static getter and static setter.
         // Any other kind names a method: 254 is virtual, 97 is static, and anything else is a
         // special call with the owner as caller.
         if(kind != 240 && kind != 69 && kind != 84 && kind != 71) {
            method = findDeclaredMethod56(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 254) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if(kind == 97) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            Class fieldType = field.getType();
            if(kind == 240) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if(kind == 69) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if(kind == 84) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Adds a long parameter back at the end and ignores it, so the handle's shape lines up
         // with the call site, whose last parameter is the member key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the exception class, the member resolved so far (or null) and the
         // exception text; the original cause is not attached.
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public long getRetryDeadline() {
      return this.retryDeadline;
   }

   // Decodes the packed table entry addressed by the key in place and returns its slot.
   private static int decodeStringIndex(long key) {
      int index;
      Object encoded;
      // The slot is the top 18 bits of the key.
      if(stringTable[index = (int)(key >>> 46)] != null) {
         return index;
      } else if(!((encoded = methodCache[index]) instanceof String)) {
         return index;
      } else {
         // Bits 42 to 47 pick one of 64 offsets from the fixed table below; selector 63 falls to
         // the default case.
         int selector = (int)(key >>> 42 & 63L);
         int shift;
         switch(selector) {
         case 0:
            shift = 0;
            break;
         case 1:
            shift = 11;
            break;
         case 2:
            shift = 8;
            break;
         case 3:
            shift = 2;
            break;
         case 4:
            shift = 15;
            break;
         case 5:
            shift = 21;
            break;
         case 6:
            shift = 57;
            break;
         case 7:
            shift = 6;
            break;
         case 8:
            shift = 25;
            break;
         case 9:
            shift = 47;
            break;
         case 10:
            shift = 24;
            break;
         case 11:
            shift = 59;
            break;
         case 12:
            shift = 19;
            break;
         case 13:
            shift = 34;
            break;
         case 14:
            shift = 22;
            break;
         case 15:
            shift = 45;
            break;
         case 16:
            shift = 17;
            break;
         case 17:
            shift = 36;
            break;
         case 18:
            shift = 56;
            break;
         case 19:
            shift = 28;
            break;
         case 20:
            shift = 27;
            break;
         case 21:
            shift = 1;
            break;
         case 22:
            shift = 31;
            break;
         case 23:
            shift = 4;
            break;
         case 24:
            shift = 23;
            break;
         case 25:
            shift = 29;
            break;
         case 26:
            shift = 30;
            break;
         case 27:
            shift = 33;
            break;
         case 28:
            shift = 62;
            break;
         case 29:
            shift = 37;
            break;
         case 30:
            shift = 60;
            break;
         case 31:
            shift = 49;
            break;
         case 32:
            shift = 26;
            break;
         case 33:
            shift = 16;
            break;
         case 34:
            shift = 50;
            break;
         case 35:
            shift = 52;
            break;
         case 36:
            shift = 39;
            break;
         case 37:
            shift = 44;
            break;
         case 38:
            shift = 58;
            break;
         case 39:
            shift = 10;
            break;
         case 40:
            shift = 43;
            break;
         case 41:
            shift = 14;
            break;
         case 42:
            shift = 9;
            break;
         case 43:
            shift = 46;
            break;
         case 44:
            shift = 40;
            break;
         case 45:
            shift = 48;
            break;
         case 46:
            shift = 51;
            break;
         case 47:
            shift = 7;
            break;
         case 48:
            shift = 3;
            break;
         case 49:
            shift = 13;
            break;
         case 50:
            shift = 61;
            break;
         case 51:
            shift = 41;
            break;
         case 52:
            shift = 42;
            break;
         case 53:
            shift = 12;
            break;
         case 54:
            shift = 53;
            break;
         case 55:
            shift = 38;
            break;
         case 56:
            shift = 63;
            break;
         case 57:
            shift = 55;
            break;
         case 58:
            shift = 32;
            break;
         case 59:
            shift = 35;
            break;
         case 60:
            shift = 5;
            break;
         case 61:
            shift = 20;
            break;
         case 62:
            shift = 18;
            break;
         default:
            shift = 54;
         }

         int offset = shift;
         int i = 0;

         int[] masks;
         for(masks = new int[6]; i < masks.length; ++i) {
            // Each of the six 7-bit groups in the low 42 bits, highest first, minus the offset
            // modulo 128 becomes one mask. Example: a group of 5 with offset 11 gives -6, which is
            // corrected to 122.
            int mask = (int)(key >>> 7 * (5 - i) & 127L) - offset;
            if(mask < 0) {
               mask += 128;
            }

            masks[i] = mask;
         }

         char[] chars = ((String)encoded).toCharArray();

         for(i = 0; i < chars.length; ++i) {
            int mask;
            // The masks repeat every six characters. A zero mask, which comes from a group equal
            // to the offset, stops decoding at that position and leaves the remaining characters
            // unchanged.
            if((mask = masks[i % masks.length]) == 0) {
               break;
            }

            chars[i] ^= mask;
         }

         // stringTable now holds the decoded text, while methodCache still holds the String, which
         // tells the resolvers the slot is not yet resolved.
         stringTable[index] = new String(chars);
         return index;
      }
   }

   public ConnectionState getConnectionState() {
      return this.connectionState;
   }

   /**
    * Resolves a field from an entry made of an owner key, a separator, the name, a separator and a
    * type key, with the keys in base 36. At each class from the owner upward it tries the declared
    * fields, then the interfaces recursively. The first match is cached and returned; otherwise a
    * RuntimeException names the wanted field.
    */
   private static Field resolveField(long key) {
      int index = decodeStringIndex(key);
      Object cached = methodCache[index];
      if(cached instanceof String) {
         String entry = stringTable[index];
         int separator = entry.indexOf(8);
         Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
         // The name starts after the first separator, and separator is moved to the second one
         // inside the same expression, so the type key starts right after it.
         String name = entry.substring(++separator, separator = entry.indexOf(8, separator));
         Class type = resolveClass(Long.parseLong(entry.substring(++separator), 36));
         Class current = owner;

         while(true) {
            Field field;
            if((field = findDeclaredField(current, name, type)) != null) {
               methodCache[index] = field;
               return field;
            }

            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if((field = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                     methodCache[index] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(274710561174882L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)cached;
      }
   }

   /**
    * The generic cast lets any Throwable, checked ones included, be thrown without a declaration.
    * The RuntimeException return type only lets callers write throw rethrow(...) so the compiler
    * sees the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Decodes an encrypted string constant through a lazily linked call site.
   private static String stringSite0(int id, long key) {
      // Cell 0 keeps this site. The first caller links it through the bootstrap handle and stores
      // either the site or the LinkageError, so every later call gets the same site or rethrows
      // the same error.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) returning String;
         // CallSiteLinkage.site checks this against stringType1 when linking.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Finds the static method whose type matches bootstrap, (Lookup, String, MethodType) returning
    * CallSite, and keeps it in cell 1. A lookup failure is turned into a LinkageError that every
    * later call rethrows.
    */
   private static MethodHandle bootstrapHandle0() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SessionManager.class, "", bootstrapType0()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType1() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Keeps in cell 2 the static method whose type, from lookupType2, matches bootstrapTarget;
    * failures are stored as for cell 1.
    */
   private static MethodHandle lookupHandle1() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(SessionManager.class, "", lookupType2()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(2, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType lookupType2() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same linking as stringSite0, but kept in cell 3.
    */
   private static String stringSite1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking as stringSite0, but kept in cell 4.
    */
   private static String stringSite2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking as stringSite0, but kept in cell 5.
    */
   private static String stringSite3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Holds each lazily linked call site or the error its linking produced.
   private static final class CallSiteLinkage {
      /**
       * Cells 0, 3, 4 and 5 hold the string call sites, cell 1 holds the bootstrap handle and cell
       * 2 the target handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first stored result wins. A thread that linked at the
       * same time gets the winner's entry back, so all callers share one site or one error.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with the lookup, name and type, and checks that it returned a
       * CallSite whose target type equals the requested type in argument 2. Errors pass through
       * unchanged; any other throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made;
            if(!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap whose first parameter is a Lookup and passes its result through identity
       * for the class in argument 2, which casts the value to that class. Any other bootstrap
       * shape is rejected with a BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective lookup failure into the matching LinkageError. The checks run in order
       * and the last match wins, with IncompatibleClassChangeError as the fallback. A LinkageError
       * cause is returned as it is; otherwise the new error keeps the cause, or the exception
       * itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(!(thrown.getCause() instanceof LinkageError)) {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         } else {
            return (LinkageError)thrown.getCause();
         }
      }

      /**
       * Same unchecked throw as rethrow, used by the string call sites to pass on whatever the
       * target throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
