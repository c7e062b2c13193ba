/*
 * Sets up a game entity with one layout constraint, an X position of 150 and a resize of 20.
 */
package app.linkage;

public class MenuScreen2 extends GameEntity {

    public MenuScreen2() {
        super(ModuleInfo.name(434), false);
        this.getChildContainer().add(new Constraints(0.0, 0.0, 5000, 1, new Margins(0, 0, 0, 0)));
        this.setX(150.0);
        this.resize(20.0);
    }
}
