/*
 * Builds a profile panel with three parts: a column of five control widgets from the profile
 * manager, a row with a text field and a fixed-width button, and a scroll pane holding one toggle
 * row per profile. addEntry and removeEntry keep that list matched to the manager's profiles, and
 * setWidth resizes every row to the new width. The static half resolves classes, fields, methods
 * and strings at run time. A packed long key picks a slot in two parallel tables, the slot's name
 * is XOR-decoded once and resolved by reflection, and the result replaces the slot's entry. Method
 * handles and call sites are created lazily and stored once in an atomic array, so every later
 * call reuses the first outcome, a stored failure included.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Stage extends ModuleFrame {
    /**
     * Row laid out as two columns, with secondaryPart on the left and primaryPart on the right.
     */
    private final OutlinedBox linkage;
    private final ShadowBox primaryPart;
    /**
     * Text field whose width is the panel width less BASE_OFFSET, so the field and the button
     * together fill the row.
     */
    private final TextInput secondaryPart;
    /**
     * Each child of this pane's content is a row box whose child 0 is read as a ToggleWidget, and
     * setWidth also reads a child at index 1.
     */
    public final ScrollPane panel;
    private final OutlinedBox innerGroup;

    /**
     * Width given to child 1 of each profile row; child 0 gets the rest of the width less 5.
     */
    private static final double ROW_OFFSET = 18.0;
    /**
     * Width of primaryPart, the amount taken off the text field's width, and the frame's starting
     * height.
     */
    private static final double BASE_OFFSET = 20.0;

    /**
     * Nothing here adds children to the row. removeEntry and setWidth expect the row to hold the
     * toggle at index 0 and a second child at index 1 once the ToggleWidget constructor has run.
     */
    public void addEntry( Profile t ) {
        final OutlinedBox row = new OutlinedBox( false );
        row.setWidth( 103.0D );
        row.setLayout( new CellLayout2( 1.0D, 1.0D, 2, 2, new Insets( 0, 0, 0, 0 ) ) );
        new ToggleWidget( row, t );
        panel.addItem( row );
    }

    public void removeEntry( Profile t ) {
        OutlinedBox row = null;
        final OutlinedBox content = panel.getContent();

        // Rows are matched by comparing the toggle's title with the profile's label, and only the
        // first match is taken. A child that is not a box, or whose first child is not a
        // ToggleWidget, ends the scan with a ClassCastException.
        for( final Event5 item : content.getChildren() ) {
            final OutlinedBox list = (OutlinedBox) item;
            final ToggleWidget nav = (ToggleWidget) list.getChildren().get( 0 );

            if( nav.getTitle().equals( t.getLabel() ) ) {
                row = list;
                break;
            }
        }

        // If no row matched, neither the manager's list nor the pane changes. The manager's list
        // is changed first, so a GameException from that step leaves the row on screen.
        try {
            if( row != null ) {
                Client.instance.getProfileManager().getProfiles().remove( t );
                content.remove( (Event5) row );
            }
        } catch( GameException exception ) {
            // passThrough returns its argument, so the original exception is rethrown unchanged.
            throw passThrough( exception );
        }
    }

    @Override
    public void setWidth( final double x ) {
        // Subtracting zero leaves the offset equal to x.
        final double offset = x - 0.0D;
        apply( getChildContainer(), new AmountApplier( this, offset ) );
        secondaryPart.setWidth( offset - BASE_OFFSET );
        primaryPart.setWidth( BASE_OFFSET );

        for( final Event5 item : panel.getContent().getChildren() ) {
            final OutlinedBox list = (OutlinedBox) item;
            final Event5 target = (Event5) list.getChildren().get( 0 );
            final Event5 canvas = (Event5) list.getChildren().get( 1 );

            // Worked case for the constructor's setWidth(120): the text field gets 100 and the
            // button 20, each row's toggle gets 120 - 18 - 5 = 97 and its second child 18, and the
            // frame itself is set to 126.
            target.setWidth( offset - ROW_OFFSET - 2.5D * 2.0D );
            canvas.setWidth( ROW_OFFSET );
        }

        // The frame is 6 wider than the width its children are sized to.
        super.setWidth( x + 6.0D );
    }

    public Stage() {
        super( Strings.get( 245 ), false );

        // This layout and the content box's layout use 5000 as the column argument and 1 as the
        // row argument, so children seem to stack as one tall column; the row layouts use 2 and 2
        // or 1 and 2.
        getChildContainer().setLayout( new CellLayout2( 0.0D, 0.0D, 5000, 1, new Insets( 0, 0, 0, 0 ) ) );
        final OutlinedBox content = new OutlinedBox( false );

        content.setLayout( new CellLayout2( 0.0D, 3.0D, 5000, 1, new Insets( 0, 2, 2, 2 ) ) );
        content.setWidth( 125.0D );
        addChild( content );

        innerGroup = new OutlinedBox( false );
        innerGroup.setLayout( new CellLayout2( 0.0D, 1.0D, 5000, 1, new Insets( 2, 0, 1, 0 ) ) );
        // The five control widgets are added in the manager's field order, from first to fifth.
        innerGroup.add( Client.instance.getProfileManager().firstControl.createWidget() );
        innerGroup.add( Client.instance.getProfileManager().secondControl.createWidget() );
        innerGroup.add( Client.instance.getProfileManager().thirdControl.createWidget() );
        innerGroup.add( Client.instance.getProfileManager().fourthControl.createWidget() );
        innerGroup.add( Client.instance.getProfileManager().fifthControl.createWidget() );
        content.add( innerGroup );


        linkage = new PaddedWrapper( this, false );
        // The button's label comes from the string call site in cell 1, and the text field's
        // starting text comes from the one in cell 3.
        primaryPart = new ShadowBox( resolveString( 246, 327367427662734L ), false );
        primaryPart.setHeight( 12.0D );
        primaryPart.setWidth( BASE_OFFSET );

        primaryPart.setRegion( new DynamicLinker2( this ) );

        secondaryPart = new ConfirmField( this, 33 );
        secondaryPart.setHeight( 12.0D );
        secondaryPart.setText( resolveStringAlt( 247, 327367427662734L ) );
        // The text field is added before the button, so it fills the first of the two cells.
        linkage.setLayout( new CellLayout2( 1.0D, 1.0D, 1, 2, new Insets( 0, 0, 1, 0 ) ) );
        linkage.add( secondaryPart );
        linkage.add( primaryPart );

        content.add( linkage );
        panel = new ScrollPane( false );
        panel.setHeight( 130.0D );
        content.add( panel );

        // This must stay after every field is assigned, because setWidth reads secondaryPart,
        // primaryPart and panel.
        setWidth( 120.0D );
        setHeight( BASE_OFFSET );
    }

    /**
     * Entries are a String until resolved, then the Class, Field or Method that replaced it. Both
     * arrays have five slots, so a key whose slot is 5 or more fails with an index error.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded names by slot. A non-null entry tells decodeName that the slot needs no decoding.
     */
    private static final String[] classNames = new String[5];

    static {
        // The arrays are declared above this block, so they exist when initTables fills them.
        initTables();
    }

    // Decodes the packed name for the slot encoded in the key and returns that slot
    private static int decodeName( final long l ) {
        // The slot is the key's top 18 bits. Bits 42 to 47 choose one of 64 offsets from the
        // switch, and the default case covers the value 63.
        int i = (int) ( l >>> 46 );
        if( classNames[i] == null ) {
            final Object object = resolvedCache[i];
            if( object instanceof String ) {
                int offset = 0;
                switch( (int) ( ( l >>> 42 ) & 63L ) ) {
                case 0:
                    offset = 24;
                    break;
                case 1:
                    offset = 25;
                    break;
                case 2:
                    offset = 36;
                    break;
                case 3:
                    offset = 63;
                    break;
                case 4:
                    offset = 26;
                    break;
                case 5:
                    offset = 13;
                    break;
                case 6:
                    offset = 22;
                    break;
                case 7:
                    offset = 8;
                    break;
                case 8:
                    offset = 30;
                    break;
                case 9:
                    offset = 29;
                    break;
                case 10:
                    offset = 44;
                    break;
                case 11:
                    offset = 5;
                    break;
                case 12:
                    offset = 47;
                    break;
                case 13:
                    offset = 37;
                    break;
                case 14:
                    offset = 55;
                    break;
                case 15:
                    offset = 52;
                    break;
                case 16:
                    offset = 54;
                    break;
                case 17:
                    offset = 3;
                    break;
                case 18:
                    offset = 1;
                    break;
                case 19:
                    offset = 23;
                    break;
                case 20:
                    offset = 51;
                    break;
                case 21:
                    offset = 2;
                    break;
                case 22:
                    offset = 31;
                    break;
                case 23:
                    offset = 10;
                    break;
                case 24:
                    offset = 35;
                    break;
                case 25:
                    offset = 41;
                    break;
                case 26:
                    offset = 28;
                    break;
                case 27:
                    offset = 56;
                    break;
                case 28:
                    offset = 0;
                    break;
                case 29:
                    offset = 17;
                    break;
                case 30:
                    offset = 15;
                    break;
                case 31:
                    offset = 33;
                    break;
                case 32:
                    offset = 48;
                    break;
                case 33:
                    offset = 53;
                    break;
                case 34:
                    offset = 11;
                    break;
                case 35:
                    offset = 9;
                    break;
                case 36:
                    offset = 42;
                    break;
                case 37:
                    offset = 20;
                    break;
                case 38:
                    offset = 39;
                    break;
                case 39:
                    offset = 60;
                    break;
                case 40:
                    offset = 59;
                    break;
                case 41:
                    offset = 34;
                    break;
                case 42:
                    offset = 50;
                    break;
                case 43:
                    offset = 19;
                    break;
                case 44:
                    offset = 7;
                    break;
                case 45:
                    offset = 45;
                    break;
                case 46:
                    offset = 43;
                    break;
                case 47:
                    offset = 21;
                    break;
                case 48:
                    offset = 38;
                    break;
                case 49:
                    offset = 62;
                    break;
                case 50:
                    offset = 61;
                    break;
                case 51:
                    offset = 16;
                    break;
                case 52:
                    offset = 40;
                    break;
                case 53:
                    offset = 32;
                    break;
                case 54:
                    offset = 57;
                    break;
                case 55:
                    offset = 12;
                    break;
                case 56:
                    offset = 6;
                    break;
                case 57:
                    offset = 4;
                    break;
                case 58:
                    offset = 14;
                    break;
                case 59:
                    offset = 58;
                    break;
                case 60:
                    offset = 27;
                    break;
                case 61:
                    offset = 18;
                    break;
                case 62:
                    offset = 46;
                    break;
                default:
                    offset = 49;
                    break;
                }

                int[] shifts = new int[6];
                for( int k = 0; k < shifts.length; k++ ) {
                    // Each of the key's six 7-bit groups, taken from bits 35 to 41 down to bits 0
                    // to 6, is reduced by the offset modulo 128. For example, a group of 10 with
                    // an offset of 24 gives -14, which becomes 114.
                    int shift = (int) ( ( l >>> ( 7 * ( 5 - k ) ) ) & 127L ) - offset;
                    if( shift < 0 ) shift += 128;
                    shifts[k] = shift;
                }
                char[] chars = ( (String) object ).toCharArray();
                for( int index = 0; index < chars.length; index++ ) {
                    // Keys repeat every six characters. The first zero key stops decoding and
                    // leaves the remaining characters as stored.
                    int key = shifts[index % shifts.length];
                    if( key == 0 ) {
                        break;
                    }
                    chars[index] ^= key;
                }
                // The table entry stays a String, so the resolvers below can still tell the slot
                // is unresolved and replace it with the resolved object.
                classNames[i] = new String( chars );
            }
        }
        return i;
    }

    private static void initTables() {
        // Slot 1 starts already resolved to int.class and has its name filled in, so decodeName
        // and the resolvers never decode or parse it.
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    static ShadowBox getPrimaryPart( final Stage stage ) {
        return stage.primaryPart;
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without a throws clause. The return
     * type lets callers write throw rethrow(t) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow( final Throwable throwable ) throws T {
        throw (T) throwable;
    }

    /**
     * Only the fields declared by that exact class are checked, and both the name and the exact
     * type must match; the result is null if none do.
     */
    private static Field findDeclaredField( Class owner, String name, final Class type ) {
        Class c = owner;
        for( Field field : c.getDeclaredFields() ) {
            if( field.getName().equals( name ) ) {
                if( field.getType() == type ) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Interfaces are searched depth-first in declaration order, and the superclasses of owner are
     * not searched here.
     */
    private static Field findInheritedField( final Class owner, final String name, final Class type ) {
        Field field = findDeclaredField( owner, name, type );
        if( field != null )
            return field;

        Class[] cs = owner.getInterfaces();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                field = findInheritedField( cs[i], name, type );
                if( field != null ) {
                    return field;
                }
            }
        }
        return null;
    }

    private static CallSite bootstrap( final MethodHandles.Lookup lookup,
                                       final String name, final MethodType type ) {
        // The site's first target is the bootstrap handle. Its trailing arguments are collected
        // into an Object[], and the lookup, the site itself, the name and the type are bound in
        // front of them. The first call on the site therefore passes all of these along with the
        // call's own arguments.
        MutableCallSite mutableCallSite = new MutableCallSite( type );
        try {
            MethodHandle methodHandle = getBootstrapHandle().asCollector( Object[].class, type.parameterCount() );
            mutableCallSite.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments( methodHandle, 0, lookup, mutableCallSite, name, type ), type ) );
        } catch( Exception exception ) {
            // The exception's message carries the name and the call type so a failing call can be
            // identified.
            throw new RuntimeException( "" + " : " + name + " : " + type.toString(), exception );
        }
        return mutableCallSite;
    }

    /**
     * Returns its argument unchanged, so callers can write throw passThrough(e).
     */
    private static GameException passThrough( final GameException exception ) {
        return exception;
    }

    private static MethodHandle createHandle( final MethodHandles.Lookup lookup,
                                              final MutableCallSite site,
                                              final String name, final MethodType type,
                                              final long l ) {
        // The first character of the name selects the kind of handle. 'W' gives an instance
        // getter, 'H' an instance setter, 'd' a static getter and the char with code 246 a static
        // setter. For methods, 'h' gives a virtual call, 'G' a static call and any other character
        // a special call with the owner as caller.
        final char wrapperType = name.charAt( 0 );

        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if( wrapperType == 'W' || wrapperType == 'H' || wrapperType == 'd' || wrapperType == 246 ) {
                field = resolveField( l );
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if( wrapperType == 'W' ) {
                    methodHandle = lookup.findGetter( owner, fieldName, fieldType );
                } else if( wrapperType == 'H' ) {
                    methodHandle = lookup.findSetter( owner, fieldName, fieldType );
                } else if( wrapperType == 'd' ) {
                    methodHandle = lookup.findStaticGetter( owner, fieldName, fieldType );
                } else {
                    methodHandle = lookup.findStaticSetter( owner, fieldName, fieldType );
                }
            } else {
                method = resolveMethod( l );
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType( method.getReturnType(), method.getParameterTypes() );
                if( wrapperType == 'h' ) {
                    methodHandle = lookup.findVirtual( owner, methodName, methodType );
                } else if( wrapperType == 'G' ) {
                    methodHandle = lookup.findStatic( owner, methodName, methodType );
                } else {
                    methodHandle = lookup.findSpecial( owner, methodName, methodType, owner );
                }
            }
            // A long parameter is inserted at the call type's last position, so the member handle
            // accepts a call whose final argument is the key and then ignores that argument.
            return MethodHandles.dropArguments( methodHandle, type.parameterCount() - 1, new Class[] {
                    Long.TYPE } );
        } catch( Exception exception ) {
            // The message names the exception class, the resolved member if there is one, or "
            // null ", and the exception text; the exception itself is not attached as a cause.
            throw new RuntimeException(
                    exception.getClass().getName() + " : " + (
                            field != null ? field
                                          .toString()
                                          :
                            method != null ? method.toString()
                                           : " null " ) + " : " + exception.toString() );
        }
    }

    private static Field resolveField( final long j ) {
        final int i = decodeName( j );
        final Object object = resolvedCache[i];
        if( object instanceof String ) {
            // The decoded name has three parts separated by '\b': a base-36 class key, the field
            // name and a base-36 type key. Both keys go back through resolveClass and the same
            // tables.
            String s = classNames[i];
            final int k = s.indexOf( '\b' );
            final Class declaringClass = resolveClass( Long.parseLong( s.substring( 0, k ), 36 ) );
            final int l = k + 1;
            final int m = s.indexOf( '\b', l );
            final String fieldName = s.substring( l, m );
            Class<?> type = resolveClass( Long.parseLong( s.substring( m + 1 ), 36 ) );
            Class current = declaringClass;
            // At each class the declared fields are checked, then its interfaces recursively, and
            // then the search moves to the superclass. Reaching java.lang.Object without a match
            // throws.
            while( true ) {
                final Field declaredField = findDeclaredField(
                        (Class)current, fieldName, (Class)type );
                if( declaredField != null ) {
                    resolvedCache[i] = declaredField;
                    return declaredField;
                }
                Class[] interfaces = current.getInterfaces();
                if( interfaces != null ) {
                    for( int index = 0; index < interfaces.length; ++index ) {
                        final Field inheritedField = findInheritedField( interfaces[index], fieldName, type );
                        if( inheritedField != null ) {
                            resolvedCache[i] = inheritedField;
                            return inheritedField;
                        }
                    }
                }
                if(  current.getName()
                            .equals(  "java.lang.Object" ) ) {
                    StringBuffer modifier = new StringBuffer();
                    modifier.append(  "NoSuchFieldException in " )
                            .append(  declaringClass.getName() )
                            .append(  ' ' )
                            .append(  type.getName() )
                            .append(  ' ' )
                            .append(  fieldName );

                    throw new RuntimeException( modifier.toString() );
                }
                // When getSuperclass gives null, as for an interface or a primitive, the search
                // continues from the class that resolveClass returns for this fixed key.
                if( ( current = current.getSuperclass() ) != null ) continue;
                current = resolveClass( 244400270428991L );
            }
        }
        // An already resolved slot is returned by cast without any parsing.
        return (Field) object;
    }

    private static Method resolveMethod( final long j ) {
        final int i = decodeName( j );
        final Object object = resolvedCache[i];
        if( object instanceof String ) {
            String s = classNames[i];
            final int k = s.indexOf( '\b' );
            final Class<?> declaringClass = resolveClass( Long.parseLong( s.substring( 0, k ), 36 ) );
            final int l = k + 1;
            final int m = s.indexOf( '\b', l );
            // After the name, every type key ends with '\b', including the last one, because the
            // parse loop below cuts each key at the next separator.
            String methodName = s.substring( l, m );

            // count the type entries after the name; the last one is the return type
            int n = -1;
            int p = m;
            do {
                ++ n;
                ++ p;
            } while( ( p = s.indexOf( '\b', p ) ) > -1 );

            // For example, three terminated keys after the name give n = 3, which means two
            // parameter types and then the return type.
            Class<?>[] parameterTypes = new Class[n - 1];
            Class<?> returnType = null;
            int q = m + 1;
            for( int index = 0; index < n; ++index ) {
                final int index2 = s.indexOf( '\b', q );
                // Every key is resolved, and returnType ends up holding the last one.
                returnType = resolveClass( Long.parseLong( s.substring( q, index2 ), 36 ) );
                if( index < parameterTypes.length ) {
                    parameterTypes[index] = returnType;
                }
                q = index2 + 1;
            }
            Class current = declaringClass;
            // The first pass checks only declared methods up the superclass chain. When the chain
            // ends in null it moves to the fixed-key class but stops without searching it.
            while( true ) {
                final Method declaredMethod = findDeclaredMethod( (Class)current, methodName,
                        returnType, parameterTypes.length, parameterTypes );
                if( declaredMethod != null ) {
                    resolvedCache[i] = declaredMethod;
                    return declaredMethod;
                }
                if( current.getName()
                           .equals(
                                   "java.lang.Object" ) ) break;
                if( ( current = current.getSuperclass() ) != null ) continue;
                current = resolveClass( 244400270428991L );
                break;
            }
            // The second pass starts again from the declaring class and searches the interfaces at
            // each level. It throws with the full signature when it reaches java.lang.Object.
            current = declaringClass;
            while( true ) {
                Class[] interfaces;
                if( ( interfaces = current.getInterfaces() ) != null ) {
                    for( int index = 0; index < interfaces.length; ++index ) {
                        final Method inheritedMethod = findInheritedMethod( interfaces[index], methodName,
                                returnType, parameterTypes.length, parameterTypes );
                        if( inheritedMethod != null ) {
                            resolvedCache[i] = inheritedMethod;
                            return inheritedMethod;
                        }
                    }
                }
                if(  current.getName()
                            .equals(  "java.lang.Object" ) ) {
                    StringBuffer modifier = new StringBuffer();
                    modifier.append(  "NoSuchMethodException in " )
                            .append(  declaringClass.getName() )
                            .append(  ' ' )
                            .append(  returnType.getName() )
                            .append(  ' ' )
                            .append(  methodName )
                            .append(  '(' );
                    int index = 0;
                    while( index < parameterTypes.length ) {
                        modifier.append(  parameterTypes[index].getName() );
                        if( ++index < parameterTypes.length ) {
                            modifier.append(  ", " );
                        }
                    }

                    modifier
                            .append(  ')' );
                    throw new RuntimeException( modifier.toString() );
                }
                if( ( current = current.getSuperclass() ) != null ) continue;
                current = resolveClass( 244400270428991L );
            }
        }
        final Method declaredMethod = (Method) object;
        return declaredMethod;
    }

    /**
     * Like findInheritedField, this searches depth-first through the interfaces and not the
     * superclasses.
     */
    private static Method findInheritedMethod( final Class owner, final String name, final Class returnType,
                                               final int count, final Class[] parameterTypes ) {
        Method method = findDeclaredMethod( owner, name, returnType, count, parameterTypes );
        if( method != null )
            return method;

        Class[] cs = owner.getInterfaces();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                method = findInheritedMethod( cs[i], name, returnType, count, parameterTypes );
                if( method != null )
                    return method;
            }
        }
        return null;
    }

    private static Class resolveClass( final long j ) {
        final int i = decodeName( j );
        final Object object = resolvedCache[i];
        try {
            if( object instanceof String ) {
                // Class.forName loads the class with this class's loader and initializes it. Any
                // failure becomes a RuntimeException that carries only the exception's text.
                Class resolved = Class.forName( classNames[i] );
                resolvedCache[i] = resolved;
                return resolved;
            }
        } catch( Exception exception ) {
            throw new RuntimeException( exception.toString() );
        }
        // Slot 1 lands here and returns int.class directly.
        return (Class) object;
    }

    /**
     * Return and parameter types are compared by identity, so a method that differs only by a
     * subtype or a covariant return does not match. When several methods match, the first in
     * getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod( final Class owner, final String name, final Class returnType,
                                              final int count, final Class[] parameterTypes ) {
        Method[] methods = owner.getDeclaredMethods();
        for( Method method : methods ) {
            if( method.getName().equals( name ) ) {
                if( method.getReturnType() == returnType ) {
                    Class[] types = method.getParameterTypes();
                    if( types.length == count ) {
                        boolean matches = true;
                        for( int i = 0; i < count; i++ ) {
                            if( types[i] != parameterTypes[i] ) {
                                matches = false;
                                break;
                            }
                        }
                        if( matches ) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Object invokeHandle( final MethodHandles.Lookup lookup,
                                        final MutableCallSite site, final String name,
                                        final MethodType type, final Object[] args )
    {
        try {
            // The call's last argument must be the boxed long key, or the cast fails.
            final long l = ( (Long) args[args.length - 1]
                    ).longValue();
            final MethodHandle methodHandle = createHandle( lookup, site, name, type, l );
            // The site is retargeted to the member handle, so later calls go straight to the
            // member and skip this method.
            site.setTarget( MethodHandles.explicitCastArguments( methodHandle, type ) );
            // The current call is finished by spreading the same argument array into the new
            // handle. Anything it throws is rethrown unchanged.
            return methodHandle.asSpreader( Object[].class, args.length ).invoke( args );
        } catch( Throwable t ) {
            throw rethrow( t );
        }
    }

    private static MethodHandle getBootstrapHandle() {
        // Cell 0 holds the result for the bootstrap-shaped handle. A failure is stored as a
        // LinkageError, so every later call rethrows that same error.
        CallLinkage f = CallLinkage.cells.get( 0 );
        if( f == null ) {
            try {
                f = CallLinkage.keep( 0, MethodHandles.lookup().findStatic( Stage.class, "", getBootstrapType() ), null );
            } catch( ReflectiveOperationException e ) {
                f = CallLinkage.keep( 0, null, CallLinkage.failure( e ) );
            } catch( LinkageError e ) {
                f = CallLinkage.keep( 0, null, e );
            }
        }
        return (MethodHandle) f.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] to Object, which is the parameter
     * list of invokeHandle.
     */
    private static MethodType getBootstrapType() {
        final Class<?>[] arr = {
                MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType( Object.class, arr );
    }

    /**
     * Each of the four cells holds one lazily made result: 0 the bootstrap handle, 1 the call site
     * behind resolveString, 2 the site-producing handle and 3 the call site behind
     * resolveStringAlt.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>( 4 );
        final Object value;
        final LinkageError error;

        CallLinkage( Object obj, LinkageError error ) {
            value = obj;
            this.error = error;
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception maps to the matching
         * error type, with IncompatibleClassChangeError as the default, and the error's cause is
         * the original cause, or the exception itself if there is none.
         */
        static LinkageError failure( ReflectiveOperationException e ) {
            if( e.getCause() instanceof LinkageError ) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError( e.getMessage() );
            if( e instanceof IllegalAccessException ) {
                error = new IllegalAccessError( e.getMessage() );
            }
            if( e instanceof NoSuchMethodException ) {
                error = new NoSuchMethodError( e.getMessage() );
            }
            if( e instanceof NoSuchFieldException ) {
                error = new NoSuchFieldError( e.getMessage() );
            }
            error.initCause( e.getCause() == null ? e : e.getCause() );
            return error;
        }

        static <T extends Throwable> RuntimeException pass( Throwable error ) throws T {
            throw (T) error;
        }

        /**
         * compareAndSet lets only the first store into a cell win. The cell's current content is
         * returned, which under a race may be another thread's result.
         */
        static CallLinkage keep( int index, Object object, LinkageError error ) {
            cells.compareAndSet( index, null, new CallLinkage( object, error ) );
            return cells.get( index );
        }

        /**
         * The returned object must be a CallSite whose target type equals the requested type in
         * arr[2]. Errors pass through, and every other Throwable, including the two checks' own
         * exceptions, is wrapped in BootstrapMethodError.
         */
        static Object site( MethodHandle handle, Object ... arr ) {
            try {
                Object site = handle.invokeWithArguments( arr );
                if( ! ( site instanceof CallSite ) ) throw new ClassCastException();
                if( ! ( (CallSite)site ).getTarget().type().equals( arr[2] ) ) throw new WrongMethodTypeException();
                return site;
            } catch( Error e ) {
                throw e;
            } catch( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        static Object constant( MethodHandle handle, Object ... arr ) {
            try {
                if( ( handle.type().parameterCount() < 2 ) ||
                        ( handle.type().parameterType( 0 ) != MethodHandles.Lookup.class ) ) throw new BootstrapMethodError();
                Object value = handle.invokeWithArguments( arr );
                return MethodHandles.identity( (Class<?>) arr[2] ).invoke( value );
            } catch( Error e ) {
                throw e;
            } catch( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        /**
         * A cell that stored a failure throws that same error instance on every call.
         */
        Object get() {
            if( error != null ) throw error;
            return value;
        }
    }

    /**
     * Lookup, String and MethodType to CallSite, the usual shape of a call-site bootstrap method.
     */
    private static MethodType getSiteType() {
        final Class<?>[] arr = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType( CallSite.class, arr );
    }

    /**
     * The call site is built once in cell 1 with type (int, long) to String. invokeExact needs
     * exactly an int and a long and a String result. Errors from the target are rethrown unchanged
     * through pass.
     */
    private static String resolveString( final int index, final long id ) {
        CallLinkage f = CallLinkage.cells.get( 1 );
        if( f == null ) {
            try {
                f = CallLinkage.keep( 1, CallLinkage.site( getSiteHandle(), MethodHandles.lookup(), "", getStringType() ), null );
            } catch( LinkageError e ) {
                f = CallLinkage.keep( 1, null, e );
            }
        }
        try {
            return (String) ( (CallSite) f.get() ).getTarget().invokeExact( index, id );
        } catch( Throwable t ) {
            throw CallLinkage.pass( t );
        }
    }

    private static MethodType getStringType() {
        final Class<?>[] arr = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType( String.class, arr );
    }

    /**
     * Same as resolveString but kept in cell 3, so it has its own call site and its own stored
     * failure.
     */
    private static String resolveStringAlt( final int index, final long id ) {
        CallLinkage f = CallLinkage.cells.get( 3 );
        if( f == null ) {
            try {
                f = CallLinkage.keep( 3, CallLinkage.site( getSiteHandle(), MethodHandles.lookup(), "", getStringType() ), null );
            } catch( LinkageError e ) {
                f = CallLinkage.keep( 3, null, e );
            }
        }
        try {
            return (String) ( (CallSite) f.get() ).getTarget().invokeExact( index, id );
        } catch( Throwable t ) {
            throw CallLinkage.pass( t );
        }
    }

    /**
     * Cell 2 caches the handle that produces call sites for resolveString and resolveStringAlt. A
     * lookup failure is stored and rethrown on every use.
     */
    private static MethodHandle getSiteHandle() {
        CallLinkage f = CallLinkage.cells.get( 2 );
        if( f == null ) {
            try {
                f = CallLinkage.keep( 2, MethodHandles.lookup().findStatic( Stage.class, "", getSiteType() ), null );
            } catch( ReflectiveOperationException e ) {
                f = CallLinkage.keep( 2, null, CallLinkage.failure( e ) );
            } catch( LinkageError e ) {
                f = CallLinkage.keep( 2, null, e );
            }
        }
        return (MethodHandle) f.get();
    }

    /**
     * Static accessor that gives other classes in the package the private text field of the Stage
     * passed in.
     */
    static TextInput getSecondaryPart( final Stage stage ) {
        return stage.secondaryPart;
    }
}
