/*
 * Keeps a list of effect entities that is advanced on each update event and drawn on each render
 * pass. Both passes walk a reversed snapshot, so entries added last are handled first and removals
 * inside the loop leave iteration intact. In update, each entity is reset if not yet started,
 * dropped once ready, or else ticked against the current world view.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public class EntityRenderList extends Module2 {

	/**
	 * The copy-on-write list lets removals happen while other loops iterate, without
	 * concurrent-modification errors.
	 */
	private List<Entity> effects = new CopyOnWriteArrayList<>();
	public static EntityRenderList instance;

	public EntityRenderList() {
		super(ModuleInfo.lookup(6071), 0, CATEGORY.DEFAULT);
		instance = this;
		setEnabled(true);
	}

	@Override
	public void update(Render3DEvent unused) {
		if (!this.effects.isEmpty()) {
			LocalPlayer entityPlayerSP = StateFacade.getCachedHandle();
			// If either the cached player or the world view is unavailable, the tick is skipped
			// and all effects wait for a later event.
			if (!entityPlayerSP.isUnavailable()) {
				RegionHandle theWorld = StateFacade.getTargetView();
				if (!theWorld.isUnavailable()) {
					for (Entity effect : reversedCopy()) {
						if (!effect.hasStarted()) {
							effect.resetTrail();
						}
						if (effect.isReady()) {
							this.effects.remove(effect);
						} else {
							effect.onEvent(theWorld);
							effect.updatePhysics();
							effect.onUpdate();
						}
					}
				}
			}
		}
	}

	@Override
	public void render() {
		if (!this.effects.isEmpty()) {
			GL11.glPushMatrix();
			GlState.save();
			// Blend state is read before GlDraw.begin so the matching restore path can be chosen
			// afterwards.
			boolean restoreEnable = GL11.glIsEnabled(GL11.GL_BLEND);
			GlDraw.begin();
			for (Entity effect : reversedCopy()) {
				// Entities with no target stay listed but are not drawn.
				if (effect.getTarget() != null) {
					effect.draw();
				}
			}
			GlDraw.end();
			// Restore the blend state that was active before drawing
			if (restoreEnable) {
				GlState.restore();
			} else {
				GlState.release();
			}
			GL11.glPopMatrix();
		}
	}

	public void clear() {
		this.effects.clear();
	}

	public void remove(Entity effect) {
		this.effects.remove(effect);
	}

	@Nullable
	public Entity findById(long owner) {
		try {
			for (Entity effect : this.effects) {
				// The first entity whose world session level equals the owner wins.
				if (effect.getWorld().getSession().getLevel() == owner) {
					return effect;
				}
			}
			return null;
		} catch (Exception e) {
			Client.handleError(e);
			return null;
		}
	}

	@Nullable
	public Entity findByEntity(FriendEntry entity) {
		try {
			return findById(entity.getSession().getLevel());
		} catch (Exception e) {
			Client.handleError(e);
			return null;
		}
	}

	public void replace(Entity newEffect) {
		// If the lookup fails or finds nothing, the new effect is just appended.
		Entity effect = findByEntity(newEffect.getWorld());
		if (effect != null) {
			this.effects.remove(effect);
		}
		this.effects.add(newEffect);
	}

	private List<Entity> reversedCopy() {
		List<Entity> reversedEffects = new ArrayList<>(this.effects);
		Collections.reverse(reversedEffects);
		return reversedEffects;
	}
}
