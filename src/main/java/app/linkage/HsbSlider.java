/*
 * Slider over a ColorSlider2 setting that edits one component at a time, chosen by mode. getValue
 * and setClampedValue route reads and writes to that component's sub-setting, and getColor
 * combines the fractions into an AlphaColor. With non-empty info text it becomes a wrapper around
 * a text label and a nested HsbSlider. In that case render skips its own drawing, handleClick
 * skips its own handling and isToggled asks the nested slider. Otherwise render paints a gradient
 * of the current component with a marker at the filled length, and clicks either cycle the mode or
 * flip the setting's enabled flag.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * Slider rendered with a gradient background, coloring itself with
 * its current option value
 */
public class HsbSlider extends SliderWidget
{
    private final boolean locked2 = false;

    // 0 = hue, 1 = brightness, 2 = saturation, 3 = alpha
    private int mode = 0;
    /**
     * Set on each hovered click that doesn't cycle the mode; starting at 0 means the first click
     * can never count as a quick second click.
     */
    private long lastToggleTime = 0;

    /**
     * Hue is getValue() over maxValue, which reads the hue sub-setting while mode is 0. Alpha is
     * 255 times the alpha fraction, truncated: a fraction of 0.5 gives 127.
     */
    public AlphaColor getColor() {
        int rgb = Color.HSBtoRGB((getValue().floatValue()) / (float) maxValue, (float) ((ColorSlider2) getSetting()).saturationFraction(), (float) ((ColorSlider2) getSetting()).brightnessFraction());
        AlphaColor color = new AlphaColor(rgb);
        color.setAlpha((int)(255f * ((ColorSlider2) getSetting()).alphaFraction()));

        return color;
    }


    /**
     * Writes the value into the current mode's sub-setting before super stores it as the slider
     * value; a mode outside 0..3 only reaches super.
     */
    @Override
    public void setClampedValue(double value)
    {
        if (mode == 0) {
            ((ColorSlider2)getSetting()).getHueSetting().setValue(Double.valueOf(value));
        } else if (mode == 1) {
            ((ColorSlider2)getSetting()).getBrightnessSetting().setValue(Double.valueOf(value));
        } else if (mode == 2) {
            ((ColorSlider2)getSetting()).getSaturationSetting().setValue(Double.valueOf(value));
        } else if (mode == 3) {
            ((ColorSlider2)getSetting()).getAlphaSetting().setValue(Double.valueOf(value));
        }

        super.setClampedValue(value);
    }


    public int getMode() {
        return mode;
    }

    /**
     * Track width inside the rounded border: a width of 100 with a ratio of 4 leaves 92.
     */
    public float getSliderWidth() {
        return (float) (getWidth() - getRatio() * 2.0);
    }

    public void setToggled(boolean state) {
        ((ColorSlider2) getSetting()).setEnabled4(state);

    }


    /**
     * super.render runs first, even for hidden sliders; a delegated wrapper only resizes its label
     * to the tag width plus 2 and draws nothing itself.
     */
    @Override
    public void render(boolean urlHover) {
        super.render(urlHover);
        if (delegated) {
            track.setWidth(getFont().getStringWidth(tag) + 2.0);
        }
        if (!isVisible())
            return;

        if (!delegated) {
        GL11.glEnable(3042);
        GL11.glDisable(2884);
        GL11.glDisable(3553);
        Color colorStroke = isEnabled() ? getAccentColor() : getDisabledColor();

        GlDraw.drawRoundedCorners(colorStroke, getRatio(), this, 4);

        Color c = null;

        float sliderWidth = getSliderWidth();

        ColorSlider2 colorSlider = (ColorSlider2) getSetting();

        // Corners of a 0.1-wide vertical strip at the track's left edge, from the bottom (y1, y2)
        // to the top (y3, y4) inside the border; the loop shifts it right by index.
        double x1 = getRatio() + getLeft() + 0.1D;
        double y1 = getTop() + getHeight() - getRatio();
        double x2 = getLeft() + getRatio();
        double y2 = getTop() + getHeight() - getRatio();
        double x3 = getLeft() + getRatio();
        double y3 = getTop() + getRatio();
        double x4 = getRatio() + getLeft() + 0.1D;
        double y4 = getTop() + getRatio();

        // Steps 0.1 at a time, so a 92-wide track draws about 920 strips. Modes 0 to 2 map
        // index/sliderWidth to hue, brightness or saturation and hold the other two at the
        // setting's fractions.
        for (float index = 0; index < sliderWidth; index += 0.1) {
            c = Color.WHITE;
            if (mode == 0) {
                c = new Color(Color.HSBtoRGB((index / sliderWidth), (float) colorSlider.saturationFraction(), (float) colorSlider.brightnessFraction()));
            } else if (mode == 1) {
                c = new Color(Color.HSBtoRGB((float) colorSlider.hueFraction(), (float) colorSlider.saturationFraction(), (index) / (float) sliderWidth));
            } else if (mode == 2) {
                c = new Color(Color.HSBtoRGB((float) colorSlider.hueFraction(), (index) / (float) sliderWidth, (float) colorSlider.brightnessFraction()));
            } else if (mode == 3) {
                new AlphaColor(Color.HSBtoRGB((float) colorSlider.hueFraction(), (float) colorSlider.saturationFraction(), (float) colorSlider.brightnessFraction()))
                        .setAlpha((int) (index / (float) sliderWidth));
            }
            GlDraw.drawQuadWithColor(c, x1 + index, y1, x2 + index, y2, x3 + index, y3, x4 + index, y4);
        }

        GL11.glEnable(3042);
        // Each branch keeps the marker 1.5 wide but slides it left as the fill grows. Length 0
        // gives offsets 0..1.5, length 4 gives -1..0.5, and above 7 gives -2.5..-1. The ranges
        // share their end points, so a length of exactly 1, 3 or 5 takes the earlier branch.
        double left = -2.5d;
        double right = -1d;

        if (getFilledLength() <= 1) {
            right = -left - 1;
            left = 0;
        } else if (getFilledLength() >= 1 && getFilledLength() <= 3) {
            right = -left - 1.5;
            left = -0.5;
        } else if (getFilledLength() >= 3 && getFilledLength() <= 5) {
            right = -left - 2;
            left = -1;
        } else if (getFilledLength() >= 5 && getFilledLength() <= 7) {
            right = -left - 2.5;
            left = -1.5;
        }

        try {
            // Draw the marker at the current slider position
            GlDraw.drawQuadWithColor(getAccentColor(), getLeft() + getFilledLength() + getRatio() + left, getTop() + getRatio() + getTrackLength(),
                    getLeft() + getFilledLength() + getRatio() + right, getTop() + getRatio() + getTrackLength(),
                    getLeft() + getFilledLength() + getRatio() + right, getTop() + getRatio(),
                    getLeft() + getFilledLength() + getRatio() + left, getTop() + getRatio());
        } catch (Exception ex) {
        }

        // Restores texturing and face culling and turns blending off, undoing the setup at the
        // start of the draw.
        GL11.glEnable(3553);
        GL11.glEnable(2884);
        GL11.glDisable(3042);
        }
    }

