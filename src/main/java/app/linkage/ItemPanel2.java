/*
 * Keeps nine selectable rows for a Level. The constructor builds the rows with one ItemRefresher
 * per index, and layoutRows places each row, binds it to a new session of the matching model item
 * and marks the selected one.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ItemPanel2 extends Widget4 {

	private Level menu;
	private List<SelectableBox> rows = new ArrayList<>();

	@Override
	public void onPress() {

	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onEvent(Linker2 event) {

	}

	@Override
	public double getRowHeight() {
		return 40;
	}

	@Override
	public void layoutRows() {
		double posy = getPosY() + 10;
		double posx = getPosX() + 5;
		for (int i = 0; i < rows.size(); i++) {
			SelectableBox row = rows.get(i);
			row.setPosX(posx);
			row.setPosY(posy);
			// Row i takes model item i, so the model needs at least nine items.
			row.setItem(menu.getModel().getItems().get(i).createSession());
			double height = row.getHeight();
			posx += height;
			try {
				// Only the row whose index equals the level's index is selected, so an index
				// outside 0 to 8 selects none.
				row.setSelected(menu.getIndex() == i);
			} catch (AppException runtimeException) {
				throw ItemPanel2.passException(runtimeException);
			}
		}

	}

	private static AppException passException(AppException runtimeException) {
		return runtimeException;
	}

	@Override
	public double getPanelWidth() {
		return 220;
	}

	@Override
	public void onHide() {
	}

	public ItemPanel2(Level menu) {
		this.menu = menu;
		for (int i = 0; i < 9; i++) {
			SelectableBox row = new SelectableBox(Defaults.item, Defaults.itemStyle, 0);
			row.setRefresher(new ItemRefresher(this, menu, i));
			rows.add(row);
			addChildren(row);
		}
	}

}
