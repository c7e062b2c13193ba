/*
 * Encodes and decodes protocol values on Netty ByteBufs: variable-length ints that carry seven
 * bits per byte with the high bit as a continuation flag, enums as their ordinal varint,
 * varint-length-prefixed US-ASCII strings, and UUIDs as two longs. Error message text is not
 * written inline; each piece is fetched through a lazily linked CallSite cached in CallSiteLinker
 * slots. A second group of private methods turns long keys into reflective Class, Field and Method
 * objects by XOR-decoding descriptor text in the cellValues/cellNames arrays and caching the
 * results. It then builds MethodHandles for MutableCallSites, which relink themselves on first
 * dispatch. The static initializer must fill the cells before any resolver runs.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ByteBufCodec {
    /**
     * Parallel arrays indexed by the top bits of a key. A cellValues slot holds an encoded String
     * until it is resolved, after which it holds the resolved Class, Field or Method. The matching
     * cellNames slot stays null until decryptCell stores the decoded text there.
     */
    private static final Object[] cellValues = new Object[5];
    private static final String[] cellNames = new String[5];

    /**
     * Settable static text. The static initializer replaces a null value with the empty string, so
     * getLabel returns null only if setLabel(null) is called later.
     */
    private static String label;
    /**
     * Cell 1 starts as the int primitive class and already has a name, so decryptCell skips it and
     * resolveClass returns Integer.TYPE without loading anything. The other cells start as Strings
     * and are decoded on first use.
     */
    private static void initCells() {
        cellValues[0] = "";
        cellValues[1] = Integer.TYPE;
        cellNames[1] = "java/lang/Integer";
        cellValues[2] = "";
        cellValues[3] = "";
        cellValues[4] = "";
    }
    /**
     * Pairs with readEnum, which maps the varint back through getEnumConstants, so reordering an
     * enum's constants changes its wire value.
     */
    public static void writeEnum(ByteBuf byteBuf, Enum<?> enumeration) {
        writeVarInt(byteBuf, enumeration.ordinal());
    }

    /**
     * Writes the low seven bits first. Example: 300 is 0b1_0010_1100, so the first byte is
     * 0x2C|0x80 = 0xAC, value becomes 2, and the final byte is 0x02. The unsigned shift makes
     * every negative int take five bytes; for example, -1 becomes FF FF FF FF 0F.
     */
    public static void writeVarInt(ByteBuf byteBuf, int value) {
        // The mask is non-zero while any bit above the low seven is still set, so values 0 to 127
        // take the single final write.
        while ((value & 0xFFFFFF80) != 0) {
            byteBuf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }

        byteBuf.writeByte(value);
    }

    /**
     * Returns its argument unchanged so callers can write throw propagate(e) and keep the
     * exception's type and stack.
     */
    private static RuntimeException propagate(RuntimeException exception) {
        return exception;
    }

    /**
     * The range check covers negative ordinals, which readVarInt can produce from a five-byte
     * value. For an enum with no constants, every input is rejected.
     */
    public static <E extends Enum<E>> E readEnum(ByteBuf byteBuf, Class<E> clazz) {
        int ordinal = readVarInt(byteBuf);
        E[] constants = clazz.getEnumConstants();
        if (ordinal < 0 || ordinal >= constants.length) {
            throw new DecoderException("Enum ordinal out of range: " + ordinal);
        }
        return constants[ordinal];
    }

    /**
     * Checks the owner's own declared fields first, then recurses depth-first into each
     * superinterface in getInterfaces order. It never looks at superclasses, and it returns null
     * when nothing matches exactly.
     */
    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field field;
        if ((field = ByteBufCodec.findDeclaredField(owner, name, type)) != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((field = ByteBufCodec.findFieldDeep(interfaces[i], name, type)) == null) {
                    continue;
                }
                return field;
            }
        }
        return null;
    }

    /**
     * The first call for a cell loads the class named by the decoded text and caches the Class in
     * cellValues, so later calls return it directly. Any loading failure becomes a
     * RuntimeException that carries only the cause's toString.
     */
    private static Class resolveClass(long key) {
        int index = ByteBufCodec.decryptCell(key);
        Object cell = ByteBufCodec.cellValues[index];
        Class clazz;
        try {
            if (cell instanceof String) {
                clazz = Class.forName(ByteBufCodec.cellNames[index]);
                ByteBufCodec.cellValues[index] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        // Reached when the cell already holds a resolved value. If the cell holds a Field or
        // Method instead of a Class, the cast throws ClassCastException.
        clazz = (Class) cell;
        return clazz;
    }

    // The decoded descriptor is: owner class key, '\b', field name, '\b', field type key.
    private static Field resolveField(long key) {
        int index = ByteBufCodec.decryptCell(key);
        Object cell = ByteBufCodec.cellValues[index];
        if (cell instanceof String) {
            String descriptor = ByteBufCodec.cellNames[index];
            int nameStart = descriptor.indexOf('\b');
            // The owner and type keys are stored as base-36 text and are themselves resolved
            // through resolveClass, which may decode further cells.
            Class owner = ByteBufCodec.resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int typeStart = descriptor.indexOf('\b', nameStart);
            String fieldName = descriptor.substring(nameStart, typeStart);
            typeStart++;
            Class fieldType = ByteBufCodec.resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
            // Walks from the owner up the superclass chain. At each level it tries declared
            // fields, then that level's interfaces through findFieldDeep, so a class field wins
            // over an interface constant of the same name and type. The first match is cached in
            // the cell.
            Class current = owner;
            while (true) {
                Field field;
                if ((field = ByteBufCodec.findDeclaredField(current, fieldName, fieldType)) != null) {
                    ByteBufCodec.cellValues[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((field = ByteBufCodec.findFieldDeep(interfaces[i], fieldName, fieldType)) == null) continue;
                        ByteBufCodec.cellValues[index] = field;
                        return field;
                    }
                }
                // Reaching Object without a match ends the search with a RuntimeException that
                // names the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk continues
                // with the class resolved from a fixed key instead of stopping.
                if (current == null) {
                    current = ByteBufCodec.resolveClass(247786771497352L);
                }
            }
        }
        return (Field)cell;
    }

    /**
     * Reads low groups first. Example: bytes AC 02 give 0x2C | (0x02 << 7) = 44 + 256 = 300. On
     * the fifth byte the shift is 28, so only its low four bits fit in the int. Running out of
     * readable bytes makes Netty's readByte throw.
     */
    public static int readVarInt(ByteBuf byteBuf) {
        byte current;
        int value = 0;
        int position = 0;
        do {
            current = byteBuf.readByte();
            value |= (current & 0x7F) << position++ * 7;
            // The count is checked after the byte is merged, so the error is thrown as soon as a
            // sixth byte is read, whatever that byte holds. The message text comes from string
            // site 0.
            if (position <= 5) continue;
            throw new RuntimeException(ByteBufCodec.stringSite0(5501, 293764974811351L));
        } while ((current & 0x80) == 128);
        return value;
    }

    // Decodes the cell's stored name once; the XOR key is derived from the bits of the given key.
    private static int decryptCell(long key) {
        // The top 18 bits of the key pick the cell, so the key must yield an index below the array
        // length of 5.
        int index = (int)(key >>> 46);
        // A non-null name means the cell was decoded earlier or preset by initCells, so each cell
        // is decoded at most once.
        if (ByteBufCodec.cellNames[index] != null) {
            return index;
        }
        Object cell = ByteBufCodec.cellValues[index];
        // A cell that already holds a resolved object has nothing left to decode.
        if (!(cell instanceof String)) {
            return index;
        }
        // The next six bits choose one of 64 offsets. The mask keeps the selector in 0 to 63, so a
        // case always matches, and the table maps each selector to a different offset in 0 to 63.
        int selector = (int)(key >>> 42 & 0x3FL);
        int offset = 0;
        switch (selector) {
            case 0: {
                offset = 30;
                break;
            }
            case 1: {
                offset = 32;
                break;
            }
            case 2: {
                offset = 16;
                break;
            }
            case 3: {
                offset = 39;
                break;
            }
            case 4: {
                offset = 58;
                break;
            }
            case 5: {
                offset = 25;
                break;
            }
            case 6: {
                offset = 63;
                break;
            }
            case 7: {
                offset = 53;
                break;
            }
            case 8: {
                offset = 42;
                break;
            }
            case 9: {
                offset = 50;
                break;
            }
            case 10: {
                offset = 35;
                break;
            }
            case 11: {
                offset = 9;
                break;
            }
            case 12: {
                offset = 11;
                break;
            }
            case 13: {
                offset = 14;
                break;
            }
            case 14: {
                offset = 57;
                break;
            }
            case 15: {
                offset = 49;
                break;
            }
            case 16: {
                offset = 54;
                break;
            }
            case 17: {
                offset = 47;
                break;
            }
            case 18: {
                offset = 34;
                break;
            }
            case 19: {
                offset = 2;
                break;
            }
            case 20: {
                offset = 26;
                break;
            }
            case 21: {
                offset = 5;
                break;
            }
            case 22: {
                offset = 31;
                break;
            }
            case 23: {
                offset = 18;
                break;
            }
            case 24: {
                offset = 44;
                break;
            }
            case 25: {
                offset = 60;
                break;
            }
            case 26: {
                offset = 62;
                break;
            }
            case 27: {
                offset = 51;
                break;
            }
            case 28: {
                offset = 36;
                break;
            }
            case 29: {
                offset = 48;
                break;
            }
            case 30: {
                offset = 15;
                break;
            }
            case 31: {
                offset = 61;
                break;
            }
            case 32: {
                offset = 23;
                break;
            }
            case 33: {
                offset = 4;
                break;
            }
            case 34: {
                offset = 3;
                break;
            }
            case 35: {
                offset = 28;
                break;
            }
            case 36: {
                offset = 27;
                break;
            }
            case 37: {
                offset = 12;
                break;
            }
            case 38: {
                offset = 55;
                break;
            }
            case 39: {
                offset = 10;
                break;
            }
            case 40: {
                offset = 7;
                break;
            }
            case 41: {
                offset = 8;
                break;
            }
            case 42: {
                offset = 24;
                break;
            }
            case 43: {
                offset = 1;
                break;
            }
            case 44: {
                offset = 37;
                break;
            }
            case 45: {
                offset = 19;
                break;
            }
            case 46: {
                offset = 17;
                break;
            }
            case 47: {
                offset = 46;
                break;
            }
            case 48: {
                offset = 20;
                break;
            }
            case 49: {
                offset = 43;
                break;
            }
            case 50: {
                offset = 56;
                break;
            }
            case 51: {
                offset = 33;
                break;
            }
            case 52: {
                offset = 59;
                break;
            }
            case 53: {
                offset = 29;
                break;
            }
            case 54: {
                offset = 52;
                break;
            }
            case 55: {
                offset = 38;
                break;
            }
            case 56: {
                offset = 41;
                break;
            }
            case 57: {
                offset = 45;
                break;
            }
            case 58: {
                offset = 0;
                break;
            }
            case 59: {
                offset = 21;
                break;
            }
            case 60: {
                offset = 22;
                break;
            }
            case 61: {
                offset = 13;
                break;
            }
            case 62: {
                offset = 40;
                break;
            }
            case 63: {
                offset = 6;
                break;
            }
        }
        // Splits the low 42 bits into six 7-bit fields, from bits 35 to 41 down to bits 0 to 6,
        // and subtracts the offset from each. The next loop wraps negatives into 0 to 127; for
        // example, a field of 10 with offset 30 gives -20 and then 108.
        int[] keyParts = new int[]{(int)(key >>> 35 & 0x7FL) - offset, (int)(key >>> 28 & 0x7FL) - offset, (int)(key >>> 21 & 0x7FL) - offset, (int)(key >>> 14 & 0x7FL) - offset, (int)(key >>> 7 & 0x7FL) - offset, (int)(key & 0x7FL) - offset};
        for (int i = 0; i < keyParts.length; ++i) {
            keyParts[i] = keyParts[i] < 0 ? keyParts[i] + 128 : keyParts[i];
        }
        char[] chars = ((String)cell).toCharArray();
        // The six key parts repeat every six characters, so character 7 uses the same part as
        // character 1.
        for (int i = 0; i < chars.length; ++i) {
            int part = keyParts[i % keyParts.length];
            // A key part of zero stops decoding, and every character from that position on is kept
            // as stored.
            if (part == 0) break;
            chars[i] = (char)(chars[i] ^ (char)part);
        }
        // Only the decoded text is stored. cellValues still holds the original String, which is
        // how the resolvers tell that a cell has not been resolved yet.
        ByteBufCodec.cellNames[index] = new String(chars);
        return index;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            Class specialCaller;
            MethodHandle methodHandle;
            if (kind == 'C' || kind == 'm' || kind == '\u00f8' || kind == '\u00da') {
                field = ByteBufCodec.resolveField(key);
                Class fieldOwner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'C') {
                    methodHandle = lookup.findGetter(fieldOwner, fieldName, fieldType);
                } else if (kind == 'm') {
                    methodHandle = lookup.findSetter(fieldOwner, fieldName, fieldType);
                } else if (kind == '\u00f8') {
                    methodHandle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
                }
            } else {
                method = ByteBufCodec.resolveMethod(key);
                Class methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                // The lookup type is rebuilt from the resolved Method's own return and parameter
                // types, so it matches the member exactly rather than the call site's type.
                MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00f2') {
                    methodHandle = lookup.findVirtual(methodOwner, methodName, targetType);
                } else if (kind == 'v') {
                    methodHandle = lookup.findStatic(methodOwner, methodName, targetType);
                } else {
                    specialCaller = methodOwner;
                    methodHandle = lookup.findSpecial(methodOwner, methodName, targetType, specialCaller);
                }
            }
            // Inserts an ignored long parameter at the position of the call site's last parameter.
            // The handle then accepts the trailing key that every call passes and discards it
            // before calling the member.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            // Any reflection or access failure becomes a RuntimeException. Its message lists the
            // exception class, the field or method that had been resolved (or " null "), and the
            // exception text.
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Reads a varint byte count, rejects counts above maxLength * 4 and negative counts, reads
     * that many bytes, and then checks the decoded length against maxLength. Example: with
     * maxLength 16, a count of 64 passes the first check, but the 64 resulting characters fail the
     * last one.
     */
    public static String readAsciiString(ByteBuf byteBuf, int maxLength) {
        int length = ByteBufCodec.readVarInt(byteBuf);
        try {
            if (length > maxLength * 4) {
                throw new DecoderException(ByteBufCodec.stringSite1(5505, 293764974811351L) + length + ByteBufCodec.stringSite2(5506, 293764974811351L) + maxLength * 4 + ByteBufCodec.stringSite3(5507, 293764974811351L));
            }
        }
        catch (RuntimeException runtimeException) {
            throw ByteBufCodec.propagate(runtimeException);
        }
        try {
            if (length < 0) {
                throw new DecoderException(ByteBufCodec.stringSite4(5508, 293764974811351L));
            }
        }
        catch (RuntimeException runtimeException) {
            throw ByteBufCodec.propagate(runtimeException);
        }
        // The array is allocated only after both count checks, so an oversized or negative prefix
        // fails before any memory is reserved. Netty's readBytes throws if fewer bytes remain.
        byte[] bytes = new byte[length];
        byteBuf.readBytes(bytes);
        // US-ASCII decoding yields one char per byte, so string.length() equals length, and the
        // final check is the effective bound.
        String string = new String(bytes, StandardCharsets.US_ASCII);
        try {
            if (string.length() > maxLength) {
                throw new DecoderException(ByteBufCodec.stringSite5(5509, 293764974811351L) + length + ByteBufCodec.stringSite6(5510, 293764974811351L) + maxLength + ByteBufCodec.stringSite7(5511, 293764974811351L));
            }
        }
        catch (RuntimeException runtimeException) {
            throw ByteBufCodec.propagate(runtimeException);
        }
        return string;
    }

    /**
     * Same search order as findFieldDeep: declared methods of the owner, then its superinterfaces
     * recursively, with no superclass walk.
     */
    private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method;
        if ((method = ByteBufCodec.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = ByteBufCodec.findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Bytes are written as a varint count followed by the raw bytes, the layout readAsciiString
     * expects. Java's US-ASCII encoder replaces characters outside ASCII with '?', so the byte
     * count always equals string.length().
     */
    public static void writeAsciiString(ByteBuf byteBuf, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.US_ASCII);
        try {
            // The limit is on encoded bytes (32767), while the message reports the character count
            // alongside Short.MAX_VALUE.
            if (bytes.length > 32767) {
                throw new EncoderException(ByteBufCodec.stringSite8(5502, 293764974811351L) + string.length() + ByteBufCodec.stringSite9(5503, 293764974811351L) + Short.MAX_VALUE + ByteBufCodec.stringSite10(5504, 293764974811351L));
            }
        }
        catch (RuntimeException runtimeException) {
            throw ByteBufCodec.propagate(runtimeException);
        }
        ByteBufCodec.writeVarInt(byteBuf, bytes.length);
        byteBuf.writeBytes(bytes);
    }

    /**
     * Writes 16 bytes: the most significant half first, then the least significant half. readUuid
     * reads them back in the same order.
     */
    public static void writeUuid(ByteBuf byteBuf, UUID uuid) {
        byteBuf.writeLong(uuid.getMostSignificantBits());
        byteBuf.writeLong(uuid.getLeastSignificantBits());
    }

    // The decoded descriptor is: owner class key, '\b', method name, then '\b'-separated type keys
    // where the last one is the return type and the others are the parameter types.
    private static Method resolveMethod(long key) {
        int index = ByteBufCodec.decryptCell(key);
        Object cell = ByteBufCodec.cellValues[index];
        if (cell instanceof String) {
            String descriptor = ByteBufCodec.cellNames[index];
            int nameStart = descriptor.indexOf('\b');
            Class owner = ByteBufCodec.resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int typesStart = descriptor.indexOf('\b', nameStart);
            String methodName = descriptor.substring(nameStart, typesStart);
            // Counts the separators from typesStart onward, so each type key, including the last,
            // must end with '\b'. Example: after the name, "A\bR\b" gives typeCount 2, one
            // parameter of type A, and return type R.
            int typeCount = -1;
            int separator = typesStart;
            do {
                ++typeCount;
                ++separator;
            } while ((separator = descriptor.indexOf('\b', separator)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = typesStart + 1;
            int typeIndex = 0;
            while (typeIndex < typeCount) {
                int end = descriptor.indexOf('\b', start);
                // Each resolved type overwrites returnType, so after the loop it holds the last
                // key, which is the return type. The earlier keys are also copied into
                // parameterTypes.
                returnType = ByteBufCodec.resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (typeIndex < parameterCount) {
                    parameterTypes[typeIndex] = returnType;
                }
                start = end + 1;
                ++typeIndex;
            }
            // The first pass tries declared methods only, from the owner up to Object, so a class
            // method wins over an interface method with the same signature.
            Class current = owner;
            do {
                Method method;
                if ((method = ByteBufCodec.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes)) != null) {
                    ByteBufCodec.cellValues[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                ByteBufCodec.resolveClass(247786771497352L);
                break;
            } while (true);
            // The second pass searches the interfaces of each class in the chain through
            // findMethodDeep, and stops at Object.
            current = owner;
            do {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = ByteBufCodec.findMethodDeep(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method == null) continue;
                        ByteBufCodec.cellValues[index] = method;
                        return method;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = ByteBufCodec.resolveClass(247786771497352L);
                continue;
            } while (true);
            // If neither pass matched, the error message spells out the owner and the full
            // signature so the unresolved member can be identified.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                stringBuffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)cell;
    }

    public static String getLabel() {
        return label;
    }

    /**
     * Matches on exact name, identical return type, parameter count and identical parameter types,
     * with no subtype widening. When several methods match, the first in getDeclaredMethods order
     * is returned.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        candidates : for (Method method : owner.getDeclaredMethods()) {
            Class[] actualTypes;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (actualTypes = method.getParameterTypes()).length != parameterCount) continue;
            for (int i = 0; i < parameterCount; ++i) {
                if (actualTypes[i] == parameterTypes[i]) continue;
                continue candidates;
            }
            return method;
        }
        return null;
    }

    /**
     * The initial target bundles every call argument into an Object[] and prepends the lookup,
     * this site, the name and the type. It then routes the call to the dispatch method, which
     * replaces the target on first use. Failures are wrapped with the site name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(ByteBufCodec.dispatchBootstrap().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), exception);
        }
    }

    public static UUID readUuid(ByteBuf byteBuf) {
        // Java evaluates constructor arguments left to right, so the first readLong becomes the
        // most significant bits, matching writeUuid.
        return new UUID(byteBuf.readLong(), byteBuf.readLong());
    }

    public static void setLabel(String string) {
        label = string;
    }

    /**
     * Requires an exact name and identical field type, and returns the first match in
     * getDeclaredFields order, or null if none matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    static {
        // Runs first in class initialization so every cell is filled before any key is resolved.
        ByteBufCodec.initCells();
        if (ByteBufCodec.getLabel() == null) {
            ByteBufCodec.setLabel("");
        }
    }

    /**
     * The last array element is the long key. The resolved handle is installed as the site's new
     * target, so later calls skip this method. The current call is completed by spreading the
     * array into the handle, and any throwable is rethrown unchanged.
     */
    private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
        try {
            MethodHandle methodHandle = ByteBufCodec.resolveHandle(lookup, mutableCallSite, name, methodType, (Long)arguments[arguments.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable e) {
            throw ByteBufCodec.rethrow(e);
        }
    }

    /**
     * The unchecked generic cast lets a checked throwable leave a method that declares none. The
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links a call site once and stores it, or the LinkageError that linking raised, in
     * CallSiteLinker slot 0. invokeExact then calls the target with the id and key; it needs the
     * target type to be exactly (int, long)String, which site() has already verified.
     */
    private static String stringSite0(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches a handle to a static bootstrap of bootstrapType in slot 1. Reflective failures are
     * turned into a LinkageError and cached, so every later call rethrows the same error instead
     * of retrying.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ByteBufCodec.class, "", ByteBufCodec.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The standard (Lookup, String, MethodType) to CallSite shape that site() invokes with its
     * three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Must stay (int, long)String, because every string site calls invokeExact with exactly those
     * static types.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link and invoke as stringSite0, using slot 2. The string sites use slots 0 and 2
     * to 11, one per site.
     */
    private static String stringSite1(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 3. This site supplies the middle piece of the oversized-length message in
     * readAsciiString.
     */
    private static String stringSite2(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4. The stored entry is either the linked CallSite or the error that get() rethrows on
     * every call.
     */
    private static String stringSite3(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 5. This site supplies the negative-length message in readAsciiString.
     */
    private static String stringSite4(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 6. This site supplies the first piece of the too-many-characters message.
     */
    private static String stringSite5(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 7. This site supplies the middle piece of that message.
     */
    private static String stringSite6(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 8. This site supplies the final piece of that message.
     */
    private static String stringSite7(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 9. This site supplies the first piece of writeAsciiString's size-limit message.
     */
    private static String stringSite8(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 10. This site supplies the middle piece of that message.
     */
    private static String stringSite9(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 11, the last string slot.
     */
    private static String stringSite10(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(ByteBufCodec.stringBootstrap(), MethodHandles.lookup(), "", ByteBufCodec.stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 12. It holds a handle of dispatchType, which bootstrap adapts with asCollector and
     * insertArguments.
     */
    private static MethodHandle dispatchBootstrap() {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, MethodHandles.lookup().findStatic(ByteBufCodec.class, "", ByteBufCodec.dispatchType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinker.keep(12, null, CallSiteLinker.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Same parameter list as dispatchCall. bootstrap binds the first four parameters, leaving the
     * Object[] that collects the call's own arguments.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * A single-assignment cache entry that holds either a linked value or the LinkageError that
     * linking raised.
     */
    private static final class CallSiteLinker {
        /**
         * Thirteen slots: string sites use 0 and 2 to 11, the string bootstrap handle uses 1, and
         * the dispatch bootstrap handle uses 12.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet installs the entry only into an empty slot, and the read returns
            // whatever the slot holds. Racing threads therefore all use the first entry stored,
            // and a later entry is dropped.
            cells.compareAndSet(cell, null, new CallSiteLinker(object, linkageError));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every access, so a failed link stays failed for the
         * life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires the result to be a CallSite
         * whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. It invokes the
         * handle, then passes the result through an identity handle of the class in arguments[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error: the cause itself if it is
         * already a LinkageError, otherwise IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or, by default, IncompatibleClassChangeError. The original cause, or
         * the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as ByteBufCodec.rethrow, so errors from linked targets reach
         * callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
