package app.linkage;

import java.awt.Color;

/** Colour mapping for one group. */
public interface ColorMapper {

    /** Maps a value to a colour. */
    Color colorFor(Object value);

    /** Lower colour-range bound. Default 0.125. */
    default float getStartRatio() { return 0.125f; }

    /** Upper colour-range bound. Default 0.25. */
    default float getEndRatio()   { return 0.25f;  }

    /** @return true if this mapper accepts {@code g}. */
    boolean accepts(Group g);
}
