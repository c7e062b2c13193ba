/*
 * Keeps a free-rotation camera pose apart from the real pose of a camera entity. While active,
 * onUpdate records the entity's real angles, turns cursor or motion deltas into output yaw and
 * pitch, and onRender writes those outputs in the pre phase and puts the recorded real angles back
 * in the post phase. Activation is either held (onStop follows the key bind) or toggled
 * (onKeyPress), chosen by modeBinding, and onStart snapshots base angles the first time after each
 * activation. The static helpers resolve strings, classes, fields and methods lazily from
 * five-slot caches and link method-handle call sites, keeping each linked result in a sixteen-slot
 * atomic array.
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

/**
 * Base angles, output angles and the running sums are static, so every instance reads and writes
 * the same copies; only the captured real pose, the offsets and the flags belong to one instance.
 */
public class GyroRotationController extends OptionEntry {
    private final BooleanSetting toggle;
    private final NumberSetting scaleRange;
    public final ModeSetting binding;
    public final ModeSetting altBinding;
    /**
     * keyA and keyD are set at declaration because modeBinding's initializer passes them in, and
     * Java runs field initializers in textual order before the constructor body. Moving
     * modeBinding above keyD would hand it a null.
     */
    private final AnimatedValue keyA = new AnimatedValue(linkSite0(25, 299359593615665L));
    private final AnimatedValue keyB;
    private final AnimatedValue altKey;
    private final AnimatedValue neutralKey;
    private final AnimatedValue keyC;
    private final AnimatedValue keyD = new AnimatedValue(linkSite1(26, 299359593615665L));
    /**
     * It is given keyA, keyA and keyD. onStop acts only while it computes keyA, and onKeyPress
     * toggles only while it computes keyD.
     */
    public final ModeSetting modeBinding = ModeSetting.create(this, linkSite2(27, 299359593615665L), this.keyA, this.keyA, this.keyD);
    /**
     * -1 means no view mode has been saved. onStart stores the current mode, and leaving the
     * active state restores it once and then resets this to -1.
     */
    private int savedMode;
    /**
     * Snapshot taken by onStart on the first call after activation: baseYaw and basePitch come
     * from the entity's yaw and pitch, while baseRoll and baseZoom hold its previous pitch and
     * previous yaw.
     */
    private static float baseYaw;
    private static float basePitch;
    private static float baseRoll;
    private static float baseZoom;
    /**
     * Real pose of poseSink, captured by captureState at the start of each update and written back
     * by pushPendingPose. Until the first capture these stay at their default of zero.
     */
    private float pendingX;
    private float pendingRoll;
    private float pendingPitch;
    /**
     * accumPitch and yawFlip are running sums of the pitch and yaw deltas already applied;
     * accumPitch is kept within -90 to 90.
     */
    private static float accumPitch;
    /**
     * The current free-look yaw and pitch that onRender writes into the entity during the pre
     * phase.
     */
    private static float outX;
    private static float outY;
    private static float yawFlip;
    private boolean initialized;
    private boolean active;
    /**
     * Reassigned at the top of every onUpdate and null before the first one, so onStart's snapshot
     * needs at least one onUpdate to have run.
     */
    private CameraEntity poseSink;
    private float outYaw;
    private float outPitch;
    /**
     * Angles that restoreState writes back to the cached handle. onStart seeds them from the base
     * snapshot, and setOffsets can replace them.
     */
    private float pitchOffset;
    private float offsetYaw;
    private float lastRoll;
    private float offsetRoll;
    /**
     * Last cursor position, used on the cursor path of updateDeltas to turn absolute positions
     * into per-update differences.
     */
    private double prevHeadX;
    private double prevHeadY;
    private double deltaX;
    private double deltaY;
    private float rawPitch;

