/*
 * Keeps the plugin's options in a YAML file in its data folder and caches them in fields.
 * loadConfig creates the file if needed and hands off to reloadConfig. reloadConfig copies each
 * key that is present into its field, writes the default for each key that is absent, and saves
 * the file back. The getters return the cached fields, so edits to the file take effect only after
 * another reloadConfig, while getRunningConfig reads the file again on every call.
 */
package me.drabedex.messageit.config;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import me.drabedex.messageit.MessageIt;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config {
    private MessageIt plugin;
    private File config;
    private ConfigurationProvider yaml;

    /**
     * These defaults apply until reloadConfig finds the matching key, and they equal the values it
     * writes for absent keys.
     */
    private boolean tabComplete = true;
    private boolean actionBarNotify = true;
    private boolean showServerOnHover = true;
    private boolean essentialsCompatibility = false;

    /**
     * Message templates whose & colour codes and %target%, %sender% and %message% placeholders are
     * stored here as raw text.
     */
    private String toFormat = "&3[to: %target%] &b%message%";
    private String fromFormat = "&3[from: %sender%] &b%message%";

    /**
     * Constructor
     *
     * @param plugin plugin
     */
    public Config(MessageIt plugin) {
        this.plugin = plugin;
        this.config = new File(plugin.getDataFolder(), "config.yml");
        // Creates the data folder first so that createNewFile in loadConfig has a directory to
        // write into.
        this.config.getParentFile().mkdirs();
        this.yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
    }

    /**
     * Load config
     */
    public void loadConfig() {
        try {
            // createNewFile does nothing if the file already exists. On a first run it leaves an
            // empty file, which reloadConfig then fills with defaults.
            this.config.createNewFile();
            reloadConfig();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot load configuration file.", e);
        }
    }

    /**
     * Save config
     */
    public void saveConfig() {
        try {
            // Loads the file and saves it straight back, so the result is the file's own contents
            // written out again. The cached field values are not written back.
            Configuration conf = yaml.load(this.config);

            yaml.save(conf, this.config);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot save configuration file.", e);
        }
    }

    /**
     * Reload config
     */
    public void reloadConfig() {
        try {
            Configuration conf = yaml.load(this.config);

            // Each option follows the same rule: a missing key gets its default written and the
            // field keeps its current value, while a present key overwrites the field. For
            // example, an empty file leaves tabComplete true and gains
            // options.tab-complete-enabled: true.
            if (conf.get("options.tab-complete-enabled") == null) {
                conf.set("options.tab-complete-enabled", true);
            } else {
                tabComplete = conf.getBoolean("options.tab-complete-enabled");
            }

            if (conf.get("options.action-bar-notify") == null) {
                conf.set("options.action-bar-notify", true);
            } else {
                actionBarNotify = conf.getBoolean("options.action-bar-notify");
            }

            if (conf.get("options.show-server-on-hover") == null) {
                conf.set("options.show-server-on-hover", true);
            } else {
                showServerOnHover = conf.getBoolean("options.show-server-on-hover");
            }

            if (conf.get("options.essentials-compatibility") == null) {
                conf.set("options.essentials-compatibility", false);
            } else {
                essentialsCompatibility = conf.getBoolean("options.essentials-compatibility");
            }

            if (conf.get("options.format.to") == null) {
                conf.set("options.format.to", "&3[to: %target%] &b%message%");
            } else {
                toFormat = conf.getString("options.format.to");
            }

            if (conf.get("options.format.from") == null) {
                conf.set("options.format.from", "&3[from: %sender%] &b%message%");
            } else {
                fromFormat = conf.getString("options.format.from");
            }

            // The file is written back on every reload so that any keys added above appear in it.
            // If load or save throws, fields already assigned keep their new values.
            yaml.save(conf, this.config);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot load configuration file.", e);
        }
    }

    /**
     * Get running config
     *
     * @return Config
     */
    public Configuration getRunningConfig() {
        // Reads the file on every call instead of using the cached fields, and returns null when
        // the file cannot be read.
        try {
            return yaml.load(this.config);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot load configuration file.", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get tab complete
     *
     * @return tab complete
     */
    public boolean tabCompleteEnabled() {
        return tabComplete;
    }

    /**
     * Get action bar notify
     *
     * @return action bar notify
     */
    public boolean actionBarNotifyEnabled() {
        return actionBarNotify;
    }

    /**
     * Get show server on hover
     *
     * @return show server on hover
     */
    public boolean showServerOnHover() {
        return showServerOnHover;
    }

    /**
     * Get essentials compatibility
     *
     * @return essentials compatibility
     */
    public boolean essentialsCompatibility() {
        return essentialsCompatibility;
    }

    /**
     * To format
     *
     * @return to format
     */
    public String toFormat() {
        return toFormat;
    }

    /**
     * From format
     *
     * @return from format
     */
    public String fromFormat() {
        return fromFormat;
    }
}
