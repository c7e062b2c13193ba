/*
 * Label with an empty paint that remembers the ToggleSwitch passed in as its owner.
 */
package app.linkage;

import java.awt.Color;

class ColorLabel extends BaseLabel{ 
	@Override public void paint() {}
	 ColorLabel(ToggleSwitch toggleSwitch, String s, double d, Color color, Color color1) { super(s,d,color,color1); this.owner = toggleSwitch; }
	
	 final ToggleSwitch owner;
}
