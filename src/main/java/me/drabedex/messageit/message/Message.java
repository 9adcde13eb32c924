/*
 * Sends one private message between two proxied players. sendMessage fires a cancellable
 * MessageEvent, normalizes whitespace, optionally shows an action-bar notice on newer clients,
 * then fills the configured "to" and "from" templates for the sender and the target. It adds
 * optional hover text naming the other player's server, delivers both copies, echoes a gray copy
 * to social spyers and finally logs the message.
 */
package me.drabedex.messageit.message;

import me.drabedex.messageit.MessageIt;
import me.drabedex.messageit.event.MessageEvent;
import me.drabedex.messageit.util.Chat;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Message {

    private MessageIt plugin;
    private ProxiedPlayer sender, target;
    private String message;

    public Message(MessageIt plugin, ProxiedPlayer sender, ProxiedPlayer target, String message) {
        this.plugin = plugin;
        this.sender = sender;
        this.target = target;
        this.message = message;
    }

    public ProxiedPlayer getSender() {
        return sender;
    }

    public ProxiedPlayer getTarget() {
        return target;
    }

    public String getMessage() {
        return message;
    }

    public void sendMessage() {
        // Fire message event
        MessageEvent e = new MessageEvent(getSender(), getTarget(), getMessage());
        plugin.getProxy().getPluginManager().callEvent(e);

        // Listeners see the raw message, before whitespace trimming, and can cancel delivery
        // entirely.
        if (e.isCancelled()) return;

        // Strip multiple spaces. :)
        message = getMessage().trim().replaceAll("\\s+"," ");
        // Runs of whitespace collapse to one space, so "  hi   there " becomes "hi there"; a
        // message that was only whitespace stops here, after the event already fired.
        if (getMessage().isEmpty()) return;

        // The action-bar notice goes only to clients reporting protocol version 47 or higher.
        if (getTarget().getPendingConnection().getVersion() >= 47) {
            if (plugin.getConfig().actionBarNotifyEnabled()) {
                TextComponent notification = new TextComponent(ChatColor.AQUA + "New message from " + getSender().getName());

                getTarget().sendMessage(ChatMessageType.ACTION_BAR, notification);
            }
        }

        TextComponent toSender, toTarget;

        // Without the permission, placeholders are replaced and colors translated before %message%
        // is inserted, so "&c" typed by the sender stays literal text.
        if (!getSender().hasPermission("messageit.colorize")) {
            String colorToSender = Chat.colorize(plugin.getConfig().toFormat().replace("%target%", getTarget().getName()).replace("%sender%", getSender().getName()));
            String colorToTarget = Chat.colorize(plugin.getConfig().fromFormat().replace("%sender%", getSender().getName()).replace("%target%", getTarget().getName()));
            
            String fullMessageToSender = colorToSender.replace("%message%", getMessage());
            String fullMessageToTarget = colorToTarget.replace("%message%", getMessage());
            
            toSender = new TextComponent(Chat.convertFromLegacy(fullMessageToSender));
            toTarget = new TextComponent(Chat.convertFromLegacy(fullMessageToTarget));
        } else {
        	// With the permission, the message is inserted before colorize runs, so "&cHi" in the
        	// message itself turns red.
        	toSender = new TextComponent(Chat.convertFromLegacy(Chat.colorize(plugin.getConfig().toFormat().replace("%target%", getTarget().getName()).replace("%message%", getMessage()).replace("%sender%", getSender().getName()))));
            toTarget = new TextComponent(Chat.convertFromLegacy(Chat.colorize(plugin.getConfig().fromFormat().replace("%sender%", getSender().getName()).replace("%message%", getMessage()).replace("%target%", getTarget().getName()))));
        }

        if (plugin.getConfig().showServerOnHover()) {
        	toSender.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(getTarget().getName() + " is on " + getTarget().getServer().getInfo().getName()).create()));
            toTarget.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(getSender().getName() + " is on " + getSender().getServer().getInfo().getName()).create()));
        }

        getSender().sendMessage(toSender);
        getTarget().sendMessage(toTarget);

        for (ProxiedPlayer player : plugin.getProxy().getPlayers()) {
            // Spyers are matched by UUID, so the sender or target also receives the spy copy if
            // they are in that set.
            if (plugin.getSocialSpyers().contains(player.getUniqueId())) {
                TextComponent spyMessage = new TextComponent(getSender() + " -> " + getTarget() + ": " + getMessage());
                spyMessage.setColor(ChatColor.GRAY);
                player.sendMessage(spyMessage);
            }
        }

        // Logging happens only after delivery, so cancelled or empty messages are never logged.
        plugin.logMessage(getMessage(), getSender(), getTarget());
    }
}
