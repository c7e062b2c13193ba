/*
 * Lays out the visible HUD module frames in rows whenever arrange runs with phase 0. Frames come
 * from the preferences copy, are sorted by DescendingScoreComparator, and are placed left to right
 * with a 2-pixel gap. A frame wraps to a new row when it would pass the game window's width.
 * Locked and hidden frames keep their position.
 */
package app.linkage;

import java.util.List;

class ComponentLayout implements EventListener {
    final Preferences container;
    final HudPanel components;

    @Override
    public void arrange(int screenW, int screenH, int phase) {
        // Only phase 0 does layout; every other phase returns without moving anything.
        if (phase != 0) {
            return;
        }
        // Sorting a copy keeps the preferences' own module order unchanged.
        List<ModuleFrame> moduleFrames = this.container.copyModules();
        moduleFrames.sort(new DescendingScoreComparator(this));
        // Place frames left to right, starting a new row when the available width is exceeded
        double currentX = 2.0;
        double currentY = 24.0;
        double maxHeight = 0.0;
        for (ModuleFrame moduleFrame : moduleFrames) {
            if (moduleFrame.isLocked()) {
                continue;
            }
            // isVisible can throw GameException, which is rethrown unchanged and ends the layout
            // pass midway.
            try {
                if (!moduleFrame.isVisible()) {
                    continue;
                }
            } catch (GameException ex) {
                throw wrapError(ex);
            }
            // The wrap bound is Game.getInstance().getWidth(), not the screenW argument.
            if (currentX + moduleFrame.getWidth() > Game.getInstance().getWidth()) {
                currentX = 2.0;
                currentY += maxHeight + 2.0;
                maxHeight = 0.0;
            }
            if (moduleFrame.getHeight() > maxHeight) {
                maxHeight = moduleFrame.getHeight();
            }
            moduleFrame.setX(currentX);
            moduleFrame.setY(currentY);
            currentX += moduleFrame.getWidth() + 2.0;
        }
    }

    /**
     * Returns its argument as it is, so throw wrapError(ex) rethrows the original exception.
     */
    private static GameException wrapError(GameException exceptionX) {
        return exceptionX;
    }

    ComponentLayout(HudPanel component, Preferences preferences) {
        this.components = component;
        this.container = preferences;
    }
}
