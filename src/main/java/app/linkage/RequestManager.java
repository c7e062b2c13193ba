/*
 * Tracks friend requests in two insertion-ordered maps keyed by session: incoming
 * DefaultResourceCache entries and outgoing ViewHandler entries. Each add and remove of those two
 * types is mirrored onto the panel that getEventBus returns. Accept, decline and cancel remove a
 * request first, dispatch the answer through the network client, and put the request back when the
 * reported outcome is not the expected one. A static section turns packed long keys into classes,
 * fields and methods, then into method handles that bootstrap and bootstrapInvoke install into
 * mutable call sites on first use. Linkage cells hold each lazily built handle, or its failure,
 * exactly once.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * Keeps track of the incoming and outgoing friend requests and sends the
 * answers to them.
 */
public class RequestManager {
   
   /**
    * Outgoing requests keyed by the session they target; insertion order is kept, so
    * getAllRequests and clearRequests visit entries oldest first. addRequest and removeRequest
    * lock on this map while writing.
    */
   private final Map<Session4, ViewHandler> outgoingRequests = new LinkedHashMap<>();
   
   /**
    * Incoming requests keyed by the sending session, ordered and locked the same way as the
    * outgoing map.
    */
   private final Map<Session4, DefaultResourceCache> incomingRequests = new LinkedHashMap<>();
   
   /**
    * Removes the specified request from the respective
    * request list.
    * @param req The request to remove.
    */
   public void removeRequest(ResourceCache req) {
       // The runtime type picks the map, and an object of any other ResourceCache type is ignored.
       // The map entry and the panel item are removed under one lock, so a concurrent add for the
       // same direction cannot interleave between them.
       if(req instanceof DefaultResourceCache) {
           synchronized(incomingRequests) {
               // getCached() is the same key that addRequest stored the request under.
               incomingRequests.remove(req.getCached());
               getEventBus().removeItem(req);
           }
       } else if(req instanceof ViewHandler) {
           synchronized(outgoingRequests) {
               outgoingRequests.remove(req.getCached());
               getEventBus().removeItem(req);
           }
       }
   }
   
   /**
    * Five shared slots, indexed by the top bits of a key. Each slot starts as a string or a Class,
    * and the resolve methods replace a string with the resolved Class, Field or Method, so later
    * lookups skip parsing.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded text for each slot; decodeSlot fills an entry once, and a non-null entry marks that
    * slot as already decoded.
    */
   private static final String[] cachedStrings = new String[5];

