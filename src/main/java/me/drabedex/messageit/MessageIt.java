/*
 * Bootstraps the proxy plugin and holds the state its commands share. On enable it loads the YAML
 * config first and only then registers the player listener and the three commands, because the
 * command names it picks depend on the essentials-compatibility option. The commands read and
 * write the reply map and the social spy list kept here. They use translate to join command
 * arguments into message text, and logMessage appends a line to messages.log off the calling
 * thread.
 */
package me.drabedex.messageit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.drabedex.messageit.commands.MessageCommand;
import me.drabedex.messageit.commands.ReplyCommand;
import me.drabedex.messageit.commands.SocialSpyCommand;
import me.drabedex.messageit.config.Config;
import me.drabedex.messageit.listener.PlayerListener;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public class MessageIt extends Plugin {
    /**
     * Maps each player's UUID to the UUID of the last player they exchanged a private message
     * with, and the commands write both directions after every send. A concurrent map lets it be
     * read and updated from different threads without extra locking.
     */
    private Map<UUID, UUID> reply = new ConcurrentHashMap<>();
    /**
     * UUIDs of players with social spy switched on, toggled by the socialspy command.
     * Copy-on-write lets readers iterate the list while another thread adds or removes an entry.
     */
    private List<UUID> socialSpyers = new CopyOnWriteArrayList<>();

    private Config config;

    /**
     * On enable
     */
    @Override
    public void onEnable() {
        // Create config instance and load config
        this.config = new Config(this);
        // Must run before registerCommands, which reads essentialsCompatibility from the loaded
        // values. Without the load, the field default of false would always pick the plain command
        // names.
        this.config.loadConfig();

        // Register listeners and commands
        registerListeners();
        registerCommands();
    }

    /**
     * On disable
     */
    @Override
    public void onDisable() {
        // Rewrites config.yml with its own current contents on shutdown. The cached option fields
        // are not written here.
        this.config.saveConfig();
    }

    /**
     * Register listeners
     */
    private void registerListeners() {
        getProxy().getPluginManager().registerListener(this, new PlayerListener(this));
    }

    /**
     * Register commands
     */
    private void registerCommands() {
        // Both branches register the same three commands. The flag only switches each one to its
        // g-prefixed name and aliases, for example gmessage and gmsg instead of message and msg.
        if (this.getConfig().essentialsCompatibility()) {
            getProxy().getPluginManager().registerCommand(this, new MessageCommand(this, true));
            getProxy().getPluginManager().registerCommand(this, new ReplyCommand(this, true));
            getProxy().getPluginManager().registerCommand(this, new SocialSpyCommand(this, true));
        } else {
            getProxy().getPluginManager().registerCommand(this, new MessageCommand(this, false));
            getProxy().getPluginManager().registerCommand(this, new ReplyCommand(this, false));
            getProxy().getPluginManager().registerCommand(this, new SocialSpyCommand(this, false));
        }
    }

    /**
     * Get config
     *
     * @return config instance
     */
    public Config getConfig() {
        return this.config;
    }

    /**
     * Get the reply map
     *
     * @return reply map
     */
    public Map<UUID, UUID> getReply() {
        return reply;
    }

    /**
     * Get socialspyers
     *
     * @return socialspyers
     */
    public List<UUID> getSocialSpyers() {
        return this.socialSpyers;
    }

    /**
     * Translate message arguments into a string
     *
     * @param args  arguments
     * @param reply is reply
     * @return translated string
     */
    public String translate(String[] args, boolean reply) {
        // Adds a space after each argument. For a reply every argument is text; otherwise args[0]
        // is the target name and is skipped. So ["Steve", "hi", "there"] gives "hi there ", and a
        // lone ["Steve"] gives an empty string.
        String text = "";

        if (reply) {
            for (int i = 0; i < args.length; i++) {
                text = text + args[i] + " ";
            }
            return text;
        }

        for (int i = 1; i < args.length; i++) {
            text = text + args[i] + " ";
        }
        return text;
    }

    /**
     * Log message in file
     *
     * @param message message
     * @param sender  sender
     * @param target  target
     */
    public void logMessage(final String message, final ProxiedPlayer sender, final ProxiedPlayer target) {
        // The file work runs on the proxy scheduler's async pool, so the caller returns without
        // waiting for disk I/O.
        getProxy().getScheduler().runAsync(this, new Runnable() {
            @Override
            public void run() {
                try {
                    File dataFolder = getDataFolder();

                    if (!dataFolder.exists()) {
                        dataFolder.mkdir();
                    }

                    File logFile = new File(getDataFolder(), "messages.log");

                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }

                    FileWriter fw = new FileWriter(logFile, true);
                    PrintWriter pw = new PrintWriter(fw);
                    // Each entry is one appended line, such as "[<date>] PlayerA -> PlayerB: hi
                    // there ".
                    pw.println("[" + new Date().toString() + "] " + sender.getName() + " -> " + target.getName() + ": " + message);
                    pw.flush();
                    pw.close();
                } catch (IOException e) {
                    // Write failures go only to standard output, not to the plugin logger.
                    System.out.println("Could not write message to messages.log");
                }
            }
        });
    }
}
