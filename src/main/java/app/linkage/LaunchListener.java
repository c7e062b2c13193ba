/*
 * On any event, resets the client's screen, marks the owner's list panel busy, and then starts a
 * Task carrying the selected entry's title.
 */
package app.linkage;

class LaunchListener implements EventListener {
    final GameScreen2 owner;

    @Override
    public void onEvent(int x, int y, int button) {
        Client.instance.getScreen().reset();
        owner.listPanel.setBusy(true);

        String title = owner.listPanel.getSelected().getTitle();
        Task thread = new Task(this, title);
        thread.start();
    }

    LaunchListener(GameScreen2 owner) {
        this.owner = owner;
    }
}
