/*
 * Wraps a render target and forwards each call to RenderBridge with the current runtime's render
 * object. Many methods branch on VersionInfo.version(): from 35 up they go through a fresh
 * DrawContext, the shared StateFacade handle or the vertex view, while older versions call the
 * bridge on this target. renderEntity builds a matrix on version 35 and up from the light
 * reference, the draw context, an optional transform and a distortion stretch, passes it to
 * setLight, and closes the shader service it opened.
 */
package app.linkage;

public class RenderContext extends ReflectiveBridge {
    /**
     * Renders an entity.
     */
    public void renderEntity(float partialTicks, int pass) {
        // Opens the shader service. Both normal exits call end, once each: at the early return of
        // the version 35 branch and at the end of the older path.
        Services.shaders.begin();
        if (VersionInfo.version() >= 35) {
            // The alpha reference is the pointer level times 16; a level of 2 gives 32.
            setAlphaRef(StateFacade.getPointerView().getLevel() * 16.0f);
            // A fresh context is created for each call, so matrix changes made here do not carry
            // over between renders.
            DrawContext context = DrawContext.create();
            try {
                // The light reference for this context's source, at partialTicks with fromVertex
                // true, is multiplied into the top matrix before the draw context and transform
                // are applied.
                context.peek().getMatrix().multiply(
                        getLightRef(getSource(), partialTicks, true)
                );
                applyDrawContext(context, partialTicks);
                // applyDrawContext always runs, while applyTransform runs only when the pointer
                // view reports enabled.
                if (StateFacade.getPointerView().isEnabled()) {
                    applyTransform(context, partialTicks);
                }
            } catch (GameException ex) {
                throw wrapError(ex);
            }
            // Distortion is MathUtil.lerp of the cached handle's previous and current values at
            // partialTicks, scaled by intensity squared. An intensity of 0.5 scales by 0.25, so a
            // lerp result of 1.0 gives 0.25.
            float distortion = MathUtil.lerp(partialTicks, StateFacade.getCachedHandle().getPrevious(), StateFacade.getCachedHandle().getCurrent()) * StateFacade.getPointerView().getIntensity() * StateFacade.getPointerView().getIntensity();
            // A distortion of zero or less skips the rotate-scale-rotate block, leaving the matrix
            // as the earlier steps built it.
            if (distortion > 0.0f) {
                int samples;
                try {
                    // Samples multiplies the rotation angle: 7 when the cached handle has
                    // SignedValue.unset(), otherwise 20. Both nested catches rethrow the same
                    // exception, because wrapError returns its argument.
                    samples = StateFacade.getCachedHandle().has(SignedValue.unset()) ? 7 : 20;
                } catch (GameException ex) {
                    try {
                        throw wrapError(ex);
                    } catch (GameException ex1) {
                        throw wrapError(ex1);
                    }
                }
                // For distortion 1, factor is 5/6 minus 0.04, about 0.793. Squared that is about
                // 0.629, so x is stretched by about 1.589.
                float factor = 5.0f / (distortion * distortion + 5.0f) - distortion * 0.04f;
                float factorSquared = factor * factor;
                // Rotate about the diagonal axis, stretch along x, then rotate back.
                Axis axis = Axis.of(0.0f, MathUtil.sqrt(2.0f) / 2.0f, MathUtil.sqrt(2.0f) / 2.0f);
                // The angle is (progress + partialTicks) times samples; progress 10, partialTicks
                // 0.5 and 20 samples give 210.
                context.rotate(
                        axis.rotation((float)(getProgress() + partialTicks) * samples)
                );
                // Dividing by factorSquared stretches x by more as factor shrinks, and y and z
                // stay unchanged.
                context.scale(1.0f / factorSquared, 1.0f, 1.0f);
                // The negated angle undoes the first rotation, so the net change is the stretch
                // along the rotated x direction.
                context.rotate(
                        axis.rotation(-(float)(getProgress() + partialTicks) * samples)
                );
            }

            // The final top matrix, including any stretch, becomes the light. The version 35
            // branch ends the shader service itself and returns.
            setLight(context.peek().getMatrix());
            Services.shaders.end();
            return;
        }
        // Older versions hand the whole render, including the pass, to RenderBridge; the version
        // 35 branch never reads pass.
        RenderBridge.renderEntity(Runtime.current().render, target, partialTicks, pass);
        Services.shaders.end();
    }

    /**
     * Returns the argument unchanged, so each throw of its result rethrows the original exception.
     */
    private static GameException wrapError(GameException ex) { return ex; }

    public RenderContext(Object target) {
        super(target);
    }

    /**
     * Gets the transform view.
     */
    public Pipeline getTransformView() {
        return new Pipeline(RenderBridge.getTransformView(Runtime.current().render, target));
    }

