/*
 * Builds one settings row for a ConfigValue and attaches it to the owner box. It adds a 2-unit
 * spacer to the owner first and this panel last, so the spacer sits above the row. The row holds a
 * title with the value's text, then value, max and min lines filled by text updaters. Max and min
 * are added only for non-boolean values.
 */
package app.linkage;

import java.awt.Color;

public class SettingsPanel extends ShadowBox implements Activatable {

    /**
     * Intentionally empty: activation is ignored, and isActive always reports false.
     */
    @Override
    public void setActive(boolean active) {

    }


    public SettingsPanel(OutlinedBox owner, OptionsScreen modPlane, ConfigValue configValue) {
        super("", true);
        configValue.setParent(owner);
        setLayout(new Constraints(0.0, 0.0, 5000, 1, new Margins(0, 0, 0, 0)));
        // The width is copied once from the owner, so later changes to the owner's width do not
        // resize this row.
        final var ownerWidth = owner.getWidth();
        setWidth(ownerWidth);
        final var spacer = new TextElement("", IntConstants.LEFT, 1.0);
        spacer.setHeight(2.0);
        owner.addChild(spacer);
        final var action = new SettingsPanelAction(this, modPlane, configValue);
        setAction(action);
        final var padding = 5.0;
        final var titleText = new TextElement(configValue.getValue(), IntConstants.LEFT, 0.8);

        // Text width leaves a 5-unit padding: an owner width of 120 gives 115.
        final var titleTextWidth = getWidth() - padding - 0;

        titleText.setColor(Color.WHITE);
        titleText.setShadow(false);
        titleText.setHeight(8.0);
        titleText.setWidth(titleTextWidth);
        addChild(titleText);
        
        // Create and configure the value text element
        final var valueText = new TextElement("", IntConstants.LEFT, 0.8);
        valueText.setColor(Color.LIGHT_GRAY);
        valueText.setShadow(false);
        valueText.setHeight(6.0);
        valueText.setWidth(titleTextWidth);
        valueText.setTextUpdater(new DynamicLinker27(this, configValue, valueText));
        addChild(valueText);

        final var maxText = new TextElement("", IntConstants.LEFT, 0.8);
        maxText.setColor(Color.LIGHT_GRAY);
        maxText.setShadow(false);
        maxText.setHeight(6.0);
        maxText.setWidth(titleTextWidth);
        maxText.setTextUpdater(new ReflectiveDispatcher3(this, maxText, configValue));
        // The max line is always built and given its updater, but it is only shown for non-boolean
        // values.
        if (!configValue.isBoolean()) {
            addChild(maxText);
        }

        final var minText = new TextElement("", IntConstants.LEFT, 0.8);
        minText.setColor(Color.LIGHT_GRAY);
        minText.setShadow(false);
        minText.setHeight(6.0);
        minText.setWidth(titleTextWidth);
        minText.setTextUpdater(new IndyBootstrap(this, minText, configValue));
        if (!configValue.isBoolean()) {
            addChild(minText);
        }

        owner.addChild(this);
    }


    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void reset() {
    }

    
    @Override
    public void draw(boolean transform) {
        super.draw(transform);
        
    }

}
