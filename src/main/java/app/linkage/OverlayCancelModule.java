package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class OverlayCancelModule extends Module2
{
   
   private final Checker dispatcher;

   // Decoded strings, indexed like resolveCache
   private static final String[] stringTable;

   // Encoded strings, or the classes, fields and methods already resolved from them
   private static final Object[] resolveCache = new Object[5];

   static {
      stringTable = new String[5];
      initStrings();
   }
   
   @Override
   public void onMotion(MotionEvent3 event) {
      this.dispatcher.getListener().handle(event);
   }
   
   @Override
   public void onOverlay(OverlayEvent event) {
      try {
         if (event.getOverlayType().toString().toUpperCase().equals(app.linkage.OverlayCancelModule.lookupString2(810, 317853170200147L)))
            event.getEvent().setCancelled(true);
      } catch (GameException e) {
         throw passThrough(e);
      }
   }
   
   @Override
   public void onDisable() {
   }
   
   @Override
   public boolean isVisible() {
      return true;
   }
   
   public OverlayCancelModule() {
      super(ModuleInfo.get(806), new Color(73, 208, 176).getRGB(), Category.RENDER, ModuleInfo.get(807));
      this.dispatcher = new Checker(app.linkage.OverlayCancelModule.lookupString(808, 317853170200147L), new PlayerMovementSender(this, app.linkage.OverlayCancelModule.lookupString1(809, 317853170200147L)));
   }
   
   private static int decodeString(long _Key) {
      int _StringIndex;
      Object[] _ResolveCache;
      if (stringTable[_StringIndex = (int)(_Key >>> 46)] != null)
         return _StringIndex;
      if (!((_ResolveCache = resolveCache)[_StringIndex] instanceof String))
         return _StringIndex;
      int _Offset;
      // bits 42..47 of the key select the offset taken from each key part
      switch ((int)(_Key >>> 42 & 63L)) {
         case 0:
            _Offset = 51;
            break;
         case 1:
            _Offset = 9;
            break;
         case 2:
            _Offset = 60;
            break;
         case 3:
            _Offset = 49;
            break;
         case 4:
            _Offset = 56;
            break;
         case 5:
            _Offset = 61;
            break;
         case 6:
            _Offset = 26;
            break;
         case 7:
            _Offset = 47;
            break;
         case 8:
            _Offset = 39;
            break;
         case 9:
            _Offset = 58;
            break;
         case 10:
            _Offset = 18;
            break;
         case 11:
            _Offset = 32;
            break;
         case 12:
            _Offset = 28;
            break;
         case 13:
            _Offset = 8;
            break;
         case 14:
            _Offset = 45;
            break;
         case 15:
            _Offset = 54;
            break;
         case 16:
            _Offset = 16;
            break;
         case 17:
            _Offset = 17;
            break;
         case 18:
            _Offset = 5;
            break;
         case 19:
            _Offset = 29;
            break;
         case 20:
            _Offset = 24;
            break;
         case 21:
            _Offset = 7;
            break;
         case 22:
            _Offset = 43;
            break;
         case 23:
            _Offset = 48;
            break;
         case 24:
            _Offset = 0;
            break;
         case 25:
            _Offset = 25;
            break;
         case 26:
            _Offset = 15;
            break;
         case 27:
            _Offset = 22;
            break;
         case 28:
            _Offset = 31;
            break;
         case 29:
            _Offset = 57;
            break;
         case 30:
            _Offset = 30;
            break;
         case 31:
            _Offset = 42;
            break;
         case 32:
            _Offset = 34;
            break;
         case 33:
            _Offset = 40;
            break;
         case 34:
            _Offset = 41;
            break;
         case 35:
            _Offset = 35;
            break;
         case 36:
            _Offset = 3;
            break;
         case 37:
            _Offset = 10;
            break;
         case 38:
            _Offset = 27;
            break;
         case 39:
            _Offset = 11;
            break;
         case 40:
            _Offset = 46;
            break;
         case 41:
            _Offset = 20;
            break;
         case 42:
            _Offset = 33;
            break;
         case 43:
            _Offset = 62;
            break;
         case 44:
            _Offset = 59;
            break;
         case 45:
            _Offset = 50;
            break;
         case 46:
            _Offset = 19;
            break;
         case 47:
            _Offset = 52;
            break;
         case 48:
            _Offset = 36;
            break;
         case 49:
            _Offset = 55;
            break;
         case 50:
            _Offset = 44;
            break;
         case 51:
            _Offset = 1;
            break;
         case 52:
            _Offset = 13;
            break;
         case 53:
            _Offset = 23;
            break;
         case 54:
            _Offset = 12;
            break;
         case 55:
            _Offset = 53;
            break;
         case 56:
            _Offset = 14;
            break;
         case 57:
            _Offset = 6;
            break;
         case 58:
            _Offset = 63;
            break;
         case 59:
            _Offset = 4;
            break;
         case 60:
            _Offset = 2;
            break;
         case 61:
            _Offset = 37;
            break;
         case 62:
            _Offset = 38;
            break;
         default:
            _Offset = 21;
            break;
      }
      // the low 42 bits hold six 7-bit parts that form the XOR key
      int[] _DecryptionKeyShifts = new int[6];
      int _DecryptionKeyShifts_index = 0;
      int _Keys = 6;
      int _Shift = 128;
      do {
         int _Key1 = (int)(_Key >>> 7 * (5 - _DecryptionKeyShifts_index) & _Shift - 1);
         if ((_Key1 = _Key1 - _Offset) < 0)
            _Key1 += _Shift;
         _DecryptionKeyShifts[_DecryptionKeyShifts_index] = _Key1;
         _DecryptionKeyShifts_index++;
      } while (--_Keys > 0);
      String _EncryptedString = (String)_ResolveCache[_StringIndex];
      char[] _decrypted = _EncryptedString.toCharArray();
      int _Index = 0;
      for (int _DecryptedLength = _decrypted.length;  _Index < _DecryptedLength; _Index++ ) {
         int _Key1;
         if ((_Key1 = _DecryptionKeyShifts[_Index % _DecryptionKeyShifts.length]) == 0)
         break; 
         _decrypted[_Index] = (char)(_decrypted[_Index] ^ _Key1);
         continue;
      } 
      stringTable[_StringIndex] = new String(_decrypted);
      return _StringIndex;
   }
   
   private static Field findDeclaredField(Class _FieldClass, String _FieldName, Class _FieldType) {
      for (Field _Field : _FieldClass.getDeclaredFields()) {
         if (_Field.getName().equals(_FieldName) && _Field.getType() == _FieldType)
            return _Field;
      }
      return null;
   }
   
   private static MethodType spreadBootstrapType() {
      Class[] arrayOfClass = null;
      arrayOfClass = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class,  arrayOfClass);
   }
   
   private static CallSite bootstrap(Lookup _Lookup, String _Name, MethodType _MethodType) {
      MutableCallSite _CallSite = new MutableCallSite(_MethodType);
      try {
         _CallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(spreadBootstrapMethod().asCollector(Object[].class, _MethodType.parameterCount()), 0, _Lookup, _CallSite, _Name, _MethodType), _MethodType));
         return (CallSite)_CallSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + _Name + " : " + _MethodType.toString(), e);
      } 
   }
   
   private static void initStrings() {
      Object[] _ResolveCache;
      (_ResolveCache = resolveCache)[0] = "+6`";
      _ResolveCache[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      _ResolveCache[2] = "";
      _ResolveCache[3] = "";
      _ResolveCache[4] = "";
   }
   
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable _Exception) throws T {
      throw (T) _Exception;
   }
   
   private static Method resolveMethod(long _Key) {
      int _StringIndex;
      Object object;
      Object[] _ResolveCache;
      if (!((object = (_ResolveCache = resolveCache)[_StringIndex = decodeString(_Key)]) instanceof String)) {
         object = _ResolveCache[_StringIndex];
      } else {
         // owner class, method name, parameter types and return type, separated by '\b'
         String _FullString = stringTable[_StringIndex];
         int _Pos = 0;
         Class<?> _OwnerClass = classForIndex(Long.parseLong(_FullString.substring(_Pos, _Pos = _FullString.indexOf('\b', _Pos)), 36));
         String _MethodName = _FullString.substring(++_Pos, _Pos = _FullString.indexOf('\b', _Pos));
         int _Separators = -1;
         Class<?> _ReturnType = null;
         int _Pos2 = _Pos;
         do {
            _Separators++;
            _Pos2++;
         } while ((_Pos2 = _FullString.indexOf('\b', _Pos2)) > -1);
         Class[] arrayOfClass = new Class[_Separators - 1];
         _Pos = ++_Pos;
         for (int _ParameterIndex = 0; _ParameterIndex < _Separators; _ParameterIndex++) {
            _ReturnType = classForIndex(Long.parseLong(_FullString.substring(_Pos, _Pos = _FullString.indexOf('\b', _Pos)), 36));
            if (_ParameterIndex < arrayOfClass.length)
               arrayOfClass[_ParameterIndex] = _ReturnType; 
            _Pos++;
         } 
         Method _Method = null;
         Class<?> _CurrentClass = _OwnerClass;
         do {
            if ((_Method = findDeclaredMethod(_CurrentClass, _MethodName, _ReturnType, arrayOfClass.length, arrayOfClass)) != null) {
               _ResolveCache[_StringIndex] = _Method;
               return _Method;
            } 
            if (_CurrentClass.getName().equals("java.lang.Object"))
               break; 
            if ((_CurrentClass = _CurrentClass.getSuperclass()) == null) {
               classForIndex(226948051930888L);
               break;
            }
         } while (true);
         _CurrentClass = _OwnerClass;
         do {
            Class[] arrayOfClass1;
            if ((arrayOfClass1 = _CurrentClass.getInterfaces()) != null) {
               for (int _InterfaceIndex = 0; _InterfaceIndex < arrayOfClass1.length; _InterfaceIndex++) {
                  if ((_Method = findMethodInHierarchy(arrayOfClass1[_InterfaceIndex], _MethodName, _ReturnType, arrayOfClass.length, arrayOfClass)) != null) {
                     _ResolveCache[_StringIndex] = _Method;
                     return _Method;
                  } 
               } 
            } 
            if (_CurrentClass.getName().equals("java.lang.Object"))
               break; 
            if ((_CurrentClass = _CurrentClass.getSuperclass()) == null)
               _CurrentClass = classForIndex(226948051930888L);
         } while (true);
         StringBuffer _ErrorMessage = new StringBuffer();
         _ErrorMessage.append("NoSuchMethodException in ").append(_OwnerClass.getName()).append(' ').append(_ReturnType.getName()).append(' ').append(_MethodName).append('(');
         int _ParamIndex = 0;
         int _ParamCount = arrayOfClass.length;
         while (_ParamIndex < _ParamCount) {
            _ErrorMessage.append(arrayOfClass[_ParamIndex].getName());
            if (++_ParamIndex < _ParamCount)
              _ErrorMessage.append(", "); 
         } 
         _ErrorMessage.append(')');
         throw new RuntimeException(_ErrorMessage.toString());
      } 
      return (Method)object;
   }
   
   private static Method findDeclaredMethod(Class _MethodClass, String _MethodName, Class _ReturnType, int _ParameterCount, Class[] _ParameterTypes) {
      for (Method _Method : _MethodClass.getDeclaredMethods()) {
         if (_Method.getName().equals(_MethodName) && _Method.getReturnType() == _ReturnType) {
            Class[] _MethodParameterTypes = _Method.getParameterTypes();
            if (_MethodParameterTypes.length == _ParameterCount) {
               int _ParameterIndex = 0;
               while (true) {
                  if (_ParameterIndex >= _ParameterCount)
                     return _Method;
                  if (_MethodParameterTypes[_ParameterIndex] != _ParameterTypes[_ParameterIndex])
                     break;
                  _ParameterIndex++;
               }
            }
         }
      }
      return null;
   }
   
   private static Method findMethodInHierarchy(Class _MethodClass, String _MethodName, Class _ReturnType, int _ParameterCount, Class[] _ParameterTypes) {
      Method _Method = null;
      if ((_Method = findDeclaredMethod(_MethodClass, _MethodName, _ReturnType, _ParameterCount, _ParameterTypes)) != null)
         return _Method;
      Class[] arrayOfClass;
      if ((arrayOfClass = _MethodClass.getInterfaces()) != null)
         for (int _InterfaceIndex = 0;  _InterfaceIndex < arrayOfClass.length; _InterfaceIndex++) {
            if ((_Method = findMethodInHierarchy(arrayOfClass[_InterfaceIndex], _MethodName, _ReturnType, _ParameterCount, _ParameterTypes)) != null)
               return _Method;
         }
      _Method = null;
      return _Method;
   }
   
   private static Field findFieldInHierarchy(Class _FieldClass, String _FieldName, Class _FieldType) {
      Field _Field = null;
      if ((_Field = findDeclaredField(_FieldClass, _FieldName, _FieldType)) != null)
         return _Field; 
      Class[] arrayOfClass;
      if ((arrayOfClass = _FieldClass.getInterfaces()) != null)
         for (int _InterfaceIndex = 0;  _InterfaceIndex < arrayOfClass.length; _InterfaceIndex++) {
            if ((_Field = findFieldInHierarchy(arrayOfClass[_InterfaceIndex], _FieldName, _FieldType)) != null)
               return _Field;
         }  
      _Field = null;
      return _Field;
   }
   
   private static Object bootstrapSpread(
           Lookup _Lookup,
           MutableCallSite _CallSite,
           String _Name,
           MethodType _MethodType,
           Object[] _Parameters) {
      try {
         int _Length;
         MethodHandle _MethodHandle = makeMemberHandle(_Lookup, _CallSite, _Name, _MethodType, ((Long)_Parameters[(_Length = _Parameters.length) - 1]).longValue());
         _CallSite.setTarget(MethodHandles.explicitCastArguments(_MethodHandle, _MethodType));
         return _MethodHandle.asSpreader(Object[].class, _Length).invoke(_Parameters);
      } catch (Throwable _Exception) {
         throw sneakyThrow(_Exception);
      } 
   }
   
   private static MethodType stringType() {
 return MethodType.methodType(String.class,  new Class[] { int.class, long.class });
}
   
   private static MethodHandle spreadBootstrapMethod() {
      Linkage _Linkage;
      if ((_Linkage = Linkage.cells.get(4)) == null)
         try {
            _Linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(OverlayCancelModule.class, "", spreadBootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            _Linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            _Linkage = Linkage.keep(4, null, linkageError);
         }
      return (MethodHandle)_Linkage.get();
   }
   
   private static String lookupString(int _StringIndex, long _Key) {
      Linkage _Linkage;
      if ((_Linkage = Linkage.cells.get(0)) == null)
         try {
            _Linkage = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError linkageError) {
            _Linkage = Linkage.keep(0, null, linkageError);
         }  
      try {
         return (String)((CallSite)_Linkage.get()).getTarget().invokeExact(_StringIndex, _Key);
      } catch (Throwable _Exception) {
         throw Linkage.<Error>pass(_Exception);
      } 
   }
   
   private static String lookupString1(int _StringIndex, long _Key) {
      Linkage _Linkage;
      if ((_Linkage = Linkage.cells.get(2)) == null)
         try {
            _Linkage = Linkage.keep(2, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError linkageError) {
            _Linkage = Linkage.keep(2, null, linkageError);
         }  
      try {
         return (String)((CallSite)_Linkage.get()).getTarget().invokeExact(_StringIndex, _Key);
      } catch (Throwable _Exception) {
         throw Linkage.<Error>pass(_Exception);
      } 
   }
   
   private static String lookupString2(int _StringIndex, long _Key) {
      Linkage _Linkage;
      if ((_Linkage = Linkage.cells.get(3)) == null)
         try {
            _Linkage = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError linkageError) {
            _Linkage = Linkage.keep(3, null, linkageError);
         }  
      try {
         return (String)((CallSite)_Linkage.get()).getTarget().invokeExact(_StringIndex, _Key);
      } catch (Throwable _Exception) {
         throw Linkage.<Error>pass(_Exception);
      } 
   }
   
   private static MethodHandle makeMemberHandle(Lookup _Lookup, MutableCallSite _CallSite, String _Name, MethodType _MethodType, long _Key) {
      Method _Method = null;
      Field _Field = null;
      char _Type = _Name.charAt(0);
      MethodHandle _MethodHandle = null;
      try {
         int _Type1, _Type2;
         // the first character of the name picks the kind of member access
         if (_Type == '\u00c4' || _Type == '\u00e4' || _Type == '\u00d0' || _Type == '\u00f5') {
            _Field = resolveField(_Key);
            Class<?> _Class = _Field.getDeclaringClass();
            String _FieldName = _Field.getName();
            Class<?> _FieldType = _Field.getType();
            if ((_Type1 = _Type) == 196) {
               _MethodHandle = _Lookup.findGetter(_Class, _FieldName, _FieldType);
            } else if (_Type1 == 228) {
               _MethodHandle = _Lookup.findSetter(_Class, _FieldName, _FieldType);
            } else if (_Type1 == 208) {
               _MethodHandle = _Lookup.findStaticGetter(_Class, _FieldName, _FieldType);
            } else {
               _MethodHandle = _Lookup.findStaticSetter(_Class, _FieldName, _FieldType);
            } 
         } else {
            Class<?> _Class;
            String _MethodName;
            MethodType _MethodType2;
            _Method = resolveMethod(_Key);
            if ((_Type2 = _Type) == 118) {
               _Class = _Method.getDeclaringClass();
               _MethodName = _Method.getName();
               _MethodType2 = MethodType.methodType(_Method.getReturnType(), _Method.getParameterTypes());
               _MethodHandle = _Lookup.findVirtual(_Class, _MethodName, _MethodType2);
            } else if (_Type2 == 220) {
               _Class = _Method.getDeclaringClass();
               _MethodName = _Method.getName();
               _MethodType2 = MethodType.methodType(_Method.getReturnType(), _Method.getParameterTypes());
               _MethodHandle = _Lookup.findStatic(_Class, _MethodName, _MethodType2);
            } else {
               _Class = _Method.getDeclaringClass();
               _MethodName = _Method.getName();
               _MethodType2 = MethodType.methodType(_Method.getReturnType(), _Method.getParameterTypes());
               _MethodHandle = _Lookup.findSpecial(_Class, _MethodName, _MethodType2, _Class);
            } 
         } 
         _MethodHandle = MethodHandles.dropArguments(_MethodHandle, _MethodType.parameterCount() - 1, new Class[] { long.class });
         return _MethodHandle;
      } catch (Exception reflectiveOperationException) {
         StringBuilder sb = new StringBuilder();
         sb.append(reflectiveOperationException.getClass().getName()).append(" : ").append((_Field != null) ? _Field.toString() : ((_Method != null) ? _Method.toString() : " null ")).append(" : ").append(reflectiveOperationException.toString());
         throw new RuntimeException(sb.toString());
      } 
   }
   
   private static MethodType bootstrapType() {
      Class<?>[] arrayOfClass = null;
      arrayOfClass = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class,  arrayOfClass);
}
   
   private static GameException passThrough(GameException e) {
        return e;
    }
   
   private static Field resolveField(long _Key) {
      int _StringIndex;
      Object object;
      Object[] _ResolveCache;
      if (!((object = (_ResolveCache = resolveCache)[_StringIndex = decodeString(_Key)]) instanceof String)) {
         object = _ResolveCache[_StringIndex];
      } else {
         // owner class, field name and field type, separated by '\b'
         String _FullString = stringTable[_StringIndex];
         int _Pos = 0;
         Class<?> _OwnerClass = classForIndex(Long.parseLong(_FullString.substring(_Pos, _Pos = _FullString.indexOf('\b', _Pos)), 36));
         String _FieldName = _FullString.substring(++_Pos, _Pos = _FullString.indexOf('\b', _Pos));
         Class<?> _FieldType = classForIndex(Long.parseLong(_FullString.substring(++_Pos), 36));
         Field _Field = null;
         Class<?> _CurrentClass = _OwnerClass;
         do {
            if ((_Field = findDeclaredField(_CurrentClass, _FieldName, _FieldType)) != null) {
               _ResolveCache[_StringIndex] = _Field;
               return _Field;
            } 
            Class[] arrayOfClass;
            if ((arrayOfClass = _CurrentClass.getInterfaces()) != null)
               for (int _InterfaceIndex = 0; _InterfaceIndex < arrayOfClass.length; _InterfaceIndex++) {
                  if ((_Field = findFieldInHierarchy(arrayOfClass[_InterfaceIndex], _FieldName, _FieldType)) != null) {
                     _ResolveCache[_StringIndex] = _Field;
                     return _Field;
                  } 
               }  
            if (_CurrentClass.getName().equals("java.lang.Object"))
               break; 
            if ((_CurrentClass = _CurrentClass.getSuperclass()) == null)
               _CurrentClass = classForIndex(226948051930888L); 
         } while (true);
         StringBuffer _ErrorMessage = new StringBuffer();
         _ErrorMessage.append("NoSuchFieldException in ").append(_OwnerClass.getName()).append(' ').append(_FieldType.getName()).append(' ').append(_FieldName);
         throw new RuntimeException(_ErrorMessage.toString());
      } 
      return (Field)object;
   }
   
   private static Class classForIndex(long _Key) {
      int _ClassIndex = decodeString(_Key);
      Object[] _ResolveCache;
      Object object = (_ResolveCache = resolveCache)[_ClassIndex];
      try {
         if (object instanceof String) {
            Class<?> _ResolvedClass = Class.forName(stringTable[_ClassIndex]);
            _ResolveCache[_ClassIndex] = _ResolvedClass;
            return _ResolvedClass;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      } 
      return (Class)object;
   }
   
   private static MethodHandle bootstrapMethod() {
      Linkage _Linkage;
      if ((_Linkage = Linkage.cells.get(1)) == null)
         try {
            _Linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(OverlayCancelModule.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            _Linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            _Linkage = Linkage.keep(1, null, linkageError);
         }  
      return (MethodHandle)_Linkage.get();
   }

   // Lazily linked call sites and method handles, one cell each
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
