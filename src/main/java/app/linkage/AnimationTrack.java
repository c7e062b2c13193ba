/*
 * Keeps a named track of colour keyframes and turns it into colours. sample blends the two
 * keyframes around a position by linear interpolation, and buildLookupTable bakes 128 such samples
 * into a 128 by 16 texture that getLookupTable builds once and then reuses. Keyframes stay in the
 * order they are added, and inheritKeyframes appends those of a parent track that an
 * AnimationLibrary finds by parentName. The other fields are plain values kept for callers.
 */
package app.linkage;

import java.util.ArrayList;

public class AnimationTrack {
    private String name;
    private boolean looping;
    /**
     * Raw list of RenderRequest entries; sample assumes it is non-empty and ordered by rising
     * alpha, since it blends at the first keyframe at or past the position.
     */
    private ArrayList keyframes = new ArrayList();
    private String parentName;
    private Drawable lookupTable;

    private float weight;
    private float phase;
    private float scale;
    private float start;
    private float end;
    private Transform texture;

    public float getPhase() {
        return this.phase;
    }

    public void setScale(float paramFloat) {
        this.scale = paramFloat;
    }

    public Transform getTexture() {
        return this.texture;
    }

    public void setParentName(String paramString) {
        this.parentName = paramString;
    }

    public void buildLookupTable() {
        // The table is built lazily and only once, so keyframes added after the first build are
        // not reflected in it.
        if (this.lookupTable == null) {
            TextureBuilder localTextureBuilder = new TextureBuilder(128, 16);
            // Column i holds sample(i / 128), so positions run from 0 to 127/128 and never reach
            // exactly 1; for example, column 64 samples 0.5, and all 16 rows of a column repeat
            // its colour.
            for (int i = 0; i < 128; i++) {
                Color3 cor = sample(i / 128.0F);
                for (int j = 0; j < 16; j++) {
                    localTextureBuilder.put(i, j, cor.getRed(), cor.getGreen(), cor.getBlue(), cor.getAlpha());
                }
            }
            this.lookupTable = localTextureBuilder.build();
        }
    }

    public AnimationTrack(String name, boolean looping) {
        this.name = name;
        this.looping = looping;
    }

    public Drawable getLookupTable() {
        buildLookupTable();
        return this.lookupTable;
    }

    public void setTexture(Transform texture) {
        this.texture = texture;
    }

    public float getScale() {
        return this.scale;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setStart(float paramFloat) {
        this.start = paramFloat;
    }

    public void setEnd(float paramFloat) {
        this.end = paramFloat;
    }

    public void setWeight(float paramFloat) {
        this.weight = paramFloat;
    }

    public float getEnd() {
        return this.end;
    }

    public void addKeyframe(float paramFloat, Color3 paramColor) {
        keyframes.add(new RenderRequest(this, paramFloat, paramColor));
    }

    public void setPhase(float paramFloat) {
        this.phase = paramFloat;
    }

    public boolean isLooping() {
        return this.looping;
    }

    /**
     * Parent keyframes go after the track's own, so the combined list stays in rising alpha order
     * only if the parent's keyframes start after them; with no parentName nothing is added.
     */
    public void inheritKeyframes(AnimationLibrary paramAnimationLibrary) {
        if (this.parentName == null) return;

        AnimationTrack localAnimationTrack = paramAnimationLibrary.find(this.parentName);
        for (int i = 0; i < localAnimationTrack.keyframes.size(); i++)
            keyframes.add(localAnimationTrack.keyframes.get(i));
    }

    public float getStart() {
        return this.start;
    }

    public Color3 sample(float paramFloat){
        // At or below 0 the first keyframe's own colour object is returned, and above 1 the last
        // one's; an empty list makes get throw IndexOutOfBoundsException.
        if (paramFloat <= 0.0F) return ((RenderRequest) this.keyframes.get(0)).target;
        if (paramFloat > 1.0F)
            return ((RenderRequest) this.keyframes.get(this.keyframes.size() - 1)).target;

        for (int i = 1; i < this.keyframes.size(); i++) {
            RenderRequest localKeyframe1 = (RenderRequest) this.keyframes.get(i - 1);
            RenderRequest localKeyframe2 = (RenderRequest) this.keyframes.get(i);
            if (paramFloat <= localKeyframe2.alpha) {
                float f1 = localKeyframe2.alpha - localKeyframe1.alpha;
                // f2 is the fraction of the way from the first keyframe to the second: with
                // keyframes at 0.2 and 0.6 and position 0.5, f1 is 0.4 and f2 is 0.75, giving 25%
                // of the first colour and 75% of the second.
                float f2 = (paramFloat - localKeyframe1.alpha) / f1;
                Color3 localColor3 = new Color3(1, 1, 1, 1);

                localColor3.red = localKeyframe1.target.red * (1.0F - f2) + localKeyframe2.target.red * f2;
                localColor3.green = localKeyframe1.target.green * (1.0F - f2) + localKeyframe2.target.green * f2;
                localColor3.blue = localKeyframe1.target.blue * (1.0F - f2) + localKeyframe2.target.blue * f2;
                localColor3.alpha = localKeyframe1.target.alpha * (1.0F - f2) + localKeyframe2.target.alpha * f2;
                return localColor3;
            }
        }
        // Reached when the position lies above every keyframe's alpha, or when the track has only
        // one keyframe and the position is in (0, 1].
        return Color3.DEFAULT;
    }
}