    public GyroRotationController() {
        super(Strings.get(23), Choice.CAMERA, Strings.get(24));
        // Starts off. When on, getScale uses scaleRange instead of the sensitivity-based factor.
        this.toggle = BooleanSetting.create(this, linkSite3(28, 299359593615665L), false, linkSite4(29, 299359593615665L));
        this.scaleRange = NumberSetting.create(this, linkSite5(30, 299359593615665L), linkSite6(31, 299359593615665L), "", 0.001, 0.5, 1.0);
        this.keyB = new AnimatedValue(linkSite7(32, 299359593615665L));
        this.altKey = new AnimatedValue(linkSite8(33, 299359593615665L));
        this.binding = ModeSetting.create(this, linkSite9(34, 299359593615665L), this.keyB, this.keyB, this.altKey);
        this.neutralKey = new AnimatedValue(linkSite10(35, 299359593615665L));
        this.keyC = new AnimatedValue(linkSite11(36, 299359593615665L));
        // Its computed value picks the starting yawFlip in onStart: neutralKey gives 0 and
        // anything else gives 180.
        this.altBinding = ModeSetting.create(this, linkSite12(37, 299359593615665L), this.neutralKey, this.neutralKey, this.keyC);
        // A new instance starts inactive, with no snapshot and no saved view mode.
        this.initialized = false;
        this.active = false;
        this.savedMode = -1;
        this.setDescription(linkSite13(38, 299359593615665L));
        this.setVisible(true);
        this.addSettings(new Setting[]{this.modeBinding, this.altBinding, this.toggle, this.scaleRange});
        // scaleRange is attached as a child of toggle, matching getScale, which reads it only
        // while toggle is on.
        this.toggle.addChildren(new Setting[]{this.scaleRange});
    }

    @Override
    public void onRender(MotionEvent event) {
        // All three guards must pass: active, snapshot taken, and the shader service not active;
        // otherwise the entity keeps whatever pose it already has.
        if (!this.active) {
            return;
        }
        if (!this.initialized) {
            return;
        }
        if (Services.shaders.isActive()) {
            return;
        }
        // Pre phase writes the free-look angles into both the current and previous fields, so no
        // change shows between frames. The post phase writes back the real pose captured in
        // onUpdate.
        if (event.isPre()) {
            this.poseSink.setYaw(outX);
            this.poseSink.setPrevYaw(outYaw);
            this.poseSink.setPitch(outY);
            this.poseSink.setPrevPitch(outPitch);
        } else {
            this.pushPendingPose();
        }
    }

    /**
     * Puts the captured real pose back outside a render event, under the same initialized and
     * active guards that onRender uses.
     */
    public void flush() {
        if (!this.initialized) {
            return;
        }
        if (!this.active) {
            return;
        }
        this.pushPendingPose();
    }

    @Override
    public void onStart(ScreenRenderEvent event) {
        if (!this.active) {
            return;
        }
        // After the first call, later calls only push the stored offsets back to the cached
        // handle.
        if (this.initialized) {
            this.restoreState();
        } else {
            // First call after activation: snapshot the entity pose and seed every output and
            // offset from it, so the first output equals the real view.
            basePitch = poseSink.getPitch();
            baseYaw = poseSink.getYaw();
            baseRoll = poseSink.getPrevPitch();
            baseZoom = poseSink.getPrevYaw();
            // Saves the view mode in force now, so that leaving the active state in onKeyPress or
            // onStop can restore it.
            savedMode = StateFacade.getPointerView().getViewMode();
            // Example: if altBinding computes neutralKey, yawFlip starts at 0 and the first outX
            // is baseYaw plus that update's delta. Otherwise it starts at 180 and outX begins 180
            // degrees away.
            float startYaw = this.altBinding.compute().equals(this.neutralKey) ? 0.0f : 180.0f;
            yawFlip = startYaw;
            accumPitch = 0.0f;
            // Clearing the sums and deltas keeps a delta left from a previous session out of the
            // first update.
            deltaY = 0.0;
            deltaX = 0.0;
            outX = baseYaw;
            outYaw = outX;
            outY = basePitch;
            outPitch = outY;
            pitchOffset = basePitch;
            offsetYaw = baseYaw;
            offsetRoll = baseZoom;
            lastRoll = baseRoll;
            this.initialized = true;
        }
    }

