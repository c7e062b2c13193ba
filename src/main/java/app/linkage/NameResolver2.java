/*
 * Looks up a ParticleEmitter by name for whatever implements it.
 */
package app.linkage;

public interface NameResolver2 {
   ParticleEmitter resolve(String name);
}
