/*
 * A scrollable panel holding a content box and a scroll bar as its two children, with drawing
 * clipped to the panel's own rectangle. update() reads the mouse-wheel level from Counters when
 * the pane is scrollable. It then compares the summed child heights with the stored view height to
 * show or hide the bar, and shifts content and bar by their offsets. scrollWheel() moves both
 * offsets, and addItem() re-runs update() so a new child is measured at once.
 */
package app.linkage;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class ScrollPane extends OutlinedBox implements Toggleable2 {

    private final OutlinedBox content;
    private final ShadowBox scrollBar = new ShadowBox("", true);
    /**
     * Backs setActive/isActive; while true, every update() also scrolls by getScrollStep().
     */
    private boolean enabled3 = false;
    /**
     * Kept between 0 and content height minus the content box's height by both update() and
     * scrollWheel(); getOffset() exposes it.
     */
    private double contentOffset = 0;
    /**
     * Clamped to between 0 and pane height minus bar height.
     */
    private double barOffset = 0;
    /**
     * The threshold getContentHeight() must exceed before scrolling applies.
     */
    private double viewHeight = 0;
    /**
     * Reused on every draw and refilled from the GL scissor box.
     */
    private final BoundingBox2 scissorBox = new BoundingBox2(0, 0, 0, 0);

    public static final double STEP = 5.0D;

    public void addItem(Event5 item) {
        content.addChild(item);
        update();
    }

    @Override
    public void update() {
        super.update();
        if(isScrollable()) {
            int level = Counters.getLevel();

            if (level != 0) {
                // A positive wheel level scrolls by -2 and a negative one by +2.
                scrollWheel(level > 0 ? -2 : 2);
            }
        }
        double contentHeight = getContentHeight();
        double ratio = getHeight() / contentHeight;
        if (contentHeight > viewHeight) {
            double newOffset;

            newOffset = this.contentOffset;
            double maxOffset = contentHeight - content.getHeight();

            if (newOffset > maxOffset)
                newOffset = maxOffset;
            else if (newOffset < 0)
                newOffset = 0;

            this.contentOffset = newOffset;

            setViewHeight(viewHeight);

            scrollBar.setWidth(ratio * getHeight());
            scrollBar.setVisible(true);

            content.setViewHeight(getHeight());
        } else {
            this.contentOffset = 0;
            this.barOffset = 0;
            scrollBar.setWidth(0);
            scrollBar.setVisible(false);
            content.setViewHeight(contentHeight);
        }

        // Offsets are added to whatever Y the children hold after super.update().
        content.setY(content.getY() + this.contentOffset);
        scrollBar.setY(scrollBar.getY() + this.barOffset);

        if(isActive())
            scrollWheel(getScrollStep());
    }

    @Override
    public void setActive(boolean flag) {
        enabled3 = flag;
    }

    @Override
    public boolean isActive() {
        return enabled3;
    }

    public boolean isScrollBarActive() {
        return scrollBar.isVisible();
    }

    @Override
    public void scrollBy(double distance) {
        super.scrollBy(distance);
        // After each scroll, every content child is resized to the pane width minus 5.
        for (Event5 lbl : content.getChildren())
            lbl.setWidth(getWidth() - 5);
    }

    public OutlinedBox getContent() {
        return content;
    }

    @Override
    public boolean handle(int keyCode, int button, int state) {
        return super.handle(keyCode, button, state);
    }

    static double getOffset(ScrollPane scrollPane) {
        return scrollPane.contentOffset;
    }

    @Override
    public void setViewHeight(double height) {
        super.setViewHeight(height);
        viewHeight = height;
        content.setViewHeight(height);
    }


    public void scrollWheel(int delta) {
        double contentHeight = getContentHeight();
        double ratio = getHeight() / contentHeight;
        if (contentHeight > viewHeight) {
            // Content moves by delta divided by the view-to-content ratio: pane height 100 and
            // content height 400 give ratio 0.25, so delta 2 moves content by 8.
            double newOffset = contentOffset + delta / ratio;

            double maxOffset = contentHeight - content.getHeight();

            if (newOffset > maxOffset)
                newOffset = maxOffset;
            else if (newOffset < 0)
                newOffset = 0;

            contentOffset = newOffset;

            // The bar moves by the raw delta, so for the same delta 2 it moves 2.
            double newBar = barOffset + delta;

            double maxBar = getHeight() - scrollBar.getHeight();

            if (newBar > maxBar)
                newBar = maxBar;
            else if (newBar < 0)
                newBar = 0;

            barOffset = newBar;
        }
    }

    public ScrollPane(boolean shadow) {
        super(shadow);
        content = new ScrollContent(this, false);
        setLayout(new CellLayout2(0, 0, 1, 2, new Insets(0,0,0,0)));
        scrollBar.setHeight(defaultSize);
        scrollBar.setHeight(5.0D);
        scrollBar.setRegion(new VisibilityListener(this));

        CellLayout2 layout = new CellLayout2(0, 0, 0x1388, 1, new Insets(0,0,0,0));
        layout.disableXAxis();
        content.setLayout(layout);

        addChild(content);
        addChild(scrollBar);
    }

    @Override
    public void draw(boolean focused) {
        // clip drawing to this pane and remember the resulting scissor box
        GlDraw.pushScissor(getX(), getY(), getWidth(), getHeight());
        // GL_SCISSOR_BOX yields four ints, read in order as x, y, width and height.
        IntBuffer viewport = BufferUtils.createIntBuffer(16);
        GL11.glGetInteger(GL11.GL_SCISSOR_BOX, viewport);
        scissorBox.setX(viewport.get());
        scissorBox.setY(viewport.get());
        scissorBox.setWidth(viewport.get());
        scissorBox.setHeight(viewport.get());
        // The pane's bounds become the scissor rectangle actually in effect.
        setBounds(scissorBox);

        super.draw(focused);

        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Sums the heights of visible children plus the layout scale for each one. For example, three
     * visible children of height 20 with scale 2 give 66. Hidden children are skipped, and an
     * empty box gives 0.
     */
    public double getContentHeight() {
        double height = 0;
        for (Event5 c : content.getChildren())
            if (c.isVisible())
                height += (c.getHeight() + content.getLayout().getScale());
        return height;
    }
}
