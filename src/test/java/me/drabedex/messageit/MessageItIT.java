/*
 * Runs the built plug-in jar inside a separate StandInProxy JVM and checks what its players
 * receive. Each test calls run, which copies the jar named by the plugin.jar system property into
 * a temporary plugins folder, writes config.yml when one is given, pipes console lines to the
 * proxy's standard input and returns its standard output as lines. Assertions then compare those
 * lines, or files the plug-in left in its data folder, with expected text.
 */
package me.drabedex.messageit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Runs the built jar in the stand-in proxy (stubs/), in a JVM of its own, and reads what its players receive.
 */
public class MessageItIT {
    /**
     * Join lines read as name, server, protocol, then permissions; Alice is on protocol 47, so she
     * gets the action-bar notice.
     */
    private static final String ALICE = "join Alice lobby 47 messageit.command.message";
    /**
     * Bob is on protocol 46, one below the action-bar threshold, so he never gets a notice line,
     * which keeps the output indexes below predictable.
     */
    private static final String BOB = "join Bob survival 46 messageit.command.message";

    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so config and log files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts the proxy with the jar in plugins/, feeds it console lines and waits for it to stop.
     *
     * @param config config.yml to write first, or null to keep the one there
     * @param lines  console lines
     * @return what the proxy printed, a line each
     */
    private List<String> run(String config, String... lines) throws Exception {
        // mkdirs also creates plugins/, which the jar copy below needs as its target folder.
        File data = new File(this.folder.getRoot(), "plugins/MessageIt");
        data.mkdirs();
        // The jar goes beside the data folder, in plugins/, where detectPlugins looks;
        // REPLACE_EXISTING lets a test call run twice.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), data.toPath().resolveSibling("MessageIt.jar"), StandardCopyOption.REPLACE_EXISTING);
        // With null, the first run lets the plug-in write its defaults and a later run reuses
        // them.
        if (config != null) {
            Files.write(new File(data, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        File out = new File(this.folder.getRoot(), "out.txt");
        // Starts the same java binary with this JVM's class path, so the stub proxy and the API
        // classes resolve; the working directory makes ./plugins the temporary one.
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "standin.StandInProxy")
                .directory(this.folder.getRoot()).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing the writer ends standard input, so the proxy's read loop sees null and calls
        // stop without a "stop" line.
        try (Writer in = new OutputStreamWriter(proxy.getOutputStream(), StandardCharsets.UTF_8)) {
            // The trailing newline lets the last line be read as a full line.
            in.write(String.join("\n", lines) + "\n");
        }
        // Fails rather than hangs if the proxy is still running after a minute; the output is read
        // only after it has exited.
        assertTrue(proxy.waitFor(1, TimeUnit.MINUTES));
        return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Fresh data folder gets every default; changed values are honoured.
     */
    @Test
    public void enableWritesDefaultsAndHonoursChangedConfig() throws Exception {
        // No console lines: the plug-in only enables, writes its defaults and is disabled.
        run(null);
        Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.folder.getRoot(), "plugins/MessageIt/config.yml"));
        assertEquals(Arrays.asList(true, true, true, false, "&3[to: %target%] &b%message%", "&3[from: %sender%] &b%message%"),
                Arrays.asList(conf.get("options.tab-complete-enabled"), conf.get("options.action-bar-notify"), conf.get("options.show-server-on-hover"),
                        conf.get("options.essentials-compatibility"), conf.get("options.format.to"), conf.get("options.format.from")));

        // Switching off the notice and the hover means Bob, rejoined on protocol 47, gets neither
        // an action-bar line nor a hover suffix.
        String config = "options:\n  action-bar-notify: false\n  show-server-on-hover: false\n  format:\n    to: '&a>> %target%: %message%'\n    from: '&a%sender% >>: %message%'\n";
        assertEquals(Arrays.asList("Alice <- §f§a>> Bob: hi", "Bob <- §f§aAlice >>: hi"),
                run(config, ALICE, "join Bob survival 47 messageit.command.message", "Alice /msg Bob hi"));
    }

    /**
     * Message and alias deliver both lines, the action bar from protocol 47 on, and the hovers; only
     * spaces deliver nothing; the error paths answer the sender.
     */
    @Test
    public void messageCommandDeliversAndRefuses() throws Exception {
        // The list is the whole output, so the spaces-only message and the console command add no
        // line. "alice" finds the sender herself because lookups ignore case, and Carol, lacking
        // the permission, gets the proxy's no_permission translation.
        assertEquals(Arrays.asList(
                "Alice <- §f§3[to: Bob] §bhello there [hover: §fBob is on survival]",
                "Bob <- §f§3[from: Alice] §bhello there [hover: §fAlice is on lobby]",
                "Alice <- [action bar] §f§bNew message from Bob",
                "Bob <- §f§3[to: Alice] §bhi [hover: §fAlice is on lobby]",
                "Alice <- §f§3[from: Bob] §bhi [hover: §fBob is on survival]",
                "Alice <- §f/message <player> <msg>",
                "Alice <- §cdave is not online.",
                "Alice <- §cYou cannot message yourself.",
                "Carol <- §cYou do not have permission to run this command."),
                run(null, ALICE, BOB, "join Carol lobby 47", "Alice /msg Bob   ", "Alice /msg Bob  hello   there", "Bob /tell Alice hi", "Alice /msg Bob",
                        "Alice /msg dave hi", "Alice /msg alice hi", "Carol /msg Alice hi", "console msg Alice hi"));
    }

    /**
     * Typed colour codes become colours only with messageit.colorize.
     */
    @Test
    public void colourCodesNeedPermission() throws Exception {
        // Alice has messageit.colorize and Bob does not; each sends the same text "&chi".
        List<String> out = run(null, ALICE + " messageit.colorize", BOB, "Alice /msg Bob &chi", "Bob /msg Alice &chi");
        assertEquals("Bob <- §f§3[from: Alice] §chi [hover: §fAlice is on lobby]", out.get(1));
        // Index 4, not 3: Alice's action-bar line comes at index 2, before Bob's own line at 3.
        assertEquals("Alice <- §f§3[from: Bob] §b&chi [hover: §fBob is on survival]", out.get(4));
    }

    /**
     * Reply reaches the last partner from either side, and needs one.
     */
    @Test
    public void replyReachesLastPartner() throws Exception {
        // Indexes: 0 refusal, 1 and 2 the first exchange, 3 Alice's notice, 4 and 5 Bob's reply, 6
        // and 7 Alice's /reply.
        List<String> out = run(null, ALICE, BOB, "Alice /r hi", "Alice /msg Bob hi", "Bob /r back", "Alice /reply again");
        assertEquals("Alice <- §cThere is no one left to reply.", out.get(0));
        assertEquals("Alice <- §f§3[from: Bob] §bback [hover: §fBob is on survival]", out.get(5));
        assertEquals("Bob <- §f§3[from: Alice] §bagain [hover: §fAlice is on lobby]", out.get(7));
    }

    /**
     * Social spy copies others' messages while on.
     */
    @Test
    public void socialSpyTogglesCopies() throws Exception {
        List<String> out = run(null, ALICE, BOB, "join Carol lobby 47 messageit.command.socialspy",
                "Carol /socialspy", "Alice /msg Bob one", "Carol /socialspy", "Alice /msg Bob two");
        // Drops the senders' and receivers' lines so only the spy's view is compared.
        out.removeIf(line -> !line.startsWith("Carol"));
        // After the second toggle, message "two" yields no copy.
        assertEquals(Arrays.asList("Carol <- §bSocialspy enabled.", "Carol <- §7Alice -> Bob: one", "Carol <- §bSocialspy disabled."), out);
    }

    /**
     * Each delivered message is appended to messages.log, trimmed.
     */
    @Test
    public void deliveredMessagesAreLogged() throws Exception {
        // The second command is refused as self-messaging, so only one line may be logged.
        run(null, ALICE, BOB, "Alice /msg Bob  hello   there", "Alice /msg alice hi");
        List<String> log = Files.readAllLines(new File(this.folder.getRoot(), "plugins/MessageIt/messages.log").toPath());
        assertEquals(1, log.size());
        // Any bracketed prefix is accepted; the text shows runs of spaces collapsed. The line
        // itself is the failure message.
        assertTrue(log.get(0), log.get(0).matches("\\[.+\\] Alice -> Bob: hello there"));
    }

    /**
     * With essentials-compatibility the commands take a g, and msg is left to others.
     */
    @Test
    public void essentialsCompatibilityPrefixesCommands() throws Exception {
        // Indexes: 0 Carol's toggle, 1 to 3 Alice's message with Carol's copy, 4 to 7 Bob's reply
        // with notice and copy, then the unknown /msg and two tab lines.
        List<String> out = run("options:\n  essentials-compatibility: true\n", ALICE, BOB, "join Carol lobby 47 messageit.command.socialspy",
                "Carol /gsocialspy", "Alice /gmsg Bob hi", "Bob /greply yo", "Alice /msg Bob hi", "tab Alice /gmsg B", "tab Alice /msg B");
        assertEquals("Bob <- §f§3[from: Alice] §bhi [hover: §fAlice is on lobby]", out.get(2));
        assertEquals("Alice <- §f§3[from: Bob] §byo [hover: §fBob is on survival]", out.get(6));
        // Only the g-prefixed name counts for completion, so the /msg tab line has no suggestions.
        assertEquals(Arrays.asList("The proxy does not know /msg Bob hi", "Alice <- [tab] Bob", "Alice <- [tab] "), out.subList(8, 11));
    }

    /**
     * Tab completes online names for the message command's player argument only, and not when off.
     */
    @Test
    public void tabCompletesOnlineNames() throws Exception {
        // "a" matches Alice and Amy in join order; /reply is not the message command, and "Alice
        // h" has three words, so both print empty lists.
        assertEquals(Arrays.asList("Bob <- [tab] Alice, Amy", "Bob <- [tab] ", "Bob <- [tab] "),
                run(null, ALICE, BOB, "join Amy lobby 47", "tab Bob /message a", "tab Bob /reply A", "tab Bob /msg Alice h"));
        assertEquals(Arrays.asList("Bob <- [tab] "), run("options:\n  tab-complete-enabled: false\n", ALICE, BOB, "tab Bob /msg A"));
    }

    /**
     * Another plug-in that cancels MessageEvent stops delivery, spy copies and the log.
     */
    @Test
    public void cancelledEventStopsDelivery() throws Exception {
        // Created first so the blocker's source, class and jar sit where the proxy scans; run then
        // only adds MessageIt inside it.
        File plugins = this.folder.newFolder("plugins");
        Files.write(new File(plugins, "Blocker.java").toPath(), ("public class Blocker extends net.md_5.bungee.api.plugin.Plugin implements net.md_5.bungee.api.plugin.Listener {\n"
                + "    public void onEnable() { getProxy().getPluginManager().registerListener(this, this); }\n"
                + "    @net.md_5.bungee.event.EventHandler public void on(me.drabedex.messageit.event.MessageEvent e) { e.setCancelled(true); }\n}\n").getBytes(StandardCharsets.UTF_8));
        // A result of 0 means the compile succeeded; the class file is written beside the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("plugin.jar") + File.pathSeparator + System.getProperty("java.class.path"),
                new File(plugins, "Blocker.java").getPath()));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(plugins, "Blocker.jar").toPath()))) {
            jar.putNextEntry(new ZipEntry("bungee.yml"));
            // The depends entry makes the PluginManager load MessageIt before Blocker.
            jar.write("name: Blocker\nmain: Blocker\ndepends: [MessageIt]\n".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new ZipEntry("Blocker.class"));
            jar.write(Files.readAllBytes(new File(plugins, "Blocker.class").toPath()));
        }

        // Only the toggle line appears: neither player nor the spy sees the cancelled message.
        assertEquals(Arrays.asList("Carol <- §bSocialspy enabled."),
                run(null, ALICE, BOB, "join Carol lobby 47 messageit.command.socialspy", "Carol /socialspy", "Alice /msg Bob hi"));
        // Cancellation also stops the log from being created.
        assertFalse(new File(plugins, "MessageIt/messages.log").exists());
    }
}
