/*
 * Implements the reply command. It looks up the sender's last conversation partner in the plugin's
 * reply map, resolves that UUID to a player, and sends all the arguments as the message text. It
 * then refreshes the map entries for both players.
 */
package me.drabedex.messageit.commands;

import me.drabedex.messageit.MessageIt;
import me.drabedex.messageit.message.Message;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReplyCommand extends Command {
    private MessageIt plugin;

    /**
     * Constructor
     * @param plugin plugin
     */
    public ReplyCommand(MessageIt plugin, boolean gmsg) {
        // Registers as reply with alias r, or as greply with alias gr when gmsg is set. It uses
        // the same permission as the message command.
        super(gmsg ? "greply" : "reply", "messageit.command.message", gmsg ? new String[]{"gr"} : new String[]{"r"});
        this.plugin = plugin;
    }

    /**
     * Reply command
     * @param cs command sender
     * @param args arguments
     */
    public void execute(CommandSender cs, String[] args) {
        if (!(cs instanceof ProxiedPlayer)) {
            return;
        }

        // There is no target argument here, so one word of text is enough.
        if (args.length < 1) {
            TextComponent message = new TextComponent("/" + getName() + " <msg>");
            message.setColor(ChatColor.WHITE);
            cs.sendMessage(message);
            return;
        }

        ProxiedPlayer sender = (ProxiedPlayer)cs;

        if (plugin.getReply().get(sender.getUniqueId()) == null) {
            TextComponent message = new TextComponent("There is no one left to reply.");
            message.setColor(ChatColor.RED);
            sender.sendMessage(message);
            return;
        }

        // The partner is found by the UUID stored in the map, and that player may no longer be
        // online.
        ProxiedPlayer target = plugin.getProxy().getPlayer(plugin.getReply().get(sender.getUniqueId()));

        // Because reply is true, every argument is text: "/r hi there" gives "hi there ".
        Message m = new Message(plugin, sender, target, plugin.translate(args, true));

        if (m.getMessage() == null || m.getTarget() == null || m.getSender() == null) {
            return;
        }

        m.sendMessage();

        // Re-linking both players after each reply keeps the conversation pair pointing at each
        // other.
        plugin.getReply().put(sender.getUniqueId(), target.getUniqueId());
        plugin.getReply().put(target.getUniqueId(), sender.getUniqueId());
    }
}
