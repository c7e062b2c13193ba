/*
 * Fills a panel by comparing two values read from the tracker's lower panel: the default color
 * when they are equal, translucent green when the first is larger, and translucent red when it is
 * smaller.
 */
package app.linkage;

import java.awt.Color;

class StatusPainter implements Handler {
	final TargetTracker owner;
	final OutlinedBox panel;

	StatusPainter(TargetTracker owner, OutlinedBox panel) {
		this.owner = owner;
		this.panel = panel;
	}

	@Override
	public void paintStatus(Widget component) {
		try {
			if (TargetTracker.getLowerPanel(owner).isGlobalFlagOff() == TargetTracker.getLowerPanel(owner).isGlobalFlag()) {
				panel.fill(Widget.DEFAULT_COLOR);
			} else if (TargetTracker.getLowerPanel(owner).isGlobalFlagOff() > TargetTracker.getLowerPanel(owner).isGlobalFlag()) {
				panel.fill(new Color(0, 100, 0, 125));
			} else {
				panel.fill(new Color(100, 0, 0, 125));
			}
		} catch (GameException e) {
			throw unwrap(e);
		}
	}

	private static GameException unwrap(GameException e) {return e;}

}
