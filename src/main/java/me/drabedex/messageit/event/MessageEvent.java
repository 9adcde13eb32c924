package me.drabedex.messageit.event;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Cancellable event for one private message. Sender, target and text are fixed at construction.
 * Only the cancelled flag can change.
 */
public class MessageEvent extends Event implements Cancellable {
    private final ProxiedPlayer sender;
    private final ProxiedPlayer target;
    private final String message;
    /**
     * Starts uncancelled. Any listener can set it either way, and the last write wins.
     */
    private boolean isCancelled = false;

    /**
     * Constructor
     *
     * @param sender  sender
     * @param target  target
     * @param message message
     */
    public MessageEvent(ProxiedPlayer sender, ProxiedPlayer target, String message) {
        this.sender = sender;
        this.target = target;
        this.message = message;
    }

    /**
     * Get sender
     *
     * @return sender
     */
    public ProxiedPlayer getSender() {
        return sender;
    }

    /**
     * Get target
     *
     * @return target
     */
    public ProxiedPlayer getTarget() {
        return target;
    }

    /**
     * Get message
     *
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Checks if event is canceled
     *
     * @return is canceled
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Sets canceled
     *
     * @param canceled is canceled
     */
    public void setCancelled(boolean canceled) {
        isCancelled = canceled;
    }
}
