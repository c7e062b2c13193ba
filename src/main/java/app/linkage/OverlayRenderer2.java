/*
 * Renders the world from a chosen position and orientation into an offscreen mesh, which can later
 * be drawn as a textured quad. renderFrame saves the shared viewer state reached through
 * StateFacade and overwrites it with this renderer's interpolated position, rotations, size and
 * brightness. It renders the world into the mesh once the frame delay has elapsed, then writes the
 * saved values back and marks the result rendered. A static flag is set while the mesh is active,
 * so a render already in progress causes further renderFrame calls to return early. Callers feed
 * position and rotation through lerpPosition and updateFrom before calling renderFrame.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class OverlayRenderer2 {
    private static String title;
    static {
        // title is still null when this runs, so the assignment is skipped.
        if(OverlayRenderer2.getTitle() != null) OverlayRenderer2.setTitle("VuU8c");
    }

    private final Timer timer = new Timer();
    /**
     * Interval passed to the timer between world renders. renderFrame calls within it still swap
     * state and draw the mesh, but skip renderWorld.
     */
    private int frameDelay = 30;
    private boolean rendered;
    private int width;
    private int height;
    public float yawOffset;
    public float pitchOffset;
    /**
     * Interpolated position. lerpY holds the Z coordinate and lerpZ holds Y, matching how
     * lerpPosition fills them and renderFrame applies them.
     */
    public double lerpX;
    public double lerpY;
    public double lerpZ;
    /**
     * Offscreen target, created in initialize at the current width and height.
     */
    private Mesh framebuffer;
    private int brightness;
    private boolean outlined;
    private static boolean globalEnabled;

    /**
     * true enables the mesh as the target and sets the static busy flag; false draws the mesh and
     * clears the flag.
     */
    protected void updateFramebuffer(boolean state) {
        if (state) framebuffer.setEnabledMesh(true);
        else {
            framebuffer.draw();
        }
        OverlayRenderer2.globalEnabled = state;
    }

    public int getHeight() {
        return height;
    }

    public static void setGlobalEnabled(boolean enabled) {
        OverlayRenderer2.globalEnabled = enabled;
    }

    public void renderFrame(){
        try {
            // Returns early while another render holds the static flag.
            if (OverlayRenderer2.isGlobalEnabled() || !shouldRender()) return;

            // Continues only when the pointer view is ready with nothing pending and not busy, and
            // the format view is not dead.
            if (StateFacade.getPointerView().getPendingCount() > 0 || !StateFacade.getPointerView().isReady())
                return;

            if (StateFacade.getPointerView().isBusy() || StateFacade.getPointerView().isBusy()) return;

            if (StateFacade.getFormatView().isDead()) return;

            // Everything the block below overwrites is captured first so it can be written back
            // after the render.
            int prevWidth = StateFacade.getLength();
            int prevHeight = StateFacade.getStride();

            float prevHeadYaw = StateFacade.getFormatView().getYaw();
            float prevHeadPitch = StateFacade.getFormatView().getPrevYaw();
            float prevHeadYaw2 = StateFacade.getFormatView().getPitch();
            float prevHeadPitch2 = StateFacade.getFormatView().getPrevPitch();

            boolean prevSneaking = StateFacade.getPointerView().isSneaking();
            int prevBrightness = StateFacade.getPointerView().getViewMode();
            boolean prevFreeLook = StateFacade.getPointerView().isFreeLook();


            double prevPosX = StateFacade.getFormatView().getX();
            double prevPosY = StateFacade.getFormatView().getLastTickX();
            double prevLastPosX = StateFacade.getFormatView().getPrevX();
            double prevPosZ = StateFacade.getFormatView().getZ();
            double prevStepHeight1 = StateFacade.getFormatView().getLastTickZ();
            double prevLastPosZ = StateFacade.getFormatView().getPrevZ();
            double prevPosY2 = StateFacade.getFormatView().getY();
            double prevStepHeight2 = StateFacade.getFormatView().getLastTickY();
            double prevLastPosY = StateFacade.getFormatView().getPrevY();
            float prevTimeElapsed = StateFacade.getPointerView().getBrightness();
            float prevDeltaX = StateFacade.getSizeView().getDeltaX();
            float prevDeltaY = StateFacade.getSizeView().getDeltaY();

            try {
                //set vals
                StateFacade.getFormatView().setX(this.lerpX);
                StateFacade.getFormatView().setLastTickX(this.lerpX);
                StateFacade.getFormatView().setPrevX(this.lerpX);

                StateFacade.getFormatView().setZ(this.lerpY);
                StateFacade.getFormatView().setLastTickZ(this.lerpY);
                StateFacade.getFormatView().setPrevY(this.lerpY);

                StateFacade.getFormatView().setY(this.lerpZ);
                StateFacade.getFormatView().setLastTickY(this.lerpZ);
                StateFacade.getFormatView().setPrevY(this.lerpZ);

                // Applies this renderer's width and height to the shared size values for the
                // duration of the render.
                StateFacade.setStride(width);
                StateFacade.setActive(height);

                StateFacade.getFormatView().setYaw(this.yawOffset);
                StateFacade.getFormatView().setPrevYaw(this.yawOffset);

                StateFacade.getFormatView().setPitch(this.pitchOffset);
                StateFacade.getFormatView().setPrevPitch(this.pitchOffset);

                // Overrides view mode, free look and sneaking for the duration of the render.
                StateFacade.getPointerView().setViewMode(0);
                StateFacade.getPointerView().setFreeLook(false);
                StateFacade.getPointerView().setSneaking(true);

                // The int brightness field is widened to float for the shared brightness value.
                StateFacade.getPointerView().setBrightness((float) this.brightness);

                StateFacade.getSizeView().setDeltaX(1.0F);
                StateFacade.getSizeView().setDeltaY(1.0F);

                //draw
                updateFramebuffer(true);
                framebuffer.flush();

                // With frameDelay at 30, calls that arrive before the timer reports 30 elapsed
                // skip renderWorld and keep the mesh's last image. The timer restarts only after a
                // render.
                if (timer.hasElapsed((long) frameDelay))
                {
                    StateFacade.getSizeView().renderWorld(StateFacade.getHandleView().getRenderPartialTicks(), 0L);
                    timer.reset();
                }

            }
            catch ( Exception e)
            {
                throw OverlayRenderer2.passThrough( e);
            }


            //reset vals

            updateFramebuffer(false);

            // Restores size first, then rotations, camera flags, position, brightness and deltas,
            // before the mesh is drawn.
            StateFacade.setStride(prevWidth);
            StateFacade.setActive(prevHeight);

            StateFacade.getFormatView().setYaw(prevHeadYaw);
            StateFacade.getFormatView().setPrevYaw(prevHeadPitch);

            StateFacade.getFormatView().setPitch(prevHeadYaw2);
            StateFacade.getFormatView().setPrevPitch(prevHeadPitch2);

            StateFacade.getPointerView().setViewMode(prevBrightness);
            StateFacade.getPointerView().setSneaking(prevSneaking);
            StateFacade.getPointerView().setFreeLook(prevFreeLook);

            StateFacade.getFormatView().setX(prevPosX);
            StateFacade.getFormatView().setLastTickX(prevPosY);

            StateFacade.getFormatView().setPrevX(prevLastPosX);

            StateFacade.getFormatView().setZ(prevPosZ);
            StateFacade.getFormatView().setLastTickZ(prevStepHeight1);

            StateFacade.getFormatView().setPrevZ(prevLastPosZ);

            StateFacade.getFormatView().setY(prevPosY2);
            StateFacade.getFormatView().setLastTickY(prevStepHeight2);
            StateFacade.getFormatView().setPrevY(prevLastPosY);

            StateFacade.getPointerView().setBrightness(prevTimeElapsed);
            StateFacade.getSizeView().setDeltaX(prevDeltaX);
            StateFacade.getSizeView().setDeltaY(prevDeltaY);

            framebuffer.draw();

            StateFacade.getSamplerView().bind(true);
            // rendered stays true until setWidth or setHeight clears it.
            rendered = true;
        }
        catch ( Exception e) {
        }
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isRendered() {
        return rendered;
    }


    public OverlayRenderer2(boolean outlined) {
        // Default size is 720 by 400.
        this(outlined, 720, 400);
    }

    public int getWidth() {
        return width;
    }

    public OverlayRenderer2() {
        this(false);
    }

    protected void lerpPosition(Entity2 entity) {
        // Linear interpolation by partial ticks: previous 10, current 12 and partial 0.25 give 10
        // - (10 - 12) * 0.25 = 10.5.
        this.lerpX = entity.getPrevX() - (entity.getPrevX() - entity.getX()) * StateFacade.getHandleView().getPartialTicks();
        this.lerpY = entity.getPrevZ() - (entity.getPrevZ() - entity.getZ()) * StateFacade.getHandleView().getPartialTicks();
        this.lerpZ = entity.getPrevY() - (entity.getPrevY() - entity.getY()) * StateFacade.getHandleView().getPartialTicks();
    }

    public OverlayRenderer2(boolean outlined, int width, int height) {
        this.outlined = outlined;
        this.width = width;
        this.height = height;
        // initialize builds the mesh from the size just assigned, so the fields must be set before
        // this call.
        initialize();
    }

    private boolean shouldRender(){
        return true;
    }

    public void resizeFramebuffer(){
        framebuffer.drawRange(width, height);
    }

    public static boolean isGlobalEnabled() {
        return globalEnabled;
    }

    public static void setTitle(String title) {
        OverlayRenderer2.title = title;
    }

    private static Exception passThrough(Exception ex) {
        return ex;
    }

    public static String getTitle() {
        return title;
    }

    public void setHeight(int height) {
        // Clears rendered without touching the mesh; the mesh is rebuilt only through initialize
        // or resized through resizeFramebuffer.
        this.height = height;
        rendered = false;
    }

    protected void updateFrom(Entity2 source) {
        this.lerpPosition(source);
        yawOffset = source.getYaw();
        pitchOffset = source.getPitch();
    }

    public OverlayRenderer2 setOutlined(boolean outlined) {
        this.outlined = outlined;
        return this;
    }

    public void initialize() {
        framebuffer = Mesh.create(width, height, true);
        resizeFramebuffer();
    }



    public Mesh getFramebuffer() {
        return framebuffer;
    }

    public void setWidth(int width) {
        // Like setHeight, this clears rendered and leaves the mesh at its old size.
        this.width = width;
        rendered = false;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    /**
     * Draws the mesh as a quad over the given rectangle, flipped when outlined, but only when save
     * is true. Texture, lighting, alpha and blend states are recorded first and restored
     * afterwards.
     */
    public void drawOverlay(boolean save, double x, double y, double endX, double endY) {
        if (!StateFacade.getPointerView().isReady()) return;
        GL11.glEnable(GL11.GL_COLOR_MATERIAL);

        // Record active states.
        boolean enabledTexture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean enabledLighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean enabledAlpha = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        boolean enabledBlending = GL11.glIsEnabled(GL11.GL_BLEND);

        // Adjust OpenGL states for drawing the overlay.
        if (!enabledTexture) {
            GlState.enableTexture();
        }
        if (enabledLighting) {
            GlState.disableLighting();
        }
        // Alpha test and blending are always off while the quad is drawn, and are re-enabled only
        // if they were on before.
        GlState.disableAlpha();
        GlState.disableBlend();

        // With save false, nothing is drawn; the GL state changes are applied and then undone.
        if (save) {
            framebuffer.flush();
            if (outlined) {
                GlDraw.drawTexturedQuadFlipped(x, y, endX, endY);
            } else {
                GlDraw.drawTexturedQuad(x, y, endX, endY);
            }
            framebuffer.release();
        }

        // Reset OpenGL states.
        if (!enabledTexture) {
            GlState.disableTexture();
        }
        if (enabledLighting) {
            GlState.enableLighting();
        }
        if (enabledAlpha) {
            GlState.enableAlpha();
        }
        if (enabledBlending) {
            GlState.enableBlend();
        }
    }

}