    @Override
    public void onUpdate(ScreenRenderEvent event) {
        // Refreshed before the guards, so poseSink is already set when onStart later snapshots it.
        this.poseSink = StateFacade.getFormatView();
        if (!this.initialized) {
            return;
        }
        if (!this.active) {
            return;
        }
        // binding computing altKey forces view mode 0; any other value forces 1. The mode is
        // written only when it differs.
        int desiredMode = this.binding.compute().equals(this.altKey) ? 0 : 1;
        if (StateFacade.getPointerView().getViewMode() != desiredMode) {
            StateFacade.getPointerView().setViewMode(desiredMode);
        }
        // While the blend view is busy, the running sums and deltas are zeroed, so the outputs
        // drop back toward the base angles.
        if (StateFacade.getBlendView().isBusy()) {
            yawFlip = 0.0f;
            accumPitch = 0.0f;
            deltaY = 0.0f;
            deltaX = 0.0f;
        }
        // The real pose has to be captured before the outputs change, because the post phase of
        // onRender restores exactly this capture.
        this.captureState();
        this.updateDeltas();
        // Example: deltaX 10 and scale 0.5 give rawX = 10 * 0.5 * 0.15 = 0.75. With yawFlip 0 and
        // baseYaw 90, outX becomes 90.75 and yawFlip becomes 0.75.
        double rawX = deltaX * this.getScale() * 0.15;
        double rawY = deltaY * this.getScale() * 0.15;
        outX = (float)(rawX - (double)yawFlip + (double)baseYaw);
        outY = (float)(rawY - (double)accumPitch + (double)basePitch);
        // Output pitch is clamped to -90..90 after the base is added, so a large accumulated delta
        // cannot flip the view past vertical.
        outY = MathUtil.clamp(outY, -90.0f, 90.0f);
        yawFlip = (float)((double)yawFlip + rawX);
        accumPitch = (float)((double)accumPitch + rawY);
        accumPitch = MathUtil.clamp(accumPitch, -90.0f, 90.0f);
        // The previous-frame outputs are set equal to the current ones, so the pre phase writes
        // the same angle into both fields.
        outYaw = outX;
        outPitch = outY;
    }

    /**
     * With toggle off, the factor is the pointer sensitivity times 0.96 (0.6 * 0.2 * 8); for
     * example, sensitivity 0.5 gives 0.48. With toggle on, the scaleRange value is used as it is.
     */
    private double getScale() {
        if (!this.toggle.compute()) {
            return StateFacade.getPointerView().getSensitivity() * 0.6 * 0.2 * 8.0;
        }
        return this.scaleRange.compute();
    }

    /**
     * pendingX takes yaw, pendingRoll takes previous yaw, pendingPitch takes pitch and rawPitch
     * takes previous pitch. pushPendingPose writes them back in the same pairing.
     */
    private void captureState() {
        this.pendingX = this.poseSink.getYaw();
        this.pendingRoll = this.poseSink.getPrevYaw();
        this.pendingPitch = this.poseSink.getPitch();
        this.rawPitch = this.poseSink.getPrevPitch();
    }

    private void pushPendingPose() {
        this.poseSink.setYaw(this.pendingX);
        this.poseSink.setPrevYaw(this.pendingRoll);
        this.poseSink.setPitch(this.pendingPitch);
        this.poseSink.setPrevPitch(this.rawPitch);
    }

    /**
     * Ignored when the entry is disabled or the blend view is busy. The cursor is sampled before
     * the mode check, so every key press re-bases the cursor deltas.
     */
    @Override
    public void onKeyPress() {
        if (!this.isEnabled()) {
            return;
        }
        if (StateFacade.getBlendView().isBusy()) {
            return;
        }
        // Seeding prevHead with the current cursor position makes the first delta in updateDeltas
        // zero instead of the whole cursor offset.
        if (VersionInfo.getVersion() >= 35) {
            this.prevHeadX = StateFacade.getBufferView().getCursorX();
            this.prevHeadY = StateFacade.getBufferView().getCursorY();
        }
        if (this.modeBinding.compute() != this.keyD) {
            return;
        }
        // Each press flips active. Turning it on needs nothing more, because onStart snapshots on
        // its next call.
        this.active = !this.active;
        if (this.active) {
            return;
        }
        // Turning off clears the snapshot flag, so the next activation snapshots again, and puts
        // back the saved view mode if one was stored.
        this.initialized = false;
        if (this.savedMode == -1) {
            return;
        }
        StateFacade.getPointerView().setViewMode(this.savedMode);
        this.savedMode = -1;
    }

