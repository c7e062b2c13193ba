/*
 * Holds a prompt's title and text and shows them in a PromptDialog: show builds the dialog, queues
 * a focus request for cmp, makes the dialog visible, then returns its confirmed flag.
 */
package app.linkage;

import java.awt.EventQueue;

import javax.swing.JComponent;

abstract class DialogPrompt implements Config2 {

	String text;
	String title;


	@Override
	public void setValue(String text) {
		this.text = text;
	}

	public boolean show(JComponent cmp, String text) {
		PromptDialog d = new PromptDialog(cmp, title, text);
		d.setTitle(title);
		d.setLocationRelativeTo(null);

		// Queued on the event queue rather than run now, so the focus request runs after the
		// current event work.
		EventQueue.invokeLater(new FocusRequestTask(this, cmp));

		d.setVisible(true);
		return d.confirmed;
	}

	@Override
	public String getKey() {
		return title;
	}

	@Override
	public String getLabel() {
		return text;
	}

	public DialogPrompt(String title, String text) {
		this.text = text;
		this.title = title;
	}

	@Override
	public String toString() {
		try {
			return text == null ? "" : text.toString();
		} catch (GameException ex) {
			throw passThrough(ex);
		}
	}

	private static GameException passThrough(GameException ex) {
		return ex;
	}
}
