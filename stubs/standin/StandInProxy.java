/*
 * A stand-in for the BungeeCord proxy, which no registry here serves; it is not the proxy. It loads
 * the plug-in jars in ./plugins with the API's own PluginManager, as the proxy does, and takes its
 * players from console lines (see handle). Every line a player receives is printed. What neither the
 * plug-in nor the PluginManager calls throws UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder = new File("plugins");
    private final PluginManager pluginManager = new PluginManager(this);
    private final ExecutorService async = Executors.newCachedThreadPool();
    /**
     * Online players by lower-case name, in the order they joined.
     */
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = fake(CommandSender.class, (method, args) -> {
        if (method.equals("sendMessage")) {
            print("CONSOLE", args);
            return null;
        }
        return only(method, "hasPermission", true);
    });

    /**
     * Starts the proxy with the plug-ins in ./plugins and reads console lines until "stop".
     *
     * @param args unused
     * @throws Exception if standard input cannot be read
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInProxy proxy = new StandInProxy();
        setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                proxy.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Cannot do \"" + line + "\": " + e);
            }
        }
        proxy.stop();
    }

    /**
     * Carries out one console line: "join name server protocol [permission ...]", "leave name",
     * "name /command line", "console command line" or "tab name partial line".
     *
     * @param line console line
     */
    private void handle(String line) {
        String[] words = line.split(" ", 3);

        if (words[0].equals("join")) {
            words = line.split(" ");
            ProxiedPlayer player = player(words[1], words[2], Integer.parseInt(words[3]), new HashSet<>(Arrays.asList(words).subList(4, words.length)));
            this.players.put(words[1].toLowerCase(Locale.ROOT), player);
        } else if (words[0].equals("leave")) {
            this.players.remove(words[1].toLowerCase(Locale.ROOT));
        } else if (words[0].equals("console")) {
            dispatch(this.console, line.substring("console ".length()));
        } else if (words[0].equals("tab")) {
            // Suggestions are sent to the player unless a listener cancels the event.
            ProxiedPlayer player = getPlayer(words[1]);
            TabCompleteEvent event = new TabCompleteEvent(player, player.getServer(), words[2], new ArrayList<>());
            if (!this.pluginManager.callEvent(event).isCancelled()) {
                System.out.println(player.getName() + " <- [tab] " + String.join(", ", event.getSuggestions()));
            }
        } else if (getPlayer(words[0]) == null || words.length < 2 || !words[1].startsWith("/")) {
            System.out.println("Cannot do \"" + line + "\"");
        } else {
            dispatch(getPlayer(words[0]), line.substring(words[0].length() + 2));
        }
    }

    /**
     * Runs a command as the sender, or says that the proxy does not know it.
     *
     * @param sender      sender
     * @param commandLine command line without the slash
     */
    private void dispatch(CommandSender sender, String commandLine) {
        if (!this.pluginManager.dispatchCommand(sender, commandLine)) {
            System.out.println("The proxy does not know /" + commandLine);
        }
    }

    /**
     * Makes a connected player.
     *
     * @param name        name
     * @param server      name of the server the player is on
     * @param protocol    protocol version of the player's client
     * @param permissions permissions
     * @return player
     */
    private static ProxiedPlayer player(String name, String server, int protocol, Set<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerInfo info = fake(ServerInfo.class, (method, args) -> only(method, "getName", server));
        Server connection = fake(Server.class, (method, args) -> only(method, "getInfo", info));
        PendingConnection pending = fake(PendingConnection.class, (method, args) -> only(method, "getVersion", protocol));

        return fake(ProxiedPlayer.class, (method, args) -> {
            switch (method) {
                case "sendMessage":
                    print(name, args);
                    return null;
                case "hasPermission":
                    return permissions.contains(args[0]);
                case "getUniqueId":
                    return uuid;
                case "getServer":
                    return connection;
                case "getPendingConnection":
                    return pending;
                case "toString":
                    return name;
                default:
                    return only(method, "getName", name);
            }
        });
    }

    /**
     * Prints a line a player or the console receives: the name, "[action bar]" where it came as
     * one, the text with § colour codes and the hover text.
     *
     * @param name receiver's name
     * @param args arguments of sendMessage, the message last
     */
    private static void print(String name, Object[] args) {
        Object message = args[args.length - 1];
        BaseComponent[] parts = message instanceof BaseComponent ? new BaseComponent[]{(BaseComponent) message}
                : message instanceof BaseComponent[] ? (BaseComponent[]) message : TextComponent.fromLegacyText((String) message);
        StringBuilder line = new StringBuilder(name + " <- ");

        if (args[0] == ChatMessageType.ACTION_BAR) {
            line.append("[action bar] ");
        }
        line.append(BaseComponent.toLegacyText(parts));
        for (BaseComponent part : parts) {
            if (part.getHoverEvent() != null) {
                Text hover = (Text) part.getHoverEvent().getContents().get(0);
                line.append(" [hover: ").append(BaseComponent.toLegacyText((BaseComponent[]) hover.getValue())).append("]");
            }
        }
        System.out.println(line);
    }

    /**
     * Makes an object of an API interface whose methods are answered by name.
     *
     * @param type    interface
     * @param answers answer for a method's name and arguments
     * @param <T>     interface
     * @return object
     */
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getName().equals("equals")) {
                return self == args[0];
            }
            return method.getName().equals("hashCode") ? System.identityHashCode(self) : answers.apply(method.getName(), args);
        }));
    }

    /**
     * Answers the one method a stand-in object supports.
     *
     * @param method    name of the method called
     * @param supported name of the supported method
     * @param answer    its answer
     * @return answer
     */
    private static Object only(String method, String supported, Object answer) {
        if (!method.equals(supported)) {
            throw new UnsupportedOperationException(method);
        }
        return answer;
    }

    /**
     * Disables the plug-ins and waits for the tasks they handed to runAsync.
     */
    @Override
    public void stop() {
        for (Plugin plugin : this.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        this.async.shutdown();
        try {
            this.async.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get translation; only the no-permission line is known.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        return (String) only(name, "no_permission", "§cYou do not have permission to run this command.");
    }

    /**
     * Get logger
     */
    @Override
    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Get players
     */
    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(this.players.values());
    }

    /**
     * Get player by name, ignoring case
     */
    @Override
    public ProxiedPlayer getPlayer(String name) {
        return this.players.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Get player by UUID
     */
    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return this.players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * Get plugin manager
     */
    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    /**
     * Get console
     */
    @Override
    public CommandSender getConsole() {
        return this.console;
    }

    /**
     * Get plugins folder
     */
    @Override
    public File getPluginsFolder() {
        return this.pluginsFolder;
    }

    /**
     * Get scheduler; only runAsync is supported, on a background thread.
     */
    @Override
    public TaskScheduler getScheduler() {
        return fake(TaskScheduler.class, (method, args) -> {
            only(method, "runAsync", null);
            this.async.execute((Runnable) args[1]);
            return null;
        });
    }

    /**
     * Get disabled commands: none
     */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    /**
     * Get config; commands are not logged
     */
    @Override
    public ProxyConfig getConfig() {
        return fake(ProxyConfig.class, (method, args) -> only(method, "isLogCommands", false));
    }

    // Not used by the plug-in or the PluginManager.

    /** Unsupported */
    public String getName() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