    /**
     * Hold behaviour: only while modeBinding computes keyA, and not while the blend view is busy
     * or the cached handle is active. active follows the key bind's down state on each call.
     */
    @Override
    public void onStop(TickEvent event) {
        if (this.modeBinding.compute() != this.keyA) {
            return;
        }
        if (StateFacade.getBlendView().isBusy()) {
            return;
        }
        if (StateFacade.getCachedHandle().isActive()) {
            return;
        }
        this.active = this.getKeyBind().isDown();
        if (this.active) {
            return;
        }
        // Releasing the key ends the session the same way the toggle path does: clear the snapshot
        // flag and restore any saved view mode.
        this.initialized = false;
        if (this.savedMode == -1) {
            return;
        }
        StateFacade.getPointerView().setViewMode(this.savedMode);
        this.savedMode = -1;
    }

    /**
     * Skipped while the cached handle or the target view is active. Otherwise the four offsets go
     * to the handle in the same pairing that onStart seeded.
     */
    private void restoreState() {
        Parameter pointer = StateFacade.getCachedHandle();
        if (pointer.isActive()) {
            return;
        }
        if (StateFacade.getTargetView().isActive()) {
            return;
        }
        pointer.setPitch(pitchOffset);
        pointer.setYaw(offsetYaw);
        pointer.setPrevPitch(lastRoll);
        pointer.setPrevYaw(offsetRoll);
    }

