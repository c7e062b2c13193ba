/*
 * Shows a check box for one setting and stores the choice as text, which getValue turns back into
 * a Boolean.
 */
package app.linkage;

import javax.swing.JCheckBox;

final class CheckBoxSetting extends DialogPrompt {
    final String label;
    final boolean checked;

    CheckBoxSetting(String section, String key, boolean checked, String label) {
        this.checked = checked;
        this.label = label;
        super(section, key);
    }

    @Override
    public Object getValue() {
        // Boolean.valueOf yields true only for the text "true" in any letter case, so null or any
        // other stored text reads as false.
        return Boolean.valueOf(this.value);
    }

    @Override
    public void reset() {
        JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(this.checked);

        // The new selection is stored only when show returns true; otherwise the earlier stored
        // value stays as it was.
        if (this.show(checkBox, this.label)) {
            this.value = String.valueOf(checkBox.isSelected());
        }
    }
}