    @Override
    public boolean handleClick(int mouseX, int mouseY, int button) {
        // Only an undelegated, hovered slider handles the click itself; everything else goes
        // straight to super.
        if (!delegated && isHovered())
        {
            if (FeatureFlags.isSet(0xa0))
            {
                // The post-increment cycles 0 to 1 to 2 and back to 0: from 2 the test 2 > 1
                // holds, so mode briefly becomes 3 and is reset.
                if (mode++ > 1) {
                    mode = 0;
                }
                // Pushes the newly selected component's value through setClampedValue so the
                // slider position matches it; returning true keeps super from handling the click.
                setClampedValue(getValue());

                return true;
            } else {
                // a second click within 300 ms toggles the setting
                if (System.currentTimeMillis() - lastToggleTime < 300) {
                    setToggled(!isToggled());
                }
                // Recorded on every such click, so a third quick click toggles the flag again.
                lastToggleTime = System.currentTimeMillis();

            }
        }

        return super.handleClick(mouseX, mouseY, button);
    }

    /**
     * A wrapper reports the nested slider's flag; otherwise the setting's own enabled flag is
     * read.
     */
    public boolean isToggled() {
        if (delegated) {
            return ((HsbSlider)delegate).isToggled();
        }
        return ((ColorSlider2) getSetting()).isEnabled4();
    }

    /**
     * Returns the current mode's sub-setting value cast to Double; modes outside 0..3 fall back to
     * super.
     */
    @Override
    public Double getValue()
    {
        if (mode == 0) {
            return (Double) ((ColorSlider2)getSetting()).getHueSetting().getValue();
        }
        if (mode == 1) {
            return (Double) ((ColorSlider2)getSetting()).getBrightnessSetting().getValue();
        }
        if (mode == 2) {
            return (Double) ((ColorSlider2)getSetting()).getSaturationSetting().getValue();
        }
        if (mode == 3) {
            return (Double) ((ColorSlider2)getSetting()).getAlphaSetting().getValue();
        }
        return super.getValue();
    }


    /**
     * With non-empty info, the children are replaced by a text label (7.5 wide until render
     * resizes it) and a nested HsbSlider built with null info, so nesting stops after one level.
     */
    public HsbSlider(double x, double y, String nonSelectedTag, String selectedTag, String info)
    {
        super(x, y, nonSelectedTag, selectedTag, info);
        showTrack = false;
        if (info != null && !info.isEmpty()) {
            getChildren().clear();
            delegated = true;
            track = new TextElement(info, IntConstants.ONE, 0.75, false);
            track.setWidth(7.5);

            delegate = new HsbSlider(x, y, nonSelectedTag, selectedTag, null);
            setLayoutConstraints(new Constraints(0.0D, 0.0D, 2, 1, new Insets(0, 0, 0, 0)));
            addChild(track);
            addChild(delegate);
        }
    }

}
