/*
 * Toggles whether the calling player is in the plugin's social spy list. A player already listed
 * is removed and told it is disabled; any other player is added and told it is enabled.
 */
package me.drabedex.messageit.commands;

import me.drabedex.messageit.MessageIt;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class SocialSpyCommand extends Command {
    private MessageIt plugin;

    /**
     * Constructor
     * @param plugin plugin
     */
    public SocialSpyCommand(MessageIt plugin, boolean gmsg) {
        // Uses its own permission and registers no aliases. The gmsg flag only adds the g prefix
        // to the name.
        super(gmsg ? "gsocialspy" : "socialspy", "messageit.command.socialspy", new String[]{});
        this.plugin = plugin;
    }

    /**
     * socialspy command
     * @param cs command sender
     * @param args arguments
     */
    public void execute(CommandSender cs, String[] args) {
        // Only players can toggle this; calls from the console do nothing.
        if (!(cs instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer)cs;

        // This command adds a UUID only when it is absent, so it never puts duplicates in the
        // list.
        if (plugin.getSocialSpyers().contains(player.getUniqueId())) {
            TextComponent message = new TextComponent("Socialspy disabled.");
            message.setColor(ChatColor.AQUA);
            player.sendMessage(message);
            plugin.getSocialSpyers().remove(player.getUniqueId());
        } else {
            TextComponent message = new TextComponent("Socialspy enabled.");
            message.setColor(ChatColor.AQUA);
            player.sendMessage(message);
            plugin.getSocialSpyers().add(player.getUniqueId());
        }
    }
}
