/*
 * Abstract input handler and view that keeps four 20-entry flag arrays (pressed, released, armed,
 * latched) and a 20 by 100 grid. Each set or clear call flips a single entry, most input callbacks
 * do nothing, and subclasses supply the two handle methods.
 */
package app.linkage;

public abstract class KeyState implements InputHandler, ComponentView {
    protected boolean[] pressed;

    /**
     * Sized in its initializer rather than the constructor; slotCount is a compile-time constant,
     * so this is already 20.
     */
    protected boolean[] released = new boolean[slotCount];

    protected boolean[] armed;

    protected boolean[] latched;

    protected boolean[][] grid;

    /**
     * Every flag index must be 0–19, or the array access throws ArrayIndexOutOfBoundsException.
     */
    private static final int slotCount = 20;

    private String name;

    private static final int gridWidth = 100;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setGridCell(int x, int y) {
        // x must be 0–19 and y 0–99.
        this.grid[x][y] = true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void activate() {
    }

    @Override
    public void pointerDown(int x, int y, int pointer, int button) {
    }

    @Override
    public void setArmed(int kind) {
        this.armed[kind] = true;
    }

    @Override
    public void setLatched(int kind) {
        this.latched[kind] = true;
    }

    @Override
    public void clearLatched(int i) {
        this.latched[i] = false;
    }

    @Override
    public void setPressed(int slot) {
        this.pressed[slot] = true;
    }

    @Override
    public void onCommand(Command command) {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public abstract void handle(EventData data) throws EventException;

    @Override
    public void keyDown(int code, char ch) {
    }

    @Override
    public void pointerMoved(int x, int y, int pointer) {
    }

    @Override
    public void pointerDragged(int x, int y, int pointer) {
    }

    @Override
    public void tabSelected(int tab) {
    }

    @Override
    public void clearGridCell(int x, int y) {
        this.grid[x][y] = false;
    }

    @Override
    public void setReleased(int x) {
        this.released[x] = true;
    }

    @Override
    public void pointerClicked(int x, int y, int pointer, int button) {
    }

    @Override
    public void clearReleased(int x) {
        this.released[x] = false;
    }

    @Override
    public void clearPressed(int kind) {
        this.pressed[kind] = false;
    }

    @Override
    public void pointerUp(int x, int y, int pointer, int button) {
    }

    @Override
    public void clearArmed(int kind) {
        this.armed[kind] = false;
    }

    @Override
    public abstract void handle(EventData data, int mod) throws EventException;

    @Override
    public void keyUp(int value, char ch) {
    }

    public KeyState(String name) {
        this.armed = new boolean[slotCount];
        this.latched = new boolean[slotCount];
        this.pressed = new boolean[slotCount];
        // The first grid index runs over slots and the second over gridWidth columns.
        this.grid = new boolean[slotCount][gridWidth];
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
