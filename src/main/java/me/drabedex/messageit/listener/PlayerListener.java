package me.drabedex.messageit.listener;

import java.util.Map;

import me.drabedex.messageit.MessageIt;
import me.drabedex.messageit.commands.MessageCommand;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Completes the player argument of the message command with the names of online players.
 */
public class PlayerListener implements Listener {
    private MessageIt plugin;

    /**
     * Constructor
     * @param plugin plugin
     */
    public PlayerListener(MessageIt plugin) {
        this.plugin = plugin;
    }

    /**
     * Tab complete
     * @param e tab complete event
     */
    @EventHandler
    public void onTabComplete(TabCompleteEvent e) {
        // Only "/<message command or alias> <partial name>" is completed, and only when enabled.
        String[] words = e.getCursor().split(" ", -1);

        if (!this.plugin.getConfig().tabCompleteEnabled() || words.length != 2 || !words[0].startsWith("/")) {
            return;
        }

        // The names as the plug-in registered them, so the g-prefixed forms count when compatibility is on.
        for (Map.Entry<String, Command> command : this.plugin.getProxy().getPluginManager().getCommands()) {
            if (command.getValue() instanceof MessageCommand && command.getKey().equalsIgnoreCase(words[0].substring(1))) {
                for (ProxiedPlayer player : this.plugin.getProxy().getPlayers()) {
                    if (player.getName().toLowerCase().startsWith(words[1].toLowerCase())) {
                        e.getSuggestions().add(player.getName());
                    }
                }
                return;
            }
        }
    }
}
