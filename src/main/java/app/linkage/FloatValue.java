/*
 * Gives the particle emitter a constant float. map ignores its argument and returns the stored
 * value, which setValue can change later.
 */
package app.linkage;

public class FloatValue implements FloatMapper {
    private float value;
    final ParticleEmitter owner;
    private float limit;

    private FloatValue(final ParticleEmitter owner, final float value) {
        super();
        this.owner = owner;
        this.value = value;
    }

    @Override
    public float map(final float floatCount) {
        return this.value;
    }

    public void setValue(final float value) {
        this.value = value;
    }

    /**
     * Delegates to the private constructor; the access argument only selects this signature.
     */
    FloatValue(final ParticleEmitter particleEmitter, final float n, final ConstructorAccess access) {
        this(particleEmitter, n);
    }
}
