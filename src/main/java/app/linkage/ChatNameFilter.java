package app.linkage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the names of enabled players with their configured replacements,
 * in display names and in chat messages.
 */
public class ChatNameFilter extends Module2 {
    @Override
    public void onAction() {
        toggle();
    }

    public ChatNameFilter() {
        super(ModuleInfo.decodeText(518), 0, 0, Category.DEFAULT, null);
    }

    @Override
    public void onPlayerName(PlayerEvent event) {
        if (!Client.game.getPlayerList().state.isReady()) return;
        Item player = Client.game.getPlayerList().findByName(event.getUserName(), false);
        if (!Client.game.getPlayerList().state.isReady()) {
            event.setDisplayName(event.getDisplayName());
            return;
        }
        if (player == null || !player.isEnabled()) return;
        event.setDisplayName(player.getDisplayName());
    }

    /**
     * Replaces every enabled player's name in the message with its replacement.
     *
     * @param event Message sent in chat
     */
    @Override
    public void onMessage(MessageEvent event) {
        if (!Client.game.getPlayerList().state.isReady()) return;

        for (Item player : Client.game.getPlayerList().getAll()) {
            if(!player.isEnabled()) continue;
            String enemy = player.getName().toLowerCase();
            String alias = player.getReplacement();
            if (enemy.equals(alias)) continue;
            if (event.getMessage().getPlain().toLowerCase().contains(enemy)) {
                String content = event.getMessage().getContent();

                // literal, case-insensitive replacement of every occurrence
                content = content.replaceAll("(?i)" + Pattern.quote(enemy), Matcher.quoteReplacement(alias));

                event.setMessage(TextUtil.process(content));
            }
        }
    }

}
