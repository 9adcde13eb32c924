/*
 * Wraps BungeeCord's chat helpers: colorize turns '&' color codes into real codes, and
 * convertFromLegacy parses that text into components.
 */
package me.drabedex.messageit.util;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public class Chat {

    public static BaseComponent[] convertFromLegacy(String legacyText) {
        return TextComponent.fromLegacyText(legacyText);
    }

    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
