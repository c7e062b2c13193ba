/*
 * Wraps one FriendEntry given at construction, which cannot be replaced afterwards.
 */
package app.linkage;

public class ConfigHolder {
    private final FriendEntry config;

    public FriendEntry getConfig() {
        return config;
    }

    public ConfigHolder(FriendEntry config) {
        this.config = config;
    }
}
