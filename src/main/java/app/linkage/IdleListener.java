package app.linkage;

/**
 * Reacts only to button 0 by passing a primary click to the client and ignores other buttons.
 */
class IdleListener implements EventListener {
    final ThemeSwitcher owner;

    @Override
    public void onEvent(int x, int y, int button) {
        if (button == 0)
            Client.instance.onPrimaryClick();
    }

    IdleListener(ThemeSwitcher owner) {
        this.owner = owner;
    }
}
