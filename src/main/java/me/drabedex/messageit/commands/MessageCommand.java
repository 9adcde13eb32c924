/*
 * Implements the private message command. It checks that a player sent it with a target and some
 * text, resolves the target by name, and builds and sends a Message from the remaining arguments.
 * It then links both players in the plugin's reply map so either one can answer with the reply
 * command.
 */
package me.drabedex.messageit.commands;

import me.drabedex.messageit.MessageIt;
import me.drabedex.messageit.message.Message;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class MessageCommand extends Command {
    MessageIt plugin;

    /**
     * Constructor
     * @param plugin plugin
     */
    public MessageCommand(MessageIt plugin, boolean gmsg) {
        // With gmsg the command becomes gmessage, and its aliases are w, whisper, msg, tell, t and
        // m with a g prefix. The permission is the same either way.
        super(gmsg ? "gmessage" : "message", "messageit.command.message", gmsg ? new String[]{"gw", "gwhisper", "gmsg", "gtell", "gt", "gm"} : new String[]{"w", "whisper", "msg", "tell", "t", "m"});
        this.plugin = plugin;
    }

    /**
     * Message command
     * @param cs command sender
     * @param args arguments
     */
    public void execute(CommandSender cs, String[] args) {
        // Console and other non-player senders are ignored without feedback.
        if (!(cs instanceof ProxiedPlayer)) {
            return;
        }

        // A target plus at least one word of text is required, so "/msg Steve" alone only shows
        // the usage line.
        if (args.length < 2) {
            TextComponent message= new TextComponent("/" + getName() + " <player> <msg>");
            message.setColor(ChatColor.WHITE);
            cs.sendMessage(message);
            return;
        }

        ProxiedPlayer sender = (ProxiedPlayer)cs;
        ProxiedPlayer target = plugin.getProxy().getPlayer(args[0]);

        if (target == null) {
            TextComponent message = new TextComponent(args[0] + " is not online.");
            message.setColor(ChatColor.RED);
            sender.sendMessage(message);
            return;
        }

        if (target == sender) {
            TextComponent message = new TextComponent("You cannot message yourself.");
            message.setColor(ChatColor.RED);
            sender.sendMessage(message);
            return;
        }

        // The text starts at args[1], so "/msg Steve hi" gives "hi ".
        Message m = new Message(plugin, sender, target, plugin.translate(args, false));

        if (m.getMessage() == null || m.getTarget() == null || m.getSender() == null) {
            return;
        }

        m.sendMessage();

        // The pair is recorded in both directions only after a send, so the target's next reply
        // goes back to this sender.
        plugin.getReply().put(sender.getUniqueId(), target.getUniqueId());
        plugin.getReply().put(target.getUniqueId(), sender.getUniqueId());
    }
}