    /**
     * Sets the depth test state; newer versions ignore it.
     */
    public void setDepthTest(boolean test) {
        try {
            if (VersionInfo.version() >= 35) {
                // From version 35 up the call returns without any effect, so test is ignored.
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        RenderBridge.setDepthTest(Runtime.current().render, target, test);
    }

    /**
     * Gets the source view.
     */
    public VectorHandle getSource() {
        return new VectorHandle(RenderBridge.getSource(Runtime.current().render, target));
    }

    /**
     * Sets the timed value.
     */
    public void setTimedValue(float value, long timeProgress) {
        try {
            if (VersionInfo.version() >= 35) {
                // From version 35 up the value and time go to the context-taking bridge call with
                // a newly created DrawContext.
                RenderBridge.setTimedValueWithContext(Runtime.current().render, target, value, timeProgress, DrawContext.create().unwrap());
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        RenderBridge.setTimedValue(Runtime.current().render, target, value, timeProgress);
    }

    /**
     * Sets the color mode.
     */
    public void setColorMode(Entity2 valueSource) {
        try {
            if (VersionInfo.version() >= 35) {
                // From version 35 up the color mode is set on the shared StateFacade handle
                // instead of this target.
                RenderBridge.setColorMode(Runtime.current().render, StateFacade.getHandle(), valueSource.unwrap());
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        RenderBridge.setColorMode(Runtime.current().render, target, valueSource.unwrap());
    }

    /**
     * Gets the light reference for the given source.
     */
    public LightRef getLightRef(VectorHandle renderPos, float partialTicks, boolean fromVertex) {
        // The source handle is unwrapped before the call, and the bridge result is wrapped as a
        // LightRef for setLight or matrix multiplication.
        return new LightRef(RenderBridge.getLightRef(Runtime.current().render, target, renderPos.unwrap(), partialTicks, fromVertex));
    }

    /**
     * Sets the scale.
     */
    public void setScale(float textureScale) {
        RenderBridge.setScale(Runtime.current().render, target, textureScale);
    }

    /**
     * Gets the stack state.
     */
    public static Object[] getStackState() {
        // Static: reads the stack state from the render linkage alone, without any target.
        return RenderBridge.getStackState(Runtime.current().render);
    }

    /**
     * Gets the light view.
     */
    public Target getLightView() {
        return new Target(RenderBridge.getLightView(Runtime.current().render, target));
    }

    /**
     * Applies the transform.
     */
    public void applyTransform(DrawContext context, float partialTicks) {
        RenderBridge.applyTransform(Runtime.current().render, target, context.unwrap(), partialTicks);
    }

    /**
     * Applies the draw context.
     */
    public void applyDrawContext(DrawContext context, float partialTicks) {
        RenderBridge.applyDrawContext(Runtime.current().render, target, context.unwrap(), partialTicks);
    }

    /**
     * Sets whether fog is enabled.
     */
    public void setFogEnabled(boolean fogEnabled) {
        try {
            // Only versions above 13 forward the flag; on 13 and below the call does nothing.
            if (VersionInfo.version() > 13) {
                RenderBridge.setFogEnabled(Runtime.current().render, target, fogEnabled);
            }
            return;
        } catch (GameException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Sets the x offset.
     */
    public void setOffsetX(double x) {
        try {
            if (VersionInfo.version() >= 35) {
                // From version 35 up, x is ignored and the call ends the vertex view's
                // FloatHandle. setOffsetY begins it.
                getVertexView().end();
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        RenderBridge.setOffsetX(Runtime.current().render, target, x);
    }

    /**
     * Gets the position view handle.
     */
    public Entity2 getPositionView() {
        try {
            if (VersionInfo.version() >= 35) {
                // From version 35 up the position is read from the shared StateFacade handle
                // instead of this target.
                return new Entity2(RenderBridge.getPosition(Runtime.current().render, StateFacade.getHandle()));
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return new Entity2(RenderBridge.getPosition(Runtime.current().render, target));
    }

    /**
     * Gets the current vertex state view.
     */
    public FloatHandle getVertexView() {
        return new FloatHandle(RenderBridge.getVertexView(Runtime.current().render, target));
    }

    /**
     * Sets the y offset.
     */
    public void setOffsetY(double y) {
        try {
            if (VersionInfo.version() >= 35) {
                // From version 35 up, y is ignored and the call begins the vertex view's
                // FloatHandle, the counterpart of setOffsetX ending it.
                getVertexView().begin();
                return;
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        RenderBridge.setOffsetY(Runtime.current().render, target, y);
    }

    /**
     * Gets the progress.
     */
    public int getProgress() {
        // renderEntity adds partialTicks to this value to derive the distortion rotation angle.
        return RenderBridge.getProgress(Runtime.current().render, target);
    }

    /**
     * Sets the brightness.
     */
    public void setBrightness(float colorBlendMode) {
        RenderBridge.setBrightness(Runtime.current().render, target, colorBlendMode);
    }

    /**
     * Sets the transform.
     */
    public void setTransform(Pipeline transform) {
        RenderBridge.setTransform(Runtime.current().render, target, transform.unwrap());
    }

    /**
     * Gets the alpha value.
     */
    public float getAlpha() {
        return RenderBridge.getAlpha(Runtime.current().render, target);
    }

    /**
     * Sets the light reference.
     */
    public void setLight(LightRef particle) {
        RenderBridge.setLight(Runtime.current().render, target, particle.unwrap());
    }

    /**
     * Gets the speed.
     */
    public float getSpeed() {
        return RenderBridge.getSpeed(Runtime.current().render, target);
    }

    /**
     * Sets the viewport size.
     */
    public void setViewport(int view, int matrix) {
        RenderBridge.setViewport(Runtime.current().render, target, view, matrix);
    }

    /**
     * Sets the alpha reference value.
     */
    public void setAlphaRef(float alphaRef) {
        RenderBridge.setAlphaRef(Runtime.current().render, target, alphaRef);
    }

    /**
     * Returns whether fog is enabled; always false on version 13 and older.
     */
    public boolean hasFog() {
        try {
            if (VersionInfo.version() > 13) {
                // Only versions above 13 query the bridge; 13 and below always report false.
                return RenderBridge.hasFog(Runtime.current().render, target);
            }
            return false;
        } catch (GameException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Sets the multiplier.
     */
    public void setMultiplier(float scale) {
        RenderBridge.setMultiplier(Runtime.current().render, target, scale);
    }

    /**
     * Sets the duration value.
     */
    public void setDurationValue(float tick, long speed) {
        RenderBridge.setDurationValue(Runtime.current().render, target, tick, speed);
    }

}