   // Looks up the field described by the decoded entry for the key and caches it.
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cell = cache[slot];
      if(cell instanceof String) {
         String spec = cachedStrings[slot];
         // The spec has three parts split by char 8: the owner key in base 36, the field name, and
         // the field type key in base 36 up to the end. For example, "k\bcount\bz" gives owner key
         // 20, name "count" and type key 35.
         int separator = spec.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         int start = separator + 1;
         separator = spec.indexOf(8, start);
         String fieldName = spec.substring(start, separator);
         separator++;
         Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(separator), 36));
         // Per class, the search tries declared fields first, then each interface depth-first,
         // then moves to the superclass. It stops once java.lang.Object has been searched; a null
         // superclass switches to the class resolved from a fixed key.
         for(Class<?> scope = owner;;) {
            Field found = findDeclaredField(scope, fieldName, fieldType);
            if(found != null) {
               // Replacing the string in the slot makes the next call for this key return through
               // the cast at the end.
               cache[slot] = found;
               return found;
            }
            Class<?>[] interfaces = scope.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; i++) {
                  Field inherited = findInterfaceField(interfaces[i], fieldName, fieldType);
                  if(inherited != null) {
                     cache[slot] = inherited;
                     return inherited;
                  }
               }
            }
            if(scope.getName().equals("java.lang.Object")) {
               break;
            }
            if((scope = scope.getSuperclass()) == null) {
               scope = resolveClass(244194226753252L);
            }
         }
         // When nothing matches, the RuntimeException names the owner, the field type and the
         // field name.
         StringBuffer error = new StringBuffer();
         error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
         throw new RuntimeException(error.toString());
      }
      return (Field)cell;
   }

   /**
    * Run from the static initializer before any lookup. Slot 1 starts as a Class, so resolveClass
    * returns it directly, while the other slots start as strings and are resolved on demand.
    */
   private static void initConstants() {
      cache[0] = "";
      cache[1] = int.class;
      cachedStrings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static GameException unwrapException(GameException wrapped) {
      // Returns its argument unchanged.
      return wrapped;
   }

   // Builds the handle for a call site; the first character of the access string selects the kind of lookup.
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite siteOwner, String access, MethodType type, long key) {
      char op = access.charAt(0);
      Method selected = null;
      Field selectedField = null;
      try {
         // Codes 213, 217, 193 and 248 resolve a field; any other first character resolves a
         // method, and tag then holds whichever member was found.
         Member tag = op == 213 || op == 217 || op == 193 || op == 248 ? (selectedField = resolveField(key)) : (selected = resolveMethod(key));
         Class<?> owner = tag.getDeclaringClass();
         String identifier = tag.getName();
         MethodHandle handle;
         if(tag instanceof Field) {
            Class<?> valueType = selectedField.getType();
            // 213 gives an instance getter, 217 an instance setter, 193 a static getter, and any
            // other field code a static setter.
            if(op == 213) {
               handle = caller.findGetter(owner, identifier, valueType);
            } else if(op == 217) {
               handle = caller.findSetter(owner, identifier, valueType);
            } else if(op == 193) {
               handle = caller.findStaticGetter(owner, identifier, valueType);
            } else {
               handle = caller.findStaticSetter(owner, identifier, valueType);
            }
         } else {
            MethodType methodType = MethodType.methodType(selected.getReturnType(), selected.getParameterTypes());
            // 230 gives a virtual handle, 111 a static one, and any other method code a special
            // handle with the owner as the calling class.
            if(op == 230) {
               handle = caller.findVirtual(owner, identifier, methodType);
            } else if(op == 111) {
               handle = caller.findStatic(owner, identifier, methodType);
            } else {
               handle = caller.findSpecial(owner, identifier, methodType, owner);
            }
         }
         // The call site's last parameter is the long key, which the member does not take.
         // dropArguments inserts an ignored long at that position. For example, a site of type
         // (Object,long)Object has a count of 2, so a getter (Owner)Type becomes (Owner,long)Type.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch(Exception ex) {
         // Any lookup failure is rethrown unchecked, with the exception class, the member (or "
         // null " if none was resolved) and the exception text.
         StringBuilder error = new StringBuilder();
         Object tag = selectedField != null ? selectedField : selected != null ? selected : " null ";
         error.append(ex.getClass().getName()).append(" : ").append(tag).append(" : ").append(ex.toString());
         throw new RuntimeException(error.toString());
      }
   }

   /**
    * Depth-first over the interface graph: the type's own declared methods first, then each
    * super-interface in getInterfaces order, returning the first match or null.
    */
   private static Method findInterfaceMethod(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if(found != null) {
         return found;
      }
      Class<?>[] interfaces = type.getInterfaces();
      if(interfaces != null) {
         for(int i = 0; i < interfaces.length; i++) {
            Method inherited = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
            if(inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   // Looks up the method described by the decoded entry for the key and caches it.
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object cell = cache[slot];
      if(cell instanceof String) {
         // Method specs list the owner key and name, then one base-36 type key per parameter and
         // finally the return type key, each followed by char 8.
         String spec = cachedStrings[slot];
         int separator = spec.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         int start = separator + 1;
         separator = spec.indexOf(8, start);
         String name = spec.substring(start, separator);
         int count = -1;
         start = separator;
         // Counts the type keys after the name. For "o\bn\bp\br\b", the separator after the name
         // is at 3, the loop finds 5 and 7 and then -1, and count ends at 2: one parameter key and
         // one return key.
         do {
            count++;
            start++;
         } while((start = spec.indexOf(8, start)) > -1);
         Class<?>[] paramTypes = new Class[count - 1];
         Class<?> returnType = null;
         start = separator + 1;
         // Every key is parsed into returnType, but only the first count - 1 are kept as
         // parameters, so the last key parsed remains the return type.
         for(int i = 0; i < count; i++) {
            separator = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, separator), 36));
            if(i < paramTypes.length) {
               paramTypes[i] = returnType;
            }
            start = separator + 1;
         }
         Class<?> scope;
         // First pass: declared methods along the superclass chain only. It ends at
         // java.lang.Object or when a superclass is null.
         for(scope = owner;;) {
            Method found = findDeclaredMethod(scope, name, returnType, paramTypes.length, paramTypes);
            if(found != null) {
               cache[slot] = found;
               return found;
            }
            if(scope.getName().equals("java.lang.Object")) {
               break;
            }
            if((scope = scope.getSuperclass()) == null) {
               scope = resolveClass(244194226753252L);
               break;
            }
         }
         // Second pass: the interfaces of each class in the chain, searched depth-first, used only
         // if the class chain held no match.
         for(scope = owner;;) {
            Class<?>[] interfaces = scope.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; i++) {
                  Method inherited = findInterfaceMethod(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                  if(inherited != null) {
                     cache[slot] = inherited;
                     return inherited;
                  }
               }
            }
            if(scope.getName().equals("java.lang.Object")) {
               break;
            }
            if((scope = scope.getSuperclass()) == null) {
               scope = resolveClass(244194226753252L);
            }
         }
         StringBuffer error = new StringBuffer();
         // The message lists owner, return type, name and the comma-separated parameter type
         // names.
         error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         for(int i = 0; i < paramTypes.length; i++) {
            error.append(paramTypes[i].getName());
            if(i + 1 < paramTypes.length) {
               error.append(", ");
            }
         }
         error.append(')');
         throw new RuntimeException(error.toString());
      }
      return (Method)cell;
   }
   
   public void removeRequestById(final long cached) {
       // Matches getSessionKey by value, reading the maps without locks. Incoming is checked
       // first, and when a match is found there, outgoing is not searched.
       ResourceCache req = incomingRequests.values().stream().filter(s -> s.getSessionKey() == cached).findFirst().orElse(null);
       if(req != null) {
           removeRequest(req);
       } else {
           req = outgoingRequests.values().stream().filter(s -> s.getSessionKey() == cached).findFirst().orElse(null);
           if(req == null) {
               return;
           }
           removeRequest(req);
       }
   }

   /**
    * If the slot is still a string, the class is loaded by the decoded name and stored in the
    * slot; any failure surfaces as a RuntimeException carrying only the exception text.
    */
   private static Class<?> resolveClass(long key) {
      Object cell = null;
      int slot = decodeSlot(key);
      Object entry = cache[slot];
      try {
         if(entry instanceof String) {
            cell = Class.forName(cachedStrings[slot]);
            cache[slot] = cell;
         } else {
            cell = entry;
         }
      } catch(Exception ex) {
         throw new RuntimeException(ex.toString());
      }
      return (Class<?>)cell;
   }

   /**
    * Checks only the fields this class declares, requiring an equal name and the identical type
    * object.
    */
   private static Field findDeclaredField(Class<?> type, String name, Class<?> valueType) {
      Field[] declared = type.getDeclaredFields();
      for(Field field : declared) {
         if(field.getName().equals(name) && field.getType() == valueType) {
            return field;
         }
      }
      return null;
   }

   private static Field findInterfaceField(Class<?> type, String name, Class<?> valueType) {
      Field found = findDeclaredField(type, name, valueType);
      if(found != null) {
         return found;
      }
      Class<?>[] interfaces = type.getInterfaces();
      if(interfaces != null) {
         for(int i = 0; i < interfaces.length; i++) {
            Field inherited = findInterfaceField(interfaces[i], name, valueType);
            if(inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * First method in getDeclaredMethods order with equal name, identical return type and identical
    * parameter types in order; inherited methods are not checked here.
    */
   private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method[] methods = type.getDeclaredMethods();
      for(Method method : methods) {
         if(!method.getName().equals(name) || method.getReturnType() != returnType) {
            continue;
         }
         Class<?>[] params = method.getParameterTypes();
         if(params.length != paramCount) {
            continue;
         }
         int i = 0;
         while(i < paramCount) {
            if(params[i] != paramTypes[i]) {
               break;
            }
            i++;
         }
         if(i == paramCount) {
            return method;
         }
      }
      return null;
   }

   /**
    * Gets a request for a session key.
    * @param session The session key.
    * @return The request if available, else null.
    */
   @Nullable
   public ResourceCache getRequest(Session4 session) {
      // Incoming wins: when a session has entries in both maps, the incoming request is returned.
      ResourceCache req = incomingRequests.get(session);
      if(req != null) {
          return req;
      }
      req = outgoingRequests.get(session);
      return req;
   }

   /**
    * Checks if we have an outgoing request for the session key.
    * @param session The session key.
    * @return If we have a request for the session key.
    */
   public boolean hasOutgoingRequest(Session4 session) {
      // Reads the map without taking its lock.
      return outgoingRequests.containsKey(session);
   }

   /**
    * Accepts a specified request.
    * @param req The request to accept.
    */
   public void acceptIncomingRequest(DefaultResourceCache req) {
       // Removed before dispatching, so the list and panel drop it at once. The callback re-adds
       // it to the incoming side unless the outcome is ACCEPTED.
       removeRequest(req);
       NetworkClient.getInstance().getDispatcher().dispatch(req.getSessionKey(), true, out -> {
           if(out.getOutcome() != ResultCode2.ACCEPTED) {
               addRequest(req);
           }
       });
   }

   /**
    * Declines a specified request.
    * @param req The request to decline.
    */
   public void declineIncomingRequest(DefaultResourceCache req) {
       removeRequest(req);
       // Sends false, and restores the request unless the outcome is DECLINED.
       NetworkClient.getInstance().getDispatcher().dispatch(req.getSessionKey(), false, out -> {
           if(out.getOutcome() != ResultCode2.DECLINED) {
               addRequest(req);
           }
       });
   }

   /**
    * Sends the same false answer as a decline; on any other outcome than DECLINED, addRequest
    * routes the ViewHandler back into the outgoing map.
    */
   public void cancelOutgoingRequest(ViewHandler req) {
       removeRequest(req);
       NetworkClient.getInstance().getDispatcher().dispatch(req.getSessionKey(), false, out -> {
           if(out.getOutcome() != ResultCode2.DECLINED) {
               addRequest(req);
           }
       });
   }

   public @UnmodifiableView Set<ResourceCache> getIncomingRequests() {
       // Builds a fresh set in insertion order from the current values, so changing it does not
       // touch the map.
       return new LinkedHashSet<>(incomingRequests.values());
   }

   public @UnmodifiableView Set<ResourceCache> getAllRequests() {
       // Incoming entries come first, then outgoing; the set drops any request equal to one
       // already added.
       Set<ResourceCache> reqs = new LinkedHashSet<>();
       reqs.addAll(incomingRequests.values());
       reqs.addAll(outgoingRequests.values());
       return reqs;
   }

   public void removeRequestsFor(Session4 session) {
      // Both directions are cleared, and a missing side is skipped.
      DefaultResourceCache in = incomingRequests.get(session);
      if(in != null) {
          removeRequest(in);
      }
      
      ViewHandler out = outgoingRequests.get(session);
      if(out != null) {
         removeRequest(out);
      }
   }
   
   /**
    * Adds a specified request to the respective request list.
    * @param req The request to add.
    */
   public void addRequest(ResourceCache req) {
      // put replaces any earlier request for the same session, and the new request is added to the
      // panel as well.
      if(req instanceof DefaultResourceCache) {
          synchronized(incomingRequests) {
              incomingRequests.put(req.getCached(), (DefaultResourceCache)req);
              getEventBus().addItem(req);
             // The popup shows only when the connector's hasElapsed check with 5000 passes. It
             // stays for 4000 and appends the sender's display name to the decoded text.
             if(SessionManager.INSTANCE.getConnector().hasElapsed(5000l)) {
                    AppContext2.notifications.getNotifier().show(
                        decodeString0(2622, 285545225705051L), 
                        decodeString1(2623, 285545225705051L) + req.getCached().getDisplayName(),
                        LogLevel.FRIENDS_NEW_REQUEST, 4000l
                    );
              }
          }
      } else if(req instanceof ViewHandler) {
          synchronized(outgoingRequests) {
              outgoingRequests.put(req.getCached(), (ViewHandler)req);
              getEventBus().addItem(req);
          }
      }
   }

   /**
    * Clears all requests.
    */
   public void clearRequests() {
      // Iterates over a copy because removeRequest deletes from the map being walked, which would
      // otherwise throw ConcurrentModificationException.
      for(ResourceCache req : new ArrayList<>(incomingRequests.values())) {
          removeRequest(req);
      }

      for(ResourceCache req : new ArrayList<>(outgoingRequests.values())) {
         removeRequest(req);
      }
   }
   
   private LayoutPanel getEventBus() {
       // Looked up on every call, so the panel current at that moment receives the item.
       return Preferences.getModule(MainScreen.class).getSettingsModelRef().getPanel();
   }

   // Decodes the packed entry selected by the key in place and returns its slot.
   private static int decodeSlot(long key) {
      // The slot is the top 18 bits of the key, so keys for this class must give a value below 5.
      int slot = (int)(key >>> 46);
      // Decoding happens once per slot; a slot that was already decoded, or whose cache entry is
      // no longer a string, is returned unchanged.
      if(cachedStrings[slot] != null) {
         return slot;
      }
      Object value = cache[slot];
      if(!(value instanceof String)) {
         return slot;
      }
      int entropy;
      // Bits 42 to 47 select a value from the fixed table below; any field value of 63 falls to
      // the default.
      switch((int)(key >>> 42 & 63)) {
      case 0:
         entropy = 29;
         break;
      case 1:
         entropy = 11;
         break;
      case 2:
         entropy = 36;
         break;
      case 3:
         entropy = 52;
         break;
      case 4:
         entropy = 26;
         break;
      case 5:
         entropy = 55;
         break;
      case 6:
         entropy = 20;
         break;
      case 7:
         entropy = 42;
         break;
      case 8:
         entropy = 47;
         break;
      case 9:
         entropy = 6;
         break;
      case 10:
         entropy = 5;
         break;
      case 11:
         entropy = 2;
         break;
      case 12:
         entropy = 24;
         break;
      case 13:
         entropy = 17;
         break;
      case 14:
         entropy = 53;
         break;
      case 15:
         entropy = 41;
         break;
      case 16:
         entropy = 18;
         break;
      case 17:
         entropy = 54;
         break;
      case 18:
         entropy = 60;
         break;
      case 19:
         entropy = 58;
         break;
      case 20:
         entropy = 19;
         break;
      case 21:
         entropy = 14;
         break;
      case 22:
         entropy = 39;
         break;
      case 23:
         entropy = 32;
         break;
      case 24:
         entropy = 51;
         break;
      case 25:
         entropy = 40;
         break;
      case 26:
         entropy = 1;
         break;
      case 27:
         entropy = 27;
         break;
      case 28:
         entropy = 22;
         break;
      case 29:
         entropy = 31;
         break;
      case 30:
         entropy = 35;
         break;
      case 31:
         entropy = 16;
         break;
      case 32:
         entropy = 34;
         break;
      case 33:
         entropy = 49;
         break;
      case 34:
         entropy = 23;
         break;
      case 35:
         entropy = 56;
         break;
      case 36:
         entropy = 25;
         break;
      case 37:
         entropy = 33;
         break;
      case 38:
         entropy = 46;
         break;
      case 39:
         entropy = 61;
         break;
      case 40:
         entropy = 9;
         break;
      case 41:
         entropy = 63;
         break;
      case 42:
         entropy = 0;
         break;
      case 43:
         entropy = 28;
         break;
      case 44:
         entropy = 4;
         break;
      case 45:
         entropy = 45;
         break;
      case 46:
         entropy = 48;
         break;
      case 47:
         entropy = 13;
         break;
      case 48:
         entropy = 50;
         break;
      case 49:
         entropy = 3;
         break;
      case 50:
         entropy = 37;
         break;
      case 51:
         entropy = 7;
         break;
      case 52:
         entropy = 43;
         break;
      case 53:
         entropy = 59;
         break;
      case 54:
         entropy = 44;
         break;
      case 55:
         entropy = 30;
         break;
      case 56:
         entropy = 12;
         break;
      case 57:
         entropy = 21;
         break;
      case 58:
         entropy = 8;
         break;
      case 59:
         entropy = 10;
         break;
      case 60:
         entropy = 38;
         break;
      case 61:
         entropy = 62;
         break;
      case 62:
         entropy = 15;
         break;
      default:
         entropy = 57;
         break;
      }
      int[] shifts = new int[6];
      // Six 7-bit fields, taken from bits 35 down to 0, each minus the table value, wrapped into 0
      // to 127. For example, a field of 10 and a table value of 29 give 10 - 29 + 128 = 109.
      for(int i = 0; i < 6; i++) {
         int step = (int)(key >>> 7 * (5 - i) & 127) - entropy;
         if(step < 0) {
            step += 128;
         }
         shifts[i] = step;
      }
      char[] chars = ((String)value).toCharArray();
      // Each char is XORed with the offsets in turn, cycling every six chars; the first zero
      // offset stops the loop and leaves the rest as stored.
      for(int i = 0; i < chars.length; i++) {
         int step = shifts[i % shifts.length];
         if(step == 0) {
            break;
         }
         chars[i] = (char)(chars[i] ^ step);
      }
      cachedStrings[slot] = new String(chars);
      return slot;
   }

   private static CallSite bootstrap(MethodHandles.Lookup caller, String access, MethodType type) {
      // The initial target binds caller, site, access string and type, and collects the call's own
      // arguments into an array for bootstrapInvoke. explicitCastArguments adapts it to the site's
      // exact type.
      MutableCallSite siteOwner = new MutableCallSite(type);
      try {
         MethodHandle handle = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, siteOwner, access, type);
         siteOwner.setTarget(MethodHandles.explicitCastArguments(handle, type));
      } catch(Exception ex) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(access).append(" : ").append(type.toString())
               .toString(), ex);
      }
      return siteOwner;
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite siteOwner, String access, MethodType type, Object[] arguments) {
      try {
         // The key is always the call's last argument.
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(caller, siteOwner, access, type, key);
         // The resolved handle becomes the site's target, so only this first call goes through
         // resolution; the same arguments are then spread into it to finish the current call.
         siteOwner.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch(Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * The unchecked generic cast lets a checked Throwable escape without being declared; the
    * RuntimeException return type allows callers to write throw rethrow(error).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
      throw (T)error;
   }

   private static String decodeString0(int siteIndex, long key) {
      // Cell 0 holds this decoder's call site, created on first use. A LinkageError is stored
      // instead, so every later call rethrows that same error.
      Linkage cell = Linkage.cells.get(0);
      if(cell == null) {
         try {
            cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch(LinkageError error) {
            cell = Linkage.keep(0, null, error);
         }
      }
      CallSite site = (CallSite)cell.get();
      try {
         MethodHandle handle = site.getTarget();
         // invokeExact needs the exact (int,long)String type, which Linkage.site checks when the
         // site is built.
         return (String)handle.invokeExact(siteIndex, key);
      } catch(Throwable error) {
         throw Linkage.pass(error);
      }
   }

   private static String decodeString1(int siteIndex, long key) {
      // Same as decodeString0, but with its own call site kept in cell 2.
      Linkage cell = Linkage.cells.get(2);
      if(cell == null) {
         try {
            cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch(LinkageError error) {
            cell = Linkage.keep(2, null, error);
         }
      }
      CallSite site = (CallSite)cell.get();
      try {
         MethodHandle handle = site.getTarget();
         return (String)handle.invokeExact(siteIndex, key);
      } catch(Throwable error) {
         throw Linkage.pass(error);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle for the static bootstrap of this class, or the failure, converted
      // to a LinkageError by Linkage.failure.
      Linkage cell = Linkage.cells.get(1);
      if(cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(RequestManager.class, "", bootstrapType());
            cell = Linkage.keep(1, handle, null);
         } catch(ReflectiveOperationException error) {
            cell = Linkage.keep(1, null, Linkage.failure(error));
         } catch(LinkageError error) {
            cell = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameterTypes = new Class[3];
      parameterTypes[0] = MethodHandles.Lookup.class;
      parameterTypes[1] = String.class;
      parameterTypes[2] = MethodType.class;
      // The (Lookup, String, MethodType)CallSite shape that Linkage.site invokes.
      return MethodType.methodType(CallSite.class, parameterTypes);
   }

   private static MethodHandle invokeBootstrapHandle() {
      // Cell 3 caches the handle that each new call site's initial target collects its arguments
      // into.
      Linkage cell = Linkage.cells.get(3);
      if(cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(RequestManager.class, "", invokeBootstrapType());
            cell = Linkage.keep(3, handle, null);
         } catch(ReflectiveOperationException error) {
            cell = Linkage.keep(3, null, Linkage.failure(error));
         } catch(LinkageError error) {
            cell = Linkage.keep(3, null, error);
         }
      }
      return (MethodHandle)cell.get();
   }

   private static MethodType invokeBootstrapType() {
      Class[] parameterTypes = new Class[5];
      parameterTypes[0] = MethodHandles.Lookup.class;
      parameterTypes[1] = MutableCallSite.class;
      parameterTypes[2] = String.class;
      parameterTypes[3] = MethodType.class;
      parameterTypes[4] = Object[].class;
      // Matches bootstrapInvoke: the four bound values followed by the collected argument array.
      return MethodType.methodType(Object.class, parameterTypes);
   }

   private static MethodType decoderType() {
      Class[] parameterTypes = new Class[2];
      parameterTypes[0] = int.class;
      parameterTypes[1] = long.class;
      // The (int,long)String type that each decoder call site must have.
      return MethodType.methodType(String.class, parameterTypes);
   }

   /**
    * A write-once holder for either a value or a LinkageError; cells has four slots, used as 0 and
    * 2 for decoder sites, 1 for the bootstrap handle and 3 for the invoke handle.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
         // compareAndSet lets only the first writer store, and the cell is read back afterwards,
         // so racing threads all end up with the same winner.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return (Linkage)cells.get(index);
      }

      Object get() {
         if(this.error != null) {
            // A stored failure is thrown on every access, not only the first.
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
       * requested MethodType. Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object value = bootstrap.invokeWithArguments(arguments);
            if(!(value instanceof CallSite)) {
               throw new ClassCastException();
            }
            MethodHandle target = ((CallSite)value).getTarget();
            if(!target.type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return value;
         } catch(Error error) {
            throw error;
         } catch(Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
       * passed through an identity handle for the Class in arguments[2], which converts it to that
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object value = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class)arguments[2]).invoke(value);
         } catch(Error error) {
            throw error;
         } catch(Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError cause is returned as is. Otherwise the exception maps to
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         // IncompatibleClassChangeError, and gets the original cause or the exception itself as
         // its cause.
         if(error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         }
         LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
         if(error instanceof IllegalAccessException) {
            replacement = new IllegalAccessError(error.getMessage());
         }
         if(error instanceof NoSuchMethodException) {
            replacement = new NoSuchMethodError(error.getMessage());
         }
         if(error instanceof NoSuchFieldException) {
            replacement = new NoSuchFieldError(error.getMessage());
         }
         replacement.initCause(error.getCause() == null ? error : error.getCause());
         return replacement;
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         // Same unchecked rethrow as rethrow, for use inside this holder.
         throw (T)error;
      }
   }

   public RequestManager() {
   }

   static {
      // Seeds the slots when the class is initialized, before any static lookup can read them.
      initConstants();
   }
}
