/*
 * After TextInput handles each typed character, refilters the owning MenuScreen by the search box
 * text and returns the original result.
 */
package app.linkage;

class ParserFilter
        extends TextInput {
    final MenuScreen owner;

    ParserFilter(MenuScreen menuScreen) {
        this.owner = menuScreen;
    }

    @Override
    public boolean onChar(char c, int n) {
        boolean handled = super.onChar(c, n);
        MenuScreen.filterBy(this.owner, MenuScreen.getSearchBox(this.owner).getInput().getText());
        return handled;
    }
}
