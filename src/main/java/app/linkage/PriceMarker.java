/*
 * A slider widget that shows a NumberSetting's value between minValue and maxValue as a knob on a
 * horizontal track. Each paint first runs snapToValue, which, while the left button is held after
 * a press on the knob row, turns the mouse x into a rounded value and writes it to the owner.
 * updateMarker animates the knob towards the owner's current value. pause and resume reverse the
 * track interpolator, whose current value is the knob diameter.
 */
package app.linkage;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class PriceMarker extends BaseWidget {
   private BoundingBox2 labelBox;
   private String label;
   private double minValue;
   private double maxValue;
   private double factor;
   private double step;
   /**
    * Compared with the owner's computed value in snapToValue, and a write is skipped when they are
    * equal; it starts at -1.0.
    */
   private Double lastValue;
   private boolean paused;
   /**
    * Decimal places kept by the HALF_UP rounding in snapToValue: 1 by default, or 10 when the
    * factor is 0.01 or less.
    */
   private int precision;
   private TextLabel7 handle;
   private double textSize;
   private Interpolator marker;
   protected Interpolator track;
   private Color color;
   private NumberSetting owner;

   public PriceMarker(String name, double min, double max, double factor) {
      super(name);
      this.label = "";
      this.precision = 1;
      this.textSize = 0.75D;
      this.labelBox = new BoundingBox2(0.0D, 0.0D, 0.0D, 0.0D);
      this.marker = new Interpolator(0.0D, 0.0D, 0.0D);
      // getValue gives the knob diameter drawn in paint, and getEnd gives the track space reserved
      // for the knob in updateMarker and paint.
      this.track = new Interpolator(0.15D, 7.0D, 8.0D);
      this.color = Defaults.textColor;
      this.lastValue = Double.valueOf(-1.0D);
      this.minValue = min;
      this.maxValue = max;
      this.factor = factor;
      // Works in whole hundredths, so the bounds are truncated first: min 0 and max 5 give (500 -
      // 0) / 10000 = 0.05.
      this.step = (double)(((int)(max * 100.0D) - (int)(min * 100.0D)) / 10000.0D);
      this.handle = new TextLabel7(this);
      this.addChildren(new Widget4[]{this.handle});
      if(factor <= 0.01D) {
         this.precision = 10;
      }

   }

   public double getFactor() {
      return this.factor;
   }

   @Override
   public void resume() {
      // Acts only after a pause, and only once the mouse has left, so the reversal done by pause
      // is undone exactly once.
      if(!this.paused) {
         return;
      }

      if(this.isMouseOver()) {
         return;
      }

      this.track.reverse();
      this.paused = false;
   }

   public double getMinValue() {
      return this.minValue;
   }

   public PriceMarker(NumberSetting setting) {
      this(setting.getName(), setting.getConfig().getMin(), setting.getConfig().getMax(), setting.getFactor());
      this.label = setting.getConfig().getLabel();
      this.owner = setting;
      this.setGroup(setting.getConfig().getGroup());
      this.setSetting(setting);
      setting.addListener(new OwnerReleaser(this));
      // Places the knob at the setting's initial value.
      this.updateMarker();
   }

   // Lets listeners outside this class re-position the marker.
   static void refresh(PriceMarker priceMarker) {
      priceMarker.updateMarker();
   }

   public void setMinValue(double minValue) {
      this.minValue = minValue;
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public void pause() {
      if(!this.paused) {
         this.track.reverse();
      }

      this.paused = true;
   }

   // Animates the marker towards the position of the owner's current value on the track.
   private void updateMarker() {
      // Leaves a 5 px margin on each side.
      double trackLength = this.getBoundsWidth() - 10.0D;
      double ratio = 0.0D;
      if(this.owner != null) {
         ratio = (this.owner.compute().doubleValue() - this.minValue) / (this.maxValue - this.minValue);
      }

      double clamped = ratio;
      if(ratio > 1.0D) {
         clamped = 1.0D;
      } else if(clamped < 0.0D) {
         clamped = 0.0D;
      }

      // The knob centre moves between 5 + end/2 and trackLength + 5 - end/2. With a width of 110,
      // an end of 8 and a ratio of 0.5, this gives (100 - 8) * 0.5 + 5 + 4 = 55.
      double target = (trackLength - this.track.getEnd()) * clamped + 5.0D + this.track.getEnd() / 2.0D;
      double current = this.marker.getValue();
      // Starts from the current position, so a change glides instead of jumping.
      this.marker = new Interpolator(0.05D, current, target);
      this.marker.start();
   }

   @Override
   public void onPress(Linker2 event) {
      // The hit area spans the full width but only the height of the knob bounds stored by the
      // last paint.
      BoundingBox2 area = new BoundingBox2(this.getPosX(), this.labelBox.getY(), this.getBoundsWidth(), this.labelBox.getHeight());
      if(area.containsPoint(event.getKind(), event.getIndex())) {
         super.mouse = Mouse.current();
         super.dragging = true;
      }

   }

   public DecimalFormat getFormat() {
      return this.owner.getFormat();
   }

   public NumberSetting getHost() {
      return this.owner;
   }

   @Override
   public void paint() {
      // Runs before drawing so a value dragged this frame is shown at once.
      this.snapToValue();
      this.drawBox();
      Painter painter = this.createSurface(this.textSize);
      double textWidth = painter.getWidth(this.getText());
      double knobSize = this.track.getValue();
      double lineY = this.getPosY() + 12.5D + textWidth;
      double knobX = this.getPosX() + this.marker.getValue();
      painter.drawCenteredColoredText(this.getText(), this.getPosX() + 5.0D, this.getPosY() + 5.0D, this.color);
      this.handle.setX(this.getPosX() + this.getBoundsWidth() - 5.0D - this.handle.getWidth());
      this.handle.setY(this.getPosY() + 5.0D);
      // Stored for onPress and snapToValue, which therefore use the knob bounds from the previous
      // frame.
      this.labelBox = this.createCircleBounds(knobX, lineY + 0.5D, this.track.getEnd() / 2.0D);
      double leftLength = this.labelBox.getX() - this.getPosX() - 5.0D;
      double rightLength = this.getPosX() + this.getBoundsWidth() - this.labelBox.getX() - 5.0D;
      // The part left of the knob uses the accent colour and the part to its right uses the track
      // colour, and each is drawn only when its length is positive.
      if(leftLength > 0.0D) {
         Draw.drawShadowedRect(this.getPosX() + 5.0D, lineY + 0.5D, leftLength - 1.5D, 0.5D, Defaults.accentColor(), false, 0.5F, 1.0F);
      }

      if(rightLength > 0.0D) {
         Draw.drawShadowedRect(this.labelBox.getX() + 9.5D, lineY + 0.5D, rightLength - 9.5D, 0.5D, Defaults.trackColor, false, 0.5F, 1.0F);
      }

      Draw.drawCircleOutline((float)(knobX - knobSize / 2.0D), (float)(lineY + 0.5D - knobSize / 2.0D), (float)knobSize, 1.0F, Defaults.accentColor(), 0.0D, this.getBackground());
   }

   @Override
   public double getWidth() {
      return 110.0D;
   }

   @Override
   public void onUpdate() {
   }

   public void setFactor(double factor) {
      this.factor = factor;
   }

   @Override
   public double getHeight() {
      return 25.0D;
   }

   private void snapToValue() {
      if(!super.dragging) {
         return;
      }

      // Releasing the left button ends the drag.
      if(!Input.hasFlag(MouseButton.LEFT_CLICK.ordinal())) {
         super.dragging = false;
         return;
      }

      double trackLength = this.getBoundsWidth() - 10.0D - this.labelBox.getWidth();
      // Half the knob width is subtracted so that the knob centre follows the cursor.
      double offset = super.mouse.x - this.getPosX() + this.getScrollX() - 5.0D - this.labelBox.getWidth() / 2.0D;
      double value = positionToValue(this.minValue, trackLength, this.factor, this.step, offset);
      double percent = offset / trackLength * 100.0D;
      // At or past the end of the track with 10 decimals, the value is set to exactly maxValue.
      if(percent >= 100.0D && this.precision == 10) {
         value = this.maxValue;
      }

      // Rounds through the decimal string form, so 0.25 with precision 1 becomes 0.3.
      double rounded = (new BigDecimal("" + value)).setScale(this.precision, RoundingMode.HALF_UP).doubleValue();
      if(this.owner != null) {
         if(this.owner.compute().equals(this.lastValue)) {
            return;
         }

         this.owner.setValue(Double.valueOf(rounded));
      }

   }

   public void setMaxValue(double maxValue) {
      this.maxValue = maxValue;
   }

   public double getMaxValue() {
      return this.maxValue;
   }
}
