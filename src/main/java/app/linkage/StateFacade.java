package app.linkage;

/**
 * Static facade over the current runtime state. Each call fetches the handle again through
 * getHandle(), so calls always act on whichever state object is current at that moment.
 */
public class StateFacade extends ReflectiveBridge {
    private static Parameter cachedHandle;

    private static Widget4[] stateArray;

    static {
        // Runs at class load and installs a four-slot array whose slots all start as null.
        if (getStateArray() == null) {
            setStateArray(new Widget4[4]);
        }
    }

    /**
     * Creates a new cell layout.
     */
    public static CellLayout newStateBuilder() {
        return new CellLayout();
    }

    /**
     * Gets the target view.
     */
    public static ParticleHost getTargetView() {
        // Every view getter wraps a fresh object around the runtime's result on each call; nothing
        // is cached here.
        return new ParticleHost(Runtime.current().state.getTargetView(getHandle()));
    }

    /**
     * Calls the batch finishing routine.
     */
    public static void endBatch() {
        // On version 35 and above, the runtime endBatch runs first and the buffer view is finished
        // afterwards; older versions skip the finish.
        try {
            Runtime.current().state.endBatch(getHandle());
            if (VersionInfo.version() >= 35) {
                getBufferView().finish();
            }
            return;
        } catch (GameException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Gets the length.
     */
    public static int getLength() {
        // On version 35 and above, the length is read from the int parameters' value slot, which
        // is the same slot setActive(int) writes; older versions ask the runtime.
        try {
            // Newer versions keep the value in the int parameters.
            if (VersionInfo.version() >= 35) {
                return getIntParams().getValue();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return Runtime.current().state.getLength(getHandle());
    }

    /**
     * Resets the state.
     */
    public static void reset() {
        LinkerBase.reset(Runtime.current().state, getHandle());
    }

    /**
     * Gets the material view.
     */
    public static Entity2 getMaterialView() {
        return new Entity2(Runtime.current().state.getMaterialView(getHandle()));
    }

    /**
     * Gets the pointer view.
     */
    public static KeyLayout getPointerView() {
        return new KeyLayout(Runtime.current().state.getPointerView(getHandle()));
    }

    /**
     * Sets the blend configuration.
     */
    public static void setBlend(ExtendedState blend) {
        // The argument is unwrapped, so a null blend throws NullPointerException before the
        // runtime is reached.
        Runtime.current().state.setBlend(getHandle(), blend.unwrap());
    }

    /**
     * Gets the entry view.
     */
    public static EntityList getEntryView() {
        return new EntityList(LinkerBase.getEntryView(Runtime.current().state, getHandle()));
    }

    /**
     * Gets the filter view.
     */
    public static HitResult getFilterView() {
        return new HitResult(Runtime.current().state.getFilterView(getHandle()));
    }

    /**
     * Sets the index.
     */
    public static void setIndex(int index) {
        LinkerBase.setIndex(Runtime.current().state, getHandle(), index);
    }

    /**
     * Returns whether the state is active.
     */
    public static boolean isActive() {
        return Runtime.current().state.isActive(getHandle());
    }

    /**
     * Sets the active state.
     */
    public static void setActive(boolean active) {
        LinkerBase.setActiveFlag(Runtime.current().state, getHandle(), active);
    }

    /**
     * Gets the format view.
     */
    public static Camera2 getFormatView() {
        return new Camera2(Runtime.current().state.getFormatView(getHandle()));
    }

    /**
     * Sets the material configuration.
     */
    public static void setMaterial(Entity2 material) {
        // A null material throws NullPointerException at unwrap, unlike setFormat, which accepts
        // null.
        Runtime.current().state.setMaterial(getHandle(), material.unwrap());
    }

    /**
     * Gets the state view.
     */
    public static StringResource getStateView() {
        return new StringResource(Runtime.current().state.getStateView(getHandle()));
    }

    /**
     * Sets the value.
     */
    public static void writeValue(Object value) {
        Runtime.current().state.writeValue(getHandle(), value);
    }

    /**
     * Returns whether the state is bound.
     */
    public static boolean isBound() {
        return LinkerBase.isBound(Runtime.current().state, getHandle());
    }

    /**
     * Sets the saved value.
     */
    public static void setSavedValue(int savedValue) {
        LinkerBase.setSavedValue(Runtime.current().state, getHandle(), savedValue);
    }

    /**
     * Gets the maximum count.
     */
    public static int getMaxCount() {
        // This is the only accessor here that does not pass the state handle.
        return Runtime.current().state.getMaxCount();
    }

    /**
     * Gets the size.
     */
    public static int getSize() {
        return LinkerBase.getSize(Runtime.current().state, getHandle());
    }

    /**
     * Gets the size view.
     */
    public static RenderContext getSizeView() {
        return new RenderContext(Runtime.current().state.getSizeView(getHandle()));
    }

    /**
     * Sets the stride.
     */
    public static void setStride(int stride) {
        // On version 35 and above, the stride is stored in the int parameters' limit slot, which
        // getStride reads back; the early return keeps the runtime setter from also running.
        try {
            // Newer versions keep the value in the int parameters.
            if (VersionInfo.version() >= 35) {
                getIntParams().setLimit(stride);
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        Runtime.current().state.setStride(getHandle(), stride);
    }

    /**
     * Returns the exception unchanged, so throw wrapError(ex) rethrows the same GameException.
     */
    private static GameException wrapError(GameException ex) { return ex; }

    /**
     * Gets the matrix view.
     */
    public static QueueHolder getMatrixView() {
        // This reaches the state through Client.runtime.current() rather than Runtime.current().
        return new QueueHolder(LinkerBase.getMatrixView(Client.runtime.current().state, getHandle()));
    }

    /**
     * Gets the cached handle.
     */
    public static Parameter getCachedHandle() {
        // Builds a new Parameter on every call and does not touch the static cachedHandle field.
        return new Parameter(Client.runtime.current().state.getCachedHandle(getHandle()));
    }

    /**
     * Gets the depth view.
     */
    public static Query getDepthView() {
        return new Query(LinkerBase.getDepthView(Runtime.current().state, getHandle()));
    }

    /**
     * Sets the filter.
     */
    public static void setFilter(HitResult filter) {
        Runtime.current().state.setFilter(getHandle(), filter.unwrap());
    }

    /**
     * Gets the count.
     */
    public static int getCount() {
        return LinkerBase.getCount(Runtime.current().state, getHandle());
    }

    /**
     * Returns whether the state is culled.
     */
    public static boolean isCulled() {
        return Runtime.current().state.isCulled(getHandle());
    }

    /**
     * Gets the underlying handle.
     */
    public static Object getHandle() {
        // This is looked up anew on every call. After the runtime switches state, later calls act
        // on the new handle, and no earlier handle is kept.
        return Runtime.current().state.getHandle();
    }

    /**
     * Gets the stride value.
     */
    public static int getStride() {
        try {
            // Newer versions keep the value in the int parameters.
            if (VersionInfo.version() >= 35) {
                return getIntParams().getLimit();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return Runtime.current().state.getStride(getHandle());
    }

    /**
     * Gets the program view.
     */
    public static TextRenderer2 getProgramView() {
        return new TextRenderer2(Runtime.current().state.getProgramView(getHandle()));
    }

    /**
     * Sets the struct array.
     */
    public static void setStructArray(Module list) {
        LinkerBase.setStructArray(Runtime.current().state, getHandle(), list.unwrap());
    }

    public StateFacade() {
        // An instance captures the handle that is current when it is constructed, whereas the
        // static methods fetch it again on every call.
        super(Client.runtime.current().state.getHandle());
    }

    /**
     * Gets the pointer.
     */
    public static Object getPointer() {
        return Runtime.current().state.getPointer(getHandle());
    }

    /**
     * Gets the attribute state.
     */
    public static Renderer getAttribState() {
        try {
            // Only exactly version 13 gets an empty Renderer without querying the runtime; every
            // other version, older or newer, queries it.
            if (VersionInfo.version() == 13) {
                return Renderer.empty();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return new Renderer(Runtime.current().state.getAttribState(getHandle()));
    }

    /**
     * Gets the range view.
     */
    public static ColorState getRangeView() {
        return new ColorState(Runtime.current().state.getRangeView(getHandle()));
    }

    /**
     * Unbinds the state.
     */
    public static void unbind() {
        LinkerBase.unbind(Runtime.current().state, getHandle());
    }

    /**
     * The given array is stored as is and is not copied, so later changes to it are visible
     * through getStateArray.
     */
    public static void setStateArray(Widget4[] stateArray) {
        StateFacade.stateArray = stateArray;
    }

    /**
     * Gets the blend state.
     */
    public static ExtendedState getBlendView() {
        return new ExtendedState(Runtime.current().state.getBlendView(getHandle()));
    }

    /**
     * Sets the format, or clears it when null.
     */
    public static void setFormat(Camera2 format) {
        try {
            // A null format is forwarded as null to clear the setting; any other value is
            // unwrapped.
            Runtime.current().state.setFormat(getHandle(), format == null ? null : format.unwrap());
        } catch (GameException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Gets the value.
     */
    public static Object getValue() {
        return Runtime.current().state.getValue(getHandle());
    }

    /**
     * Gets the vector view.
     */
    public static Module getVectorView() {
        return new Module(LinkerBase.getVectorView(Runtime.current().state, getHandle()));
    }

    /**
     * Gets the framebuffer format view.
     */
    public static Crafter getFramebufferView() {
        try {
            // As in getAttribState, only exactly version 13 returns an empty Crafter.
            if (VersionInfo.version() == 13) {
                return Crafter.empty();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return new Crafter(LinkerBase.getFramebufferView(Runtime.current().state, getHandle()));
    }

    /**
     * Creates the texture handle.
     */
    public static TextureCoordinateSet createTextureHandle() {
        // Wraps whatever the linker returns for the texture handle on each call.
        return new TextureCoordinateSet(LinkerBase.getTextureHandle(Runtime.current().state, getHandle()));
    }

    /**
     * Gets the auxiliary view.
     */
    public static AuxiliaryState getAuxiliaryView() {
        return new AuxiliaryState(Runtime.current().state.getAuxiliaryView(getHandle()));
    }

    /**
     * Gets the overlay view.
     */
    public static OverlayState getOverlayView() {
        return new OverlayState(Runtime.current().state.getOverlayView(getHandle()));
    }

    /**
     * Gets the int parameters.
     */
    public static IntParamHandle getIntParams() {
        return new IntParamHandle(LinkerBase.getIntParams(Runtime.current().state, getHandle()));
    }

    /**
     * Gets the buffer view handle.
     */
    public static StatsHandle getBufferView() {
        return new StatsHandle(LinkerBase.getBufferView(Runtime.current().state, getHandle()));
    }

    /**
     * Gets the texture view.
     */
    public static Binding2 getTextureView() {
        return new Binding2(Runtime.current().state.getTextureView(getHandle()));
    }

    /**
     * Sets the active value.
     */
    public static void setActive(int active) {
        // This int overload differs from setActive(boolean). On version 35 and above it writes the
        // int parameters' value slot, the one getLength reads.
        try {
            // Newer versions keep the value in the int parameters.
            if (VersionInfo.version() >= 35) {
                getIntParams().setValue(active);
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        Runtime.current().state.setActive(getHandle(), active);
    }

    /**
     * Gets the mouse position view.
     */
    public static MouseState getMouseView() {
        return new MouseState(LinkerBase.getMouseView(Runtime.current().state, getHandle()));
    }

    public static Widget4[] getStateArray() {
        return stateArray;
    }

}
