/*
 * Paintable action whose execute closes the window obtained from Client.instance.
 */
package app.linkage;

/**
 * Closes the shared window.
 */
class WindowClose implements Paintable {
    WindowClose(MenuPanel3 shared) {
        this.window = shared;
    }

    final MenuPanel3 window;

    @Override
    public void execute() {
        Client.instance.getWindow().close();
    }
}
