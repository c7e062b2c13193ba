/*
 * Bundles an animation track with an alpha and a colour; only the track is final.
 */
package app.linkage;

class RenderRequest {
	Color3 target;
	final AnimationTrack context;
	float alpha;
	
	public RenderRequest(AnimationTrack event, float alpha, Color3 target) {
		this.context=event;
		this.alpha=alpha;
		this.target=target;
	}
}
