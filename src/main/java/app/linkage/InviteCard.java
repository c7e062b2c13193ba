/*
 * Shows one pending group invite as a card with a name label, an accept button and a decline
 * label, and drives the invite answer through the network dispatcher. A shared busy flag keeps
 * either control from sending a second request while one is still open. Accepting first checks the
 * session's current group and may ask the user to leave it through a dialog before the accept
 * request goes out. The static helpers turn packed long keys into decoded strings, classes,
 * fields, methods and method handles, caching each result in the shared arrays. initConstants must
 * fill those arrays before any lookup runs.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InviteCard extends Panel {
    // Encoded entries, replaced by the resolved class, field or method once looked up
    private static final Object[] cache67 = new Object[5];
    // Decoded descriptors for the entries above
    private static final String[] names = new String[5];
    Panel actionRow;
    FixedBox avatar;
    FixedBox divider;
    private final ConfigHolder invite;
    private TextLabel8 nameLabel;
    StyledLabel actionButton;
    LabelWidget2 statusLabel;
    /**
     * Set before a request is sent and cleared by the dispatcher's second callback; both click
     * handlers return early while it is true.
     */
    private boolean busy;
    /**
     * Field initializers run after the super constructor and before the constructor body, so body
     * already exists when the body configures it.
     */
    Panel body = new Panel(18.0, 14.0);

    public ConfigHolder getInvite() {
        return this.invite;
    }

    public InviteCard(final ConfigHolder invite) {
        super(100.0, 16.0);
        this.actionRow = new Panel(14.0, 14.0);
        this.avatar = new FixedBox(18.0, 16.0);
        this.divider = new FixedBox(2.0, 16.0);
        // Each text comes from a lookupStringN call with its own int and a shared long key; every
        // N maps to one fixed linker cell, so the first call links that cell and later calls reuse
        // it.
        this.actionButton = new StyledLabel(lookupString9(1787, 326239717770586L), 0.6, Palette.primary, Palette.accent, 18.0, 8.0);
        this.statusLabel = new RoundedShape(lookupString10(1788, 326239717770586L), 1.0, new Color(255, 255, 255, 0), new Color(255, 255, 255, 25), 8.0, 8.0);
        this.busy = false;
        this.invite = invite;
        this.nameLabel = new TextLabel8(this.invite.getConfig().getName(), lookupString11(1789, 326239717770586L), 46.0, 0.8, Palette.highlight, true);
        this.setDrawEnabled(false);
        this.body.setDrawEnabled(false);
        this.actionRow.setDrawEnabled(false);
        this.body.getLayout().setCentered(true);
        this.actionRow.getLayout().setCentered(true);
        this.statusLabel.setLabel(lookupString12(1790, 326239717770586L));
        // The accept button does not send directly; checkAndAccept first inspects the user's
        // current group.
        this.actionButton.onClick(() -> this.checkAndAccept());
        // The decline handler sends answerInvite with false and runs no group check.
        this.statusLabel.onClick(() -> {
            try {
                if (this.busy) {
                    return;
                }
            }
            catch (GameException ex) {
                throw unwrap7(ex);
            }
            // Set before the request so a second click during the round trip returns at the busy
            // check above.
            this.busy = true;
            NetworkClient.getInstance().getDispatcher().answerInvite(invite.getConfig().getId(), false, groupNetworkResponse -> {
                try {
                    // Only a SUCCESSFULLY_DECLINED status removes the invite from the session's
                    // group list; this card's invite object is the key passed to removeInvite.
                    if (groupNetworkResponse.getStatus() == ResponseCode.SUCCESSFULLY_DECLINED) {
                        Client.INSTANCE.getSession().getGroups().removeInvite(invite);
                        return;
                    }
                }
                catch (GameException ex2) {
                    throw unwrap7(ex2);
                }
                try {
                    // A FAILED status posts an error notice; any other status ends the callback
                    // without changes.
                    if (groupNetworkResponse.getStatus() == ResponseCode.FAILED) {
                        Notifier2.post(LogLevel2.ERROR, lookupString4(1799, 326239717770586L));
                    }
                }
                catch (GameException ex3) {
                    throw unwrap7(ex3);
                }
            }, () -> this.busy = false);
        });
        this.actionButton.setGradient(false);
        this.actionButton.setColor(Color.WHITE);
        this.body.addChildren(new Widget[]{this.actionButton});
        this.actionRow.addChildren(new Widget[]{this.divider, this.statusLabel});
        // Children are added avatar, name, body with the accept button, then the row holding the
        // divider and decline label.
        this.addChildren(new Widget[]{this.avatar, this.nameLabel, this.body, this.actionRow});
    }

    @Override
    public void update() {
        // Gradient is switched off again on every update, not only once in the constructor.
        this.actionButton.setGradient(false);
        GlShapes.drawRect(this.getPosX(), this.getPosY(), this.getHeight(), this.getWidth() - 2.0, Palette.panel.brighter());
        final float x2 = (float)(this.getPosX() + 6.0);
        final float y2 = (float)(this.getPosY() + 4.0);
        // Draws an icon at a fixed offset of 6 and 4 from the card's position, sized 7 by 6.3.
        TextureDraw.drawTextureSized(Palette.primary, x2, y2, lookupString2(1795, 326239717770586L), 7.0f, 6.3f, false);
        // The second icon is placed 22 units in from the extent returned by getHeight and half a
        // unit above the top edge.
        TextureDraw.drawTextureSized(Palette.primary, (float)(this.getPosX() + this.getHeight() - 22.0), (float)this.getPosY() - 0.5f, lookupString3(1796, 326239717770586L), 14.5f, 14.5f, false);
        this.nameLabel.setPosY(this.getPosY() + 5.0);
        // The name gets the space left after the icons and both controls; for example with
        // getHeight 100, status 20 and action 30 the limit is 100 - 18 - 20 - 30 - 4 = 28, and the
        // next line sets 26.
        this.nameLabel.setMaxWidth(this.getHeight() - 18.0 - this.statusLabel.getHeight() - this.actionButton.getHeight() - 4.0);
        this.nameLabel.setHeight2(this.getHeight() - 18.0 - this.statusLabel.getHeight() - this.actionButton.getHeight() - 6.0);
    }

    /**
     * Returns at once while busy; otherwise decides between sending the accept and asking the user
     * first, based on the current group.
     */
    private void checkAndAccept() {
        try {
            if (this.busy) {
                return;
            }
        }
        catch (GameException ex) {
            throw unwrap7(ex);
        }
        final EntryRegistry activeProfile = Client.INSTANCE.getSession().getGroups().getCurrentGroup();
        // When a current group exists and its getCurrent value equals the session's user name, one
        // message is shown; the check needs both, so a null group skips it.
        if (activeProfile != null && activeProfile.getCurrent().equals(Client.INSTANCE.getSession().getUserName())) {
            this.showDialog(lookupString5(1793, 326239717770586L));
            return;
        }
        // Any other existing group shows a different message; only with no current group does the
        // accept go out right away.
        if (activeProfile != null) {
            this.showDialog(lookupString6(1794, 326239717770586L));
            return;
        }
        this.busy = true;
        this.sendAcceptRequest();
    }

    /**
     * Builds a two-button dialog around the message, attaches it to the root widget through
     * ModuleOverlay with a ShadowRenderer, and wires both buttons before showing it.
     */
    private void showDialog(final String s) {
        final MeterPanel meterPanel = new MeterPanel(s, lookupString7(1791, 326239717770586L), lookupString8(1792, 326239717770586L));
        final LinkedElement linkedElement = ModuleOverlay.createElement(this.findRoot(), meterPanel, ShadowRenderer.class);
        meterPanel.getValueText().onClick(() -> {
            // Both buttons first pass the element to ModuleOverlay.addElement before their own
            // action.
            ModuleOverlay.addElement(linkedElement);
            // The accept is sent from leaveGroup's second callback, so it follows the leave call;
            // the leave response itself is ignored.
            NetworkClient.getInstance().getDispatcher().leaveGroup(groupNetworkResponse -> {}, () -> this.sendAcceptRequest());
        });
        meterPanel.getGauge().onClick(() -> {
            ModuleOverlay.addElement(linkedElement);
            // The other button only clears busy, so no request is sent.
            this.busy = false;
        });
        linkedElement.show(this.findRoot(), linkedElement);
    }

    /**
     * Sends answerInvite with true and handles three statuses; each other status falls through
     * without changes.
     */
    private void sendAcceptRequest() {
        NetworkClient.getInstance().getDispatcher().answerInvite(this.invite.getConfig().getId(), true, groupNetworkResponse -> {
            try {
                // On SUCCESSFULLY_ACCEPTED the invite leaves the session list and no notice is
                // posted.
                if (groupNetworkResponse.getStatus() == ResponseCode.SUCCESSFULLY_ACCEPTED) {
                    Client.INSTANCE.getSession().getGroups().removeInvite(this.invite);
                    return;
                }
            }
            catch (GameException ex) {
                throw unwrap7(ex);
            }
            try {
                // GROUP_FULL and FAILED each post their own error notice with a different text.
                if (groupNetworkResponse.getStatus() == ResponseCode.GROUP_FULL) {
                    Notifier2.post(LogLevel2.ERROR, lookupString0(1797, 326239717770586L));
                    return;
                }
            }
            catch (GameException ex2) {
                throw unwrap7(ex2);
            }
            try {
                if (groupNetworkResponse.getStatus() == ResponseCode.FAILED) {
                    Notifier2.post(LogLevel2.ERROR, lookupString1(1798, 326239717770586L));
                }
            }
            catch (GameException ex3) {
                throw unwrap7(ex3);
            }
        }, () -> this.busy = false);
    }

    /**
     * Returns its argument unchanged, so each catch rethrows the same GameException.
     */
    private static GameException unwrap7(GameException e) {
        return e;
    }

    static {
        // Runs before any lookup so the encoded entries exist when decodeIndex15 first reads them.
        initConstants();
    }

    private static void initConstants() {
        cache67[0] = "8*_";
        // Slot 1 is stored already resolved, with a names entry, so decodeIndex15 returns early
        // for it and resolveClass155 returns the stored class as is.
        cache67[1] = Integer.TYPE; names[1] = "java/lang/Integer";
        cache67[2] = "";
        cache67[3] = "";
        cache67[4] = "";
    }

    // Decodes the entry whose index is held in the top bits of the key and returns that index
    private static int decodeIndex15(long key) {
        // The top 18 bits of the key give the slot index; for example a key of 3L << 46 selects
        // slot 3.
        int pos = (int)(key >>> 46);
        if (InviteCard.names[pos] != null) {
            return pos;
        }
        Object[] tmp = cache67;
        Object info = tmp[pos];
        if (!(info instanceof String)) {
            return pos;
        }
        int shift = 0;
        // Bits 42 to 47 pick a shift from a fixed table; the value is masked to six bits, so the
        // default branch only covers 63.
        switch ((int)(key >>> 42 & 63L)) {
            case 0: {
                shift = 46;
                break;
            }
            case 1: {
                shift = 31;
                break;
            }
            case 2: {
                shift = 5;
                break;
            }
            case 3: {
                shift = 0;
                break;
            }
            case 4: {
                shift = 49;
                break;
            }
            case 5: {
                shift = 1;
                break;
            }
            case 6: {
                shift = 30;
                break;
            }
            case 7: {
                shift = 7;
                break;
            }
            case 8: {
                shift = 55;
                break;
            }
            case 9: {
                shift = 53;
                break;
            }
            case 10: {
                shift = 48;
                break;
            }
            case 11: {
                shift = 6;
                break;
            }
            case 12: {
                shift = 44;
                break;
            }
            case 13: {
                shift = 3;
                break;
            }
            case 14: {
                shift = 58;
                break;
            }
            case 15: {
                shift = 12;
                break;
            }
            case 16: {
                shift = 47;
                break;
            }
            case 17: {
                shift = 51;
                break;
            }
            case 18: {
                shift = 2;
                break;
            }
            case 19: {
                shift = 45;
                break;
            }
            case 20: {
                shift = 60;
                break;
            }
            case 21: {
                shift = 62;
                break;
            }
            case 22: {
                shift = 40;
                break;
            }
            case 23: {
                shift = 37;
                break;
            }
            case 24: {
                shift = 39;
                break;
            }
            case 25: {
                shift = 41;
                break;
            }
            case 26: {
                shift = 36;
                break;
            }
            case 27: {
                shift = 24;
                break;
            }
            case 28: {
                shift = 4;
                break;
            }
            case 29: {
                shift = 23;
                break;
            }
            case 30: {
                shift = 52;
                break;
            }
            case 31: {
                shift = 42;
                break;
            }
            case 32: {
                shift = 33;
                break;
            }
            case 33: {
                shift = 59;
                break;
            }
            case 34: {
                shift = 20;
                break;
            }
            case 35: {
                shift = 9;
                break;
            }
            case 36: {
                shift = 32;
                break;
            }
            case 37: {
                shift = 56;
                break;
            }
            case 38: {
                shift = 54;
                break;
            }
            case 39: {
                shift = 8;
                break;
            }
            case 40: {
                shift = 63;
                break;
            }
            case 41: {
                shift = 26;
                break;
            }
            case 42: {
                shift = 61;
                break;
            }
            case 43: {
                shift = 18;
                break;
            }
            case 44: {
                shift = 21;
                break;
            }
            case 45: {
                shift = 38;
                break;
            }
            case 46: {
                shift = 28;
                break;
            }
            case 47: {
                shift = 27;
                break;
            }
            case 48: {
                shift = 57;
                break;
            }
            case 49: {
                shift = 29;
                break;
            }
            case 50: {
                shift = 22;
                break;
            }
            case 51: {
                shift = 50;
                break;
            }
            case 52: {
                shift = 15;
                break;
            }
            case 53: {
                shift = 34;
                break;
            }
            case 54: {
                shift = 13;
                break;
            }
            case 55: {
                shift = 35;
                break;
            }
            case 56: {
                shift = 10;
                break;
            }
            case 57: {
                shift = 43;
                break;
            }
            case 58: {
                shift = 16;
                break;
            }
            case 59: {
                shift = 19;
                break;
            }
            case 60: {
                shift = 11;
                break;
            }
            case 61: {
                shift = 14;
                break;
            }
            case 62: {
                shift = 25;
                break;
            }
            default: {
                shift = 17;
                break;
            }
        }
        int n3 = shift;
        // Builds six mask values from six 7-bit groups, taken from bits 35 to 41 down to bits 0 to
        // 6.
        int[] mask = new int[6];
        int i2 = 0;
        while (i2 < mask.length) {
            // Each group minus the shift is wrapped into 0 to 127; for example group 20 with shift
            // 46 gives -26, then 102.
            int t = (int)(key >>> 7 * (5 - i2) & 127L) - n3;
            if (t < 0) {
                t += 128;
            }
            mask[i2] = t;
            ++i2;
        }
        String s = (String)info;
        char[] array = s.toCharArray();
        int i = 0;
        while (i < array.length) {
            int j = mask[i % mask.length];
            // XOR stops at the first zero mask value, leaving every later char unchanged; the six
            // values repeat across longer strings.
            if (j == 0) break;
            array[i] ^= j;
            ++i;
        }
        // Storing the decoded text makes later calls for this slot return at the first check.
        names[pos] = new String(array);
        return pos;
    }

    /**
     * Decodes the slot, loads the class by the decoded name, and caches the Class in cache67 so
     * later calls skip Class.forName.
     */
    private static Class<?> resolveClass155(long key) {
        Object clazz;
        int pos = decodeIndex15(key);
        Object[] tmp = cache67;
        Object info = tmp[pos];
        try {
            if (info instanceof String) {
                clazz = Class.forName(names[pos]);
                cache67[pos] = clazz;
                return (Class<?>)clazz;
            }
        }
        catch (Exception e) {
            // Any load failure becomes a RuntimeException carrying only the original exception's
            // text.
            throw new RuntimeException(e.toString());
        }
        clazz = info;
        return (Class<?>)clazz;
    }

    /**
     * Scans only the class's own declared fields, needing both the name and the exact type to
     * match; returns null if none does.
     */
    private static Field findDeclaredField145(final Class<?> clazz, final String anObject, final Class<?> clazz2) {
		Field[] fields;
		int length;
		int i = 0;
		Field field;
		for (length = (fields = clazz.getDeclaredFields()).length; i < length; ++i) {
			field = fields[i];
			if (field.getName().equals(anObject) && field.getType() == clazz2) {
				return field;
			}
		}
		return null;
	}

    /**
     * Searches the class's own fields, then each interface depth first in declaration order,
     * returning the first match.
     */
    private static Field findFieldInHierarchy8(final Class<?> clazz, final String s, final Class<?> clazz2) {
		final Field declaredField = findDeclaredField145(clazz, s, clazz2);
		if (declaredField != null) {
			return declaredField;
		}
		final Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Field fieldInHierarchy = findFieldInHierarchy8(interfaces[i], s, clazz2);
				if (fieldInHierarchy != null) {
					return fieldInHierarchy;
				}
			}
		}
		return null;
	}

    /**
     * Resolves a field from a descriptor of three parts split by backspace characters: owner class
     * key, field name and field type key, the keys in base 36.
     */
    private static Field resolveField173(long key) {
        int pos = decodeIndex15(key);
        Object[] tmp = cache67;
        Object info = tmp[pos];
        if (info instanceof String) {
            String array = names[pos];
            int n2 = array.indexOf('\b');
            // The owner and type keys are themselves slot keys, so resolving them goes through the
            // same decode and class cache.
            Class<?> c1 = resolveClass155(Long.parseLong(array.substring(0, n2), 36));
            int i = ++n2;
            n2 = array.indexOf('\b', n2);
            String s = array.substring(i, n2);
            Class<?> c2 = resolveClass155(Long.parseLong(array.substring(++n2), 36));
            Class<?> cl = c1;
            while (true) {
                // At each class the own fields are checked first, then its interfaces; the first
                // match is cached in place of the descriptor.
                Field f = findDeclaredField145(cl, s, c2);
                if (f != null) {
                    cache67[pos] = (Object)f;
                    return f;
                }
                Class<?>[] i2 = cl.getInterfaces();
                if (i2 != null) {
                    for (int i3 = 0; i3 < i2.length; ++i3) {
                        f = findFieldInHierarchy8(i2[i3], s, c2);
                        if (f != null) {
                            cache67[pos] = (Object)f;
                            return f;
                        }
                    }
                }
                // Reaching Object with no match throws a RuntimeException naming owner, type and
                // field name.
                if (cl.getName().equals("java.lang.Object")) {
                    StringBuffer n5 = new StringBuffer();
                    n5.append("NoSuchFieldException in ").append(c1.getName()).append(' ').append(c2.getName()).append(' ').append(s);
                    throw new RuntimeException(n5.toString());
                }
                cl = cl.getSuperclass();
                // When getSuperclass returns null, as it does for an interface, the walk continues
                // from the class given by a fixed key.
                if (cl != null) continue;
                cl = resolveClass155(240570086701240L);
            }
        }
        return (Field)info;
    }

    /**
     * Matches name, exact return type and parameter count, then compares each parameter type by
     * identity; the first declared method that passes is returned.
     */
    private static Method findDeclaredMethod37(Class<?> cl, String s, Class<?> c, int n, Class<?>[] ca) {
        for (Method ret : cl.getDeclaredMethods()) {
            if (ret.getName().equals(s) && ret.getReturnType() == c) {
                Class<?>[] c2 = ret.getParameterTypes();
                if (c2.length == n) {
                    int i1 = 0;
                    while (true) {
                        if (i1 >= n) {
                            return ret;
                        }
                        if (c2[i1] != ca[i1]) {
                            break;
                        }
                        ++i1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries the class's own methods, then recurses into each super-interface depth first.
     */
    private static Method findMethod(Class<?> cl, String s, Class<?> c, int n, Class<?>[] ca) {
    	Method m0 = findDeclaredMethod37(cl, s, c, n, ca);
        if (m0 != null) {
            return m0;
        }
        Class<?>[] mx = cl.getInterfaces();
        if (mx != null) {
            for (int j = 0; j < mx.length; ++j) {
                Method mm = findMethod(mx[j], s, c, n, ca);
                if (mm == null) continue;
                return mm;
            }
        }
        return null;
    }

    /**
     * Resolves a method from a backspace-split descriptor: owner class key, method name, then
     * further base-36 class keys.
     */
    private static Method resolveMethod174(long key) {
        int pos = decodeIndex15(key);
        Object[] tmp = cache67;
        Object info = tmp[pos];
        if (info instanceof String) {
            String array = names[pos];
            int n2 = array.indexOf('\b');
            Class<?> c1 = resolveClass155(Long.parseLong(array.substring(0, n2), 36));
            int i = ++n2;
            n2 = array.indexOf('\b', n2);
            String s = array.substring(i, n2);
            // Counts the separators after the name to size the parameter array.
            int j = -1;
            int n5 = n2;
            do {
                ++j;
            } while ((n5 = array.indexOf('\b', ++n5)) > -1);
            Class<?>[] c1s = new Class<?>[j - 1];
            Class<?> c2 = null;
            int n7 = ++n2;
            // Each piece is resolved as a class; pieces fill the parameter array in order, and the
            // last one resolved stays in c2 as the return type.
            for (int k = 0; k < j; ++k) {
                n5 = array.indexOf('\b', n7);
                c2 = resolveClass155(Long.parseLong(array.substring(n7, n5), 36));
                if (k < c1s.length) {
                    c1s[k] = c2;
                }
                n7 = ++n5;
            }
            Class<?> cl = c1;
            // The first pass walks the superclass chain checking only declared methods, so a class
            // method wins over an interface method.
            while (true) {
                Method ret = findDeclaredMethod37(cl, s, c2, c1s.length, c1s);
                if (ret != null) {
                    cache67[pos] = (Object)ret;
                    return ret;
                }
                if (cl.getName().equals("java.lang.Object")) break;
                cl = cl.getSuperclass();
                if (cl != null) continue;
                resolveClass155(240570086701240L);
                break;
            }
            // The second pass checks interfaces of each class up the chain and throws a
            // RuntimeException with the full signature once Object is reached with no match.
            cl = c1;
            while (true) {
                Class<?>[] mi = cl.getInterfaces();
                if (mi != null) {
                    for (int mx_l = 0; mx_l < mi.length; ++mx_l) {
                        Method m1 = findMethod(mi[mx_l], s, c2, c1s.length, c1s);
                        if (m1 != null) {
                            cache67[pos] = (Object)m1;
                            return m1;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException in ").append(c1.getName()).append(' ').append(c2.getName()).append(' ').append(s).append('(');
                    for (int k = 0; k < c1s.length; ++k) {
                        sb.append(c1s[k].getName());
                        if (k + 1 < c1s.length) {
                            sb.append(", ");
                        }
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
                cl = cl.getSuperclass();
                if (cl != null) continue;
                cl = resolveClass155(240570086701240L);
            }
        }
        return (Method)info;
    }

    // The first character of the name selects the kind of handle: field getter/setter, static, virtual or special
    private static MethodHandle resolveHandle93(MethodHandles.Lookup lookup, MutableCallSite site, String static_name, MethodType expectedType, long key) {
        MethodHandle h = null;
        // The first char of the name selects the handle kind; four marker values mean a field
        // access, the rest mean a method call.
        char b = static_name.charAt(0);
        Field tmpX = null;
        Method mth = null;
        try {
            if (b == '\u00e8' || b == '\u00e2' || b == '\u00c1' || b == '\u00fa') {
                tmpX = resolveField173(key);
                Class<?> cls = tmpX.getDeclaringClass();
                String nm = tmpX.getName();
                Class<?> tp = tmpX.getType();
                if (b == '\u00e8') {
                    h = lookup.findGetter(cls, nm, tp);
                } else if (b == '\u00e2') {
                    h = lookup.findSetter(cls, nm, tp);
                } else if (b == '\u00c1') {
                    h = lookup.findStaticGetter(cls, nm, tp);
                } else {
                    h = lookup.findStaticSetter(cls, nm, tp);
                }
            } else {
                mth = resolveMethod174(key);
                Class<?> cls = mth.getDeclaringClass();
                String nm = mth.getName();
                MethodType tp = MethodType.methodType(mth.getReturnType(), mth.getParameterTypes());
                if (b == 'p') {
                    h = lookup.findVirtual(cls, nm, tp);
                } else if (b == '\u00d8') {
                    h = lookup.findStatic(cls, nm, tp);
                } else {
                    // Any other marker yields a special handle with the declaring class as the
                    // caller.
                    h = lookup.findSpecial(cls, nm, tp, cls);
                }
            }

            int k = expectedType.parameterCount();
            // The call site's last parameter is the long key, which the target does not take, so a
            // long is added there and ignored; for example a getter (Object)T at a site of type
            // (Object, long) gets the long at index 1.
            h = MethodHandles.dropArguments(h, k - 1, new Class<?>[] {long.class});
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, the field or method found so far, or " null "
            // if neither, and the exception text.
            sb.append(e.getClass().getName()).append(" : ").append(tmpX != null ? tmpX.toString() : (mth != null ? mth.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return h;
    }

    /**
     * Throws any Throwable without declaring it; the RuntimeException return type only lets
     * callers write throw, since the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }

    /**
     * Runs on the first call through a site: resolves the real handle, installs it as the site
     * target, and serves this call by spreading the collected arguments into it.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String static_name, MethodType expectedType, Object[] args) {
        try {
            // The key is always the last argument, matching the long that resolveHandle93 drops.
            long key = (long)args[args.length - 1];
            MethodHandle h = resolveHandle93(lookup, site, static_name, expectedType, key);
            // Once the target is set, later calls through the site go straight to the resolved
            // handle and skip this method.
            site.setTarget(MethodHandles.explicitCastArguments(h, expectedType));
            return h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a mutable site whose first target collects all arguments into an Object array and
     * calls bootstrapInvoke with the lookup, site, name and type bound in front.
     */
    private static CallSite bootstrapCallSite13(MethodHandles.Lookup lookup, String mda, MethodType t) {

        MutableCallSite site = new MutableCallSite(t);
        try {
            MethodHandle mh = bootstrapHandle1().asCollector(Object[].class, t.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, new Object[] {lookup, site, mda, t});
            // The cast makes the collector's type match the site type exactly, which setTarget
            // needs.
            mh = MethodHandles.explicitCastArguments(mh, t);
            site.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + mda + " : " + t.toString(), e);
        }
        return site;
    }

	private static MethodHandle bootstrapHandle0() {
		// Cell 1 holds this handle; the lookupString wrappers never use cells 1 and 3.
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(InviteCard.class, "", bootstrapType0()), null);
			} catch (ReflectiveOperationException error) {
				// Reflection failures are turned into a linkage error and cached, so every later
				// call rethrows the same error instead of retrying.
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodHandle bootstrapHandle1() {
		// Same pattern as bootstrapHandle0, using cell 3 and the five-argument bootstrap type.
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(InviteCard.class, "", bootstrapType2()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(3, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Type of a call-site bootstrap: lookup, name and method type in, CallSite out.
	 */
	private static MethodType bootstrapType0() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Type of every string site: an int and a long key in, a String out.
	 */
	private static MethodType bootstrapType1() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Type of the handle behind bootstrapInvoke's collector: lookup, site, name, type and the
	 * argument array.
	 */
	private static MethodType bootstrapType2() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Links the string call site held in the given cell once and invokes it
	private static String lookupString(final int cell, final int param0, final long param1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(cell);
		if (linked == null) {
			try {
				// The linker checks that the returned site's target type equals this (int, long)
				// String type before caching it.
				linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(cell, null, error);
			}
		}
		try {
			// invokeExact needs the argument types to match the site exactly, which is why each
			// wrapper passes an int and a long.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(param0, param1);
		} catch (Throwable thrown) {
			// Exceptions from the target escape unchanged, including checked ones.
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String lookupString0(final int param0, final long param1) {
		// Wrappers map to cells 0, 2 and 4 to 14, each within the 15-slot array and none sharing
		// cell 1 or 3.
		return lookupString(0, param0, param1);
	}

	private static String lookupString1(final int param0, final long param1) {
		return lookupString(2, param0, param1);
	}

	private static String lookupString2(final int param0, final long param1) {
		return lookupString(4, param0, param1);
	}

	private static String lookupString3(final int param0, final long param1) {
		return lookupString(5, param0, param1);
	}

	private static String lookupString4(final int param0, final long param1) {
		return lookupString(6, param0, param1);
	}

	private static String lookupString5(final int param0, final long param1) {
		return lookupString(7, param0, param1);
	}

	private static String lookupString6(final int param0, final long param1) {
		return lookupString(8, param0, param1);
	}

	private static String lookupString7(final int param0, final long param1) {
		return lookupString(9, param0, param1);
	}

	private static String lookupString8(final int param0, final long param1) {
		return lookupString(10, param0, param1);
	}

	private static String lookupString9(final int param0, final long param1) {
		return lookupString(11, param0, param1);
	}

	private static String lookupString10(final int param0, final long param1) {
		return lookupString(12, param0, param1);
	}

	private static String lookupString11(final int param0, final long param1) {
		return lookupString(13, param0, param1);
	}

	private static String lookupString12(final int param0, final long param1) {
		return lookupString(14, param0, param1);
	}

	// Holds a linked value or the error raised while linking it, one cell per site
	private static final class CallSiteLinker {
		/**
		 * One slot per index; an index once filled is never replaced.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray<CallSiteLinker>(15);
		}

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int n, final Object o,
				final LinkageError linkageError) {
			// compareAndSet from null means the first store wins; a racing thread gets back
			// whichever entry is actually in the cell.
			CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o,
					linkageError));
			return CallSiteLinker.cells.get(n);
		}

		Object get() {
			// A cached error is thrown on every get, so one failed link fails each later use the
			// same way.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes a bootstrap handle and accepts the result only if it is a CallSite whose target
		 * type equals the third argument.
		 */
		static Object site(final MethodHandle methodHandle,
				final Object... array) {
			try {
				final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
				if (!(invokeWithArguments instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
					throw new WrongMethodTypeException();
				}
				return invokeWithArguments;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle taking at least two parameters with a Lookup first, invokes it, and
		 * passes the result through an identity handle of the class in the third argument, which
		 * casts it to that class.
		 */
		static Object constant(final MethodHandle methodHandle,
				final Object... array) {
			try {
				if (methodHandle.type().parameterCount() < 2
						|| methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) array[2])
						.invoke(methodHandle.invokeWithArguments(array));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(
				final ReflectiveOperationException ex) {
			// A LinkageError cause is returned directly; otherwise the exception type picks the
			// error: access, missing method, missing field, or IncompatibleClassChangeError for
			// the rest.
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(ex.getMessage());
			}
			// The cause is set to the original cause when there is one, else to the exception
			// itself.
			linkageError.initCause(
					(ex.getCause() == null) ? ex : ex.getCause());
			return linkageError;
		}

		/**
		 * Same unchecked rethrow as rethrow, so callers can write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(
				final Throwable t) throws T {
			throw (T) t;
		}
	}
}
