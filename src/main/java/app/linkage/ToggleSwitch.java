/*
 * A two-label switch that draws a translucent track and a shadowed knob. The knob's horizontal
 * offset comes from an Interpolator. Each label is given its own click listener. setChecked stores
 * the new state and reverses the slider only when it rests at an end; which end counts depends on
 * the state the switch was built with. In render, the two labels swap between their style colour
 * and clear depending on the state.
 */
package app.linkage;

import java.awt.Color;

public class ToggleSwitch extends Panel {

    private StyledLabel leftLabel, rightLabel;
    private boolean checked;
    private boolean initialChecked;
    private Interpolator slider;

    /**
     * Shared by every instance. The static block gives it a default only while it is still null.
     */
    private static String sharedLabel;

    static {
        if (sharedLabel() == null) {
            sharedLabel = "CuWOpb";
        }
    }

    public static String sharedLabel() {
        return sharedLabel;
    }

    public static void setSharedLabel(String newString) {
        sharedLabel = newString;
    }
    
    @Override
    public double getPreferredWidth() {
        return 100;
    }

    @Override
    public double getPreferredHeight() {
        return 12;
    }
    
    private void toggle() {
        setChecked(!isChecked());
    }
    
    @Override
    public void render() {
        
        Draw.drawRect(getPosX(),getPosY(),getHeight(),getWidth(),new Color(54,53,54,128));
        // The knob's shadow moves right by the slider's current value, so the knob slides as the
        // slider animates.
        Draw.drawRoundedShadow(getPosX() + slider.getValue(),getPosY() + 0.5,getHeight()/2 + 1,getWidth() - 1,Defaults.cornerRadius,true,1.0F,1.0F,8,new Color(0,0,0,70));
        
        boolean op = isChecked();
        double margin = 0.6;
        
        Painter tc = createSurface(margin);
        // Centres label text inside its 12-wide box; the left label's padding is reused for the
        // right label.
        double centeringPadding = (leftLabel.getWidth() - tc.getWidth(leftLabel.label()))/2;
        tc.drawColoredText(leftLabel.label(),getPosX() + getHeight()*0.25,leftLabel.getPosY() + centeringPadding,op ? Defaults.clear : leftLabel.getStyle().getColor());
        tc.drawColoredText(rightLabel.label(),getPosX() + getHeight()*0.75,rightLabel.getPosY() + centeringPadding, op ? rightLabel.getStyle().getColor() : Defaults.clear);
    }
    
     

    public Boolean isChecked() {
        return checked;
    }

    @Override
    public void setHeight(double h) {
        super.setHeight(h);
        // Labels follow half the height. A call made before the labels are assigned throws, and
        // the throw is ignored.
        try {
            leftLabel.setMaxHeight(h/2);
            rightLabel.setMaxHeight(h/2);
        }
        catch (Exception e) {
            //Not yet initialized
        }
    }

    public void setLabels(String leftLabel, String rightLabel) {
        this.leftLabel.changeText(leftLabel);
        this.rightLabel.changeText(rightLabel);
    }
    
    
    public void setChecked(Boolean checked) {
        // Setting the same value changes nothing, so the slider is left alone.
        boolean changed = this.checked != checked;
        this.checked = checked;
        
        if (changed) {
            // reverse the slider only when it rests at the matching end
            if (initialChecked) {
                // For a switch built checked, checking reverses only at max and unchecking only at
                // 0. A slider caught between the ends keeps moving.
                if (checked){
                    if (slider.getValue()
                            ==slider.getMax()){
                        slider.reverse();
                    }
                }
                else{
                    if (slider.getValue()
                            ==0){
                        slider.reverse();
                    }
                
                }
            }
            else {
                // For a switch built unchecked the end tests are swapped: checking reverses only
                // at 0, and unchecking only at max.
                if (checked){
                    if (slider.getValue()
                            ==0){
                        slider.reverse();
                    }
                }
                else{
                    if (slider.getValue()
                            ==slider.getMax()){
                        slider.reverse();
                    }
                }
            } 
        }
    }

    @Override
    public void refreshState() {
        
    }

    @Override
    public void onFocus() {
        
    }

    @Override
    public void tick() {
        
    }

    @Override
    public void onBlur() {
        
    }

    @Override
    public void onShow() {
        
    }

    @Override
    public void onHide() {
        
    }

    @Override
    public void dispatchEvent(UiEvent s) {
        
    }
    
    public ToggleSwitch(String leftLabel, String rightLabel, boolean checked) {
        super(100,12);
        // Labels are created empty and receive their text afterwards.
        this.leftLabel = new ToggleLabel(this, "",0.7, new Color(255,255,255,102), new Color(255,255,255));
        this.rightLabel = new ColorLabel(this, "",0.7, new Color(255,255,255,102), new Color(255,255,255));
        slider = new Interpolator(0.1,0,49);
        this.leftLabel.setText(leftLabel);
        this.rightLabel.setText(rightLabel);
        this.checked = checked;
        this.initialChecked = checked;
        this.setDrawEnabled(false);
        // An unchecked switch starts with the slider jumped to its end instead of animating there.
        if (!checked) {
            slider.jumpToEnd();
        }
        // Each label gets half the switch height and width 12.
        this.leftLabel.setMaxHeight(getHeight() / 2);
        this.leftLabel.setWidth(12);
        this.rightLabel.setMaxHeight(getHeight() / 2);
        this.rightLabel.setWidth(12);
        this.leftLabel.setOnClick(new LeftLabelListener(this));
        this.rightLabel.setOnClick(new RightLabelListener(this));
        
        addChildren(this.leftLabel,this.rightLabel);
        
    }
    
}
