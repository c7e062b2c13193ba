/*
 * A 26-by-26 toggle widget that mirrors a ModelBehavior's active flag and can drive an attached
 * FloatingPanel. Left clicks call toggleActive, which flips the local flag, writes it back to the
 * model and, when a target is set, runs layoutTarget to enable and recentre that panel. init
 * clears a stale pressed flag, then refresh pulls in any change made to the model elsewhere. draw
 * picks fill and text colours from active and pressed.
 */
package app.linkage;

import java.awt.Color;

public class Checkbox2 extends Widget4 {

      /**
       * Copied from the model once in the constructor, so later caption changes in the model are
       * not shown.
       */
      private String caption;
      private float scale;
      private ModelBehavior model;
      /**
       * Local copy of the model's flag; refresh and toggleActive keep the two equal.
       */
      private boolean active;
      /**
       * Set by onDetach and cleared by init once the mouse is no longer over the widget; it only
       * affects colours in draw.
       */
      private boolean pressed;
      /**
       * Optional panel driven by this toggle; while null, toggling touches only the model.
       */
      private FloatingPanel target = null;

      /**
       * Re-sync the toggle state with the underlying model.
       */
      private void refresh() {
            // Goes through toggleActive rather than a plain assignment, so a change made in the
            // model still reaches the target panel; the model is then written with the value it
            // already holds.
            if (model.isActive() != active) {
                  toggleActive();
            }
      }

      @Override
      public double getPreferredHeight() {
            return 26;
      }

      /**
       * Flip the active/inactive state.
       */
      private void toggleActive() {
            active = !active;
            model.setActive(active);
            if (target != null) {
                  layoutTarget();
            }
      }

      /**
       * @param m
       *            the {@link ModelBehavior} it associates.
       */
      public Checkbox2(final ModelBehavior m, final float scale) {
            model = m;
            caption = model.getCaption();
            // Starting equal to the model means the first refresh finds nothing to change.
            active = model.isActive();
            this.scale = scale;
      }

      public Checkbox2(final ModelBehavior m) {
            this(m, 1.0f);
      }

      @Override
      public void onEvent(final Event2 e2) {
            // Events from any other owner are ignored.
            if (e2.getOwner().equals(MouseButton.LEFT_CLICK)) {
                  toggleActive();
            }
      }

      @Override
      public double getPreferredWidth() {
            return 26;
      }

      @Override
      public void onDetach() {
            pressed = true;
      }

      @Override
      public void draw() {
            double x, y, w, h;
            x = getPosX() + 5.0;
            y = getPosY();
            w = getHeight() - 3;
            h = getWidth() - 3;
            Color shade;
            // Active takes priority over pressed, so a box that is both uses the active colour.
            if (active) {
                  shade = palette.getActiveColor();
            } else if (pressed) {
                  shade = palette.pressedColor;
            } else {
                  shade = palette.idleColor;
            }
            Draw.drawRect(x, y, w, h, shade);
            String label = (caption);
            final double tx, ty;
            tx = getPosX() + getHeight() / 2.0 + 3.0;
            ty = getPosY() + getWidth() / 2.0 - 2.0;

            final double sw, sh;
            // Text size scales linearly with scale: 1.0 gives 8 by 8, 1.5 gives 12 by 12.
            sw = 8.0f * scale;
            sh = 8.0f * scale;
            Color textColor = palette.idleText;
            // Pressed and active share activeText, unlike the fill, which has a separate
            // pressedColor.
            if (active) {
                  textColor = palette.activeText;
            } else if (pressed) {
                  textColor = palette.activeText;
            }

            Draw.drawText(label, tx, ty, sw, sh, textColor);
      }

      @Override
      public void init() {
            // pressed stays set while the mouse is still over the widget.
            if (pressed && !isMouseOver()) {
                  pressed = false;
            }
            refresh();
      }

      @Override
      public void onAttach() {
      }

      /**
       * Returns this so the call can be chained onto the constructor.
       */
      public Checkbox2 setTarget(final FloatingPanel ro) {
            target = ro;
            return this;
      }

      public void layoutTarget() {

            if (target == null)
                  return;

            // Enabled follows the toggle, while highlighting is switched on for either transition.
            target.setEnabled(active);
            target.setHighlighted(true);
            target.register();
            // Screen size is read from a freshly built CellLayout on each call.
            CellLayout ms = StateFacade.newStateBuilder();
            // move the target back to the screen centre if it lies off-screen
            if (target.getPosY() > ms.getScreenHeight()
                        || target.getPosY() < 0.0) {
                  // Only the axis that is out of range is reset: on a 600-high screen, posY 700
                  // becomes 300 and posX keeps its value.
                  target.setPosY(ms.getScreenHeight() / 2);
            }
            if (target.getPosX() > ms.getScreenWidth() || target.getPosX() < 0.0) {
                  target.setPosX(ms.getScreenWidth() / 2);
            }

            // For a draggable panel, any drag in progress is cleared and its root is disabled.
            if (target instanceof DraggablePanel2) {
                  DraggablePanel2 ru = (DraggablePanel2) target;
                  ru.clearDragState();
                  ru.findRoot().setEnabled(false);
            }
      }
}