    /**
     * The cursor path returns previous minus current and then stores the current position. For
     * example, previous 100 and current 94 give a delta of 6. The other path negates motionX but
     * keeps motionY as it is.
     */
    private void updateDeltas() {
        if (VersionInfo.getVersion() >= 35) {
            this.deltaX = this.prevHeadX - StateFacade.getBufferView().getCursorX();
            this.deltaY = this.prevHeadY - StateFacade.getBufferView().getCursorY();
            this.prevHeadX = StateFacade.getBufferView().getCursorX();
            this.prevHeadY = StateFacade.getBufferView().getCursorY();
        } else {
            this.deltaX = -StateFacade.getBufferView().getMotionX();
            this.deltaY = StateFacade.getBufferView().getMotionY();
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Replaces the offsets that restoreState later writes back; the arguments map onto offsetYaw,
     * pitchOffset, offsetRoll and lastRoll in that order.
     */
    public void setOffsets(float yaw, float pitch, float roll, float last) {
        this.offsetYaw = yaw;
        this.pitchOffset = pitch;
        this.offsetRoll = roll;
        this.lastRoll = last;
    }

    /**
     * The first call builds a call site through the bootstrap handle and keeps it, or the
     * LinkageError, in slot 0. Later calls reuse the slot and invoke the site's target with (int,
     * long) to get a String.
     */
    private static String linkSite0(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(0);
        if (linked == null) {
            try {
                // compareAndSet inside keep means that if two threads race, both end up using
                // whichever entry was stored first.
                linked = CallLinker.keep(0, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            // pass rethrows any throwable unchanged without wrapping it, so checked exceptions
            // leave this method undeclared.
            throw CallLinker.pass(error);
        }
    }

    /**
     * Finds the static bootstrap method of this class with the type given by linkType0 and caches
     * the handle, or a LinkageError made from the failure, in slot 1.
     */
    private static MethodHandle linkHandle0() {
        CallLinker linked = CallLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinker.keep(1, MethodHandles.lookup().findStatic(GyroRotationController.class, "", linkType0()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective exceptions are turned into the matching LinkageError, so get() throws
                // an error of the same kind on every later call.
                linked = CallLinker.keep(1, null, CallLinker.failure(ex));
            } catch (LinkageError error) {
                linked = CallLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, which is the shape of bootstrapSite.
     */
    private static MethodType linkType0() {
        final Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning String, the type every linkSite call site must have; CallLinker.site
     * checks the returned site against it.
     */
    private static MethodType linkType1() {
        final Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as linkSite0, cached in slot 2.
     */
    private static String linkSite1(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinker.keep(2, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 3.
     */
    private static String linkSite2(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinker.keep(3, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 4.
     */
    private static String linkSite3(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinker.keep(4, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 5.
     */
    private static String linkSite4(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinker.keep(5, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 6.
     */
    private static String linkSite5(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinker.keep(6, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 7.
     */
    private static String linkSite6(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinker.keep(7, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 8.
     */
    private static String linkSite7(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinker.keep(8, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 9.
     */
    private static String linkSite8(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinker.keep(9, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(9, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 10.
     */
    private static String linkSite9(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinker.keep(10, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(10, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 11.
     */
    private static String linkSite10(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinker.keep(11, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(11, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 12.
     */
    private static String linkSite11(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinker.keep(12, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(12, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 13.
     */
    private static String linkSite12(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinker.keep(13, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(13, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    /**
     * Same lazy linking, cached in slot 14; slot 15 is left for linkHandle1.
     */
    private static String linkSite13(int p0, long p1) {
        CallLinker linked = CallLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinker.keep(14, CallLinker.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError ex) {
                linked = CallLinker.keep(14, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }

    // The top bits of the key select the cache slot; the remaining bits give the XOR key for that slot's string.
    private static int decodeIndex(long code) {
        // The index must be below 5, the length of both caches. A slot already decoded, or one
        // whose constant is no longer a String, is returned without further work.
        int index = (int)(code >>> 46);
        if (stringCache[index] != null) {
            return index;
        }
        Object holder = constantCache[index];
        if (!(holder instanceof String)) {
            return index;
        }
        int mask;
        // Bits 42 to 47 of the code pick one of 64 mask values from the switch.
        switch ((int)(code >>> 42 & 63L)) {
            case 0:
                mask = 48;
                break;
            case 1:
                mask = 26;
                break;
            case 2:
                mask = 58;
                break;
            case 3:
                mask = 9;
                break;
            case 4:
                mask = 31;
                break;
            case 5:
                mask = 7;
                break;
            case 6:
                mask = 51;
                break;
            case 7:
                mask = 54;
                break;
            case 8:
                mask = 57;
                break;
            case 9:
                mask = 25;
                break;
            case 10:
                mask = 53;
                break;
            case 11:
                mask = 38;
                break;
            case 12:
                mask = 27;
                break;
            case 13:
                mask = 41;
                break;
            case 14:
                mask = 50;
                break;
            case 15:
                mask = 52;
                break;
            case 16:
                mask = 32;
                break;
            case 17:
                mask = 45;
                break;
            case 18:
                mask = 0;
                break;
            case 19:
                mask = 20;
                break;
            case 20:
                mask = 29;
                break;
            case 21:
                mask = 10;
                break;
            case 22:
                mask = 44;
                break;
            case 23:
                mask = 13;
                break;
            case 24:
                mask = 2;
                break;
            case 25:
                mask = 40;
                break;
            case 26:
                mask = 59;
                break;
            case 27:
                mask = 30;
                break;
            case 28:
                mask = 14;
                break;
            case 29:
                mask = 1;
                break;
            case 30:
                mask = 60;
                break;
            case 31:
                mask = 22;
                break;
            case 32:
                mask = 47;
                break;
            case 33:
                mask = 63;
                break;
            case 34:
                mask = 12;
                break;
            case 35:
                mask = 49;
                break;
            case 36:
                mask = 11;
                break;
            case 37:
                mask = 39;
                break;
            case 38:
                mask = 21;
                break;
            case 39:
                mask = 3;
                break;
            case 40:
                mask = 23;
                break;
            case 41:
                mask = 55;
                break;
            case 42:
                mask = 17;
                break;
            case 43:
                mask = 19;
                break;
            case 44:
                mask = 43;
                break;
            case 45:
                mask = 15;
                break;
            case 46:
                mask = 4;
                break;
            case 47:
                mask = 37;
                break;
            case 48:
                mask = 34;
                break;
            case 49:
                mask = 62;
                break;
            case 50:
                mask = 42;
                break;
            case 51:
                mask = 6;
                break;
            case 52:
                mask = 28;
                break;
            case 53:
                mask = 8;
                break;
            case 54:
                mask = 16;
                break;
            case 55:
                mask = 56;
                break;
            case 56:
                mask = 36;
                break;
            case 57:
                mask = 61;
                break;
            case 58:
                mask = 18;
                break;
            case 59:
                mask = 5;
                break;
            case 60:
                mask = 33;
                break;
            case 61:
                mask = 46;
                break;
            case 62:
                mask = 24;
                break;
            default:
                mask = 35;
                break;
        }
        // Each offset is a 7-bit group of the code, highest group first, minus the mask, wrapped
        // into 0..127. For example, a group of 5 with a mask of 20 gives -15, which becomes 113.
        int[] offsets = new int[6];
        for (int j = 0; j < 6; j++) {
            offsets[j] = (int)(code >>> 7 * (5 - j) & 127L) - mask;
            if (offsets[j] < 0) {
                final int[] array = offsets;
                final int n = j;
                array[n] += 128;
            }
        }
        // The six offsets are XORed onto the characters in turn, repeating every six characters.
        char[] payload = ((String)holder).toCharArray();
        for (int j = 0; j < payload.length; j++) {
            int k = offsets[j % offsets.length];
            // An offset of zero ends decoding there, and the rest of the characters stay as
            // stored.
            if (k == 0) {
                break;
            }
            final char[] array2 = payload;
            final int n2 = j;
            array2[n2] ^= (char)k;
        }
        // The decoded text is cached, so later calls for this slot return at the first check.
        stringCache[index] = new String(payload);
        return index;
    }

    /**
     * Resolves the decoded class name once with Class.forName and swaps the cached String for the
     * Class. Later calls return the stored Class. A slot that already holds a Class, such as slot
     * 1, is returned directly.
     */
    private static Class resolveClass(long code) {
        Class result = null;
        int index = decodeIndex(code);
        Object holder = constantCache[index];
        try {
            if (holder instanceof String) {
                result = Class.forName(stringCache[index]);
                constantCache[index] = result;
                return result;
            }
        } catch (Exception e) {
            // The failure is rethrown as a RuntimeException that carries only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        result = (Class)holder;
        return result;
    }

    private static Field resolveField(long code) {
        int index = decodeIndex(code);
        Object holder = constantCache[index];
        if (holder instanceof String) {
            // The decoded entry holds the owner key, field name and type key separated by char 8;
            // both keys are base-36 longs resolved through resolveClass.
            String packed = stringCache[index];
            int sep = packed.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(packed.substring(0, sep), 36));
            int start = ++sep;
            sep = packed.indexOf(8, sep);
            String fieldName = packed.substring(start, sep);
            start = ++sep;
            Class ftype = resolveClass(Long.parseLong(packed.substring(start), 36));
            Class<?> current = clazz;
        // At each class level it checks declared fields first, then that level's interfaces
        // recursively, and then moves to the superclass; reaching java.lang.Object ends the
        // search. A match needs the same name and exactly the same type.
        search:
            while (true) {
                while (true) {
                    final Field field = findDeclaredField(current, fieldName, ftype);
                    if (field != null) {
                        constantCache[index] = field;
                        return field;
                    }
                    Class[] interfaces = current.getInterfaces();
                    Field result = null;
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            result = findFieldInHierarchy(interfaces[i], fieldName, ftype);
                            if (result != null) {
                                constantCache[index] = result;
                                return result;
                            }
                        }
                    }
                    if (current.getName().equals("java.lang.Object")) {
                        break search;
                    }
                    current = current.getSuperclass();
                    // A null superclass is replaced by the class resolved from a fixed key, so the
                    // walk goes on until it reaches java.lang.Object.
                    if (current == null) {
                        current = resolveClass(227529832308121L);
                    }
                }
            }
            // If nothing matched, the error names the owner, type and field.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(ftype.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
        }
        return (Field)holder;
    }

    /**
     * Depth-first search: the class's own declared fields, then each interface's hierarchy in
     * declaration order.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field result = findDeclaredField(clazz, name, type);
        if (result != null) {
            return result;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                result = findFieldInHierarchy(interfaces[i], name, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The type must be identical; a subtype or supertype of the requested type does not match.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    // The packed entry lists owner, name, then each parameter type followed by the return type.
    private static Method resolveMethod(long code) {
        // Decoding and caching work as in resolveField. Once found, the Method replaces the packed
        // String in constantCache.
        int index = decodeIndex(code);
        Object holder = constantCache[index];
        if (holder instanceof String) {
            String packed = stringCache[index];
            int sep = packed.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(packed.substring(0, sep), 36));
            int start = ++sep;
            sep = packed.indexOf(8, sep);
            String methodName = packed.substring(start, sep);
            // limit is derived from the separators after the name; the first limit - 1 resolved
            // types become parameters, and the last one resolved is kept in rtn as the return
            // type.
            int limit = -1;
            int scan = sep;
            do {
                ++limit;
                ++scan;
            } while ((scan = packed.indexOf(8, scan)) > -1);
            int count = limit - 1;
            final Class[] cparam = new Class[count];
            Class rtn = null;
            start = sep + 1;
            for (int i = 0; i < limit; ++i) {
                int end = packed.indexOf(8, start);
                String typeName = packed.substring(start, end);
                rtn = resolveClass(Long.parseLong(typeName, 36));
                if (i < count) {
                    cparam[i] = rtn;
                }
                start = end + 1;
            }
            Class ownerClass = clazz;
            // First pass: declared methods of the owner and each superclass up to
            // java.lang.Object; a null superclass ends this pass.
            while (true) {
                final Method method = findDeclaredMethod(ownerClass, methodName, rtn, count, cparam);
                if (method != null) {
                    constantCache[index] = method;
                    return method;
                }
                if (ownerClass.getName().equals("java.lang.Object")) {
                    break;
                }
                ownerClass = ownerClass.getSuperclass();
                if (ownerClass == null) {
                    resolveClass(227529832308121L);
                    break;
                }
            }
            // Second pass: starting again from the owner, search the interface hierarchies at each
            // class level.
            ownerClass = clazz;
            while (true) {
                Class[] interfaces = ownerClass.getInterfaces();
                Method result = null;
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findMethodInHierarchy(interfaces[i], methodName, rtn, count, cparam);
                        if (result != null) {
                            constantCache[index] = result;
                            return result;
                        }
                    }
                }
                if (ownerClass.getName().equals("java.lang.Object")) {
                    break;
                }
                ownerClass = ownerClass.getSuperclass();
                if (ownerClass == null) {
                    ownerClass = resolveClass(227529832308121L);
                }
            }
            // The error lists owner, return type, name and parameter types, so a failed lookup
            // shows the full expected signature.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(rtn.getName()).append(' ').append(methodName).append('(');
            for (int idx = 0; idx < count; ++idx) {
                buffer.append(cparam[idx].getName());
                if (idx + 1 < count) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)holder;
    }

    /**
     * Depth-first search through the class and then each interface in declaration order, stopping
     * at the first match.
     */
    private static Method findMethodInHierarchy(Class clazz, String name, Class rtn, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(clazz, name, rtn, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                result = findMethodInHierarchy(interfaces[i], name, rtn, paramCount, paramTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * A match needs the same name, an identical return type and an identical parameter list; a
     * different count skips the candidate before the types are compared.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class rtn, int paramCount, Class[] paramTypes) {
        candidates:
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == rtn) {
                Class[] types = m.getParameterTypes();
                if (types.length != paramCount) {
                    continue;
                }
                for (int i = 0; i < paramCount; ++i) {
                    if (types[i] != paramTypes[i]) {
                        continue candidates;
                    }
                }
                return m;
            }
        }
        return null;
    }

    /**
     * Generic erasure lets this throw any Throwable, checked or not, without declaring it. It
     * never returns; the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Runs on the first invocation of a call site: it resolves the real member, relinks the site
     * to it so later calls skip this method, and completes the current call itself.
     */
    private static Object bootstrapCall(MethodHandles.Lookup caller, MutableCallSite site, String tag, MethodType type, Object[] extra) {
        try {
            // The last argument of every such call site is the long key that selects which cached
            // member to resolve.
            long key = (long)extra[extra.length - 1];
            MethodHandle hook = resolveHandle(caller, site, tag, type, key);
            // explicitCastArguments adapts the member handle to the site's exact type, which
            // setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(hook, type));
            // The handle still takes the key as its last parameter, so spreading all the collected
            // arguments fits its arity.
            return hook.asSpreader(Object[].class, extra.length).invoke(extra);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // The first character of the tag selects a virtual, static or special method handle, or a field accessor.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String tag, MethodType type, long stamp) {
        MethodHandle result = null;
        char kind = tag.charAt(0);
        Class clazz = null;
        String memberName = null;
        Class ftype = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh = null;
            if (kind != 'R' && kind != 'F' && kind != 'J' && kind != '\u00f5') {
                method = resolveMethod(stamp);
                clazz = method.getDeclaringClass();
                memberName = method.getName();
                ftype = method.getReturnType();
                Class[] ptypes = method.getParameterTypes();
                MethodType mt = MethodType.methodType(ftype, ptypes);
                if (kind == 'y') {
                    mh = caller.findVirtual(clazz, memberName, mt);
                } else if (kind == '\u00de') {
                    mh = caller.findStatic(clazz, memberName, mt);
                } else {
                    mh = caller.findSpecial(clazz, memberName, mt, clazz);
                }
            } else {
                field = resolveField(stamp);
                clazz = field.getDeclaringClass();
                memberName = field.getName();
                ftype = field.getType();
                if (kind == 'R') {
                    mh = caller.findGetter(clazz, memberName, ftype);
                } else if (kind == 'F') {
                    mh = caller.findSetter(clazz, memberName, ftype);
                } else if (kind == 'J') {
                    mh = caller.findStaticGetter(clazz, memberName, ftype);
                } else {
                    mh = caller.findStaticSetter(clazz, memberName, ftype);
                }
            }
            // The trailing long key is dropped, so the member receives only the real arguments
            // while the site type keeps the key.
            result = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder builder = new StringBuilder();
            // The message includes the field or method being resolved, or " null " if neither was
            // found yet.
            builder.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
        return result;
    }

    /**
     * Creates a mutable site whose first target is bootstrapCall with the lookup, site, tag and
     * type already bound.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup caller, String tag, MethodType type) {
        MutableCallSite callsite = new MutableCallSite(type);
        try {
            // asCollector gathers every call argument into the Object[] that bootstrapCall expects
            // as its last parameter.
            MethodHandle target = linkHandle1().asCollector(Object[].class, type.parameterCount());
            MethodHandle hook = MethodHandles.insertArguments(target, 0, caller, callsite, tag, type);
            callsite.setTarget(MethodHandles.explicitCastArguments(hook, type));
        } catch (Exception ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("").append(" : ").append(tag).append(" : ").append(type.toString());
            throw new RuntimeException(builder.toString(), ex);
        }
        return callsite;
    }

    /**
     * Same caching as linkHandle0, but slot 15 and the bootstrapCall shape from linkType2.
     */
    private static MethodHandle linkHandle1() {
        CallLinker linked = CallLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinker.keep(15, MethodHandles.lookup().findStatic(GyroRotationController.class, "", linkType2()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallLinker.keep(15, null, CallLinker.failure(ex));
            } catch (LinkageError error) {
                linked = CallLinker.keep(15, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
     * bootstrapCall's signature.
     */
    private static MethodType linkType2() {
        final Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; a failed slot throws the
     * same error on every get instead of trying again.
     */
    private static final class CallLinker {

        final Object value;
        final LinkageError error;

        /**
         * Sixteen slots: 0 and 2 to 14 hold call sites, while 1 and 15 hold bootstrap handles.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<CallLinker>(16);

        CallLinker(Object val, LinkageError err) {
            this.value = val;
            this.error = err;
        }

        /**
         * Only the first entry stored in a slot survives. The value returned is whatever the slot
         * holds after the attempt, which may come from another thread.
         */
        static CallLinker keep(int idx, Object val, LinkageError err) {
            cells.compareAndSet(idx, null, new CallLinker(val, err));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given parts; the result must be a CallSite whose target type
         * equals parts[2], the requested MethodType.
         */
        static Object site(MethodHandle hook, Object... parts) {
            try {
                Object result = hook.invokeWithArguments(parts);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parts[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors propagate as they are; any other throwable is wrapped in a
                // BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The hook must take at least two parameters, with a Lookup first. Its result is passed
         * through an identity handle of the class in parts[2].
         */
        static Object constant(MethodHandle hook, Object... parts) {
            try {
                if (hook.type().parameterCount() < 2 || hook.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parts[2]).invoke(hook.invokeWithArguments(parts));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Uses the cause directly when it is already a LinkageError. Otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause, or the exception itself when it has none, is kept as the cause.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the linkSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Each slot holds a packed String until it is resolved, and then the Class, Field or Method.
     * stringCache holds the decoded text for the same slot.
     */
    private static final Object[] constantCache = new Object[5];
    private static final String[] stringCache = new String[5];

    private static void initConstants() {
        constantCache[0] = "0\t.";
        // Slot 1 is filled in advance: a non-null stringCache entry makes decodeIndex skip
        // decoding, and the Class constant makes resolveClass return Integer.TYPE directly.
        constantCache[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }

    static {
        // Runs during class initialization, before any constructor or linkSite call can read the
        // caches.
        initConstants();
    }
}
