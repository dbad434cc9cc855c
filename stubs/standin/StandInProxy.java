/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It is no proxy: it only hosts plugin
 * jars as the proxy does, through the API's own PluginManager, and lets a person type what players
 * and the console do (see README). Members that plugins and the PluginManager call do real work;
 * the rest throw.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy extends ProxyServer {
    static {
        System.getProperties().putIfAbsent("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
    }

    private final Logger logger = Logger.getLogger("Proxy");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = stub(CommandSender.class, new Sender("CONSOLE", null, null, null));
    private final PluginManager pluginManager;

    /**
     * Loads and enables every plugin jar in the folder, as the proxy does at start.
     */
    public StandInProxy(File pluginFolder) {
        setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Starts with the plugins in the folder given (target by default), carries out the lines typed
     * on standard input, and stops at "end" or at the end of input.
     */
    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "target"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            try {
                proxy.type(line);
            } catch (RuntimeException e) {
                System.out.println("Could not do \"" + line + "\": " + e);
            }
        }
        proxy.stop();
    }

    /**
     * Carries out one line: join, leave, wait, a player's command or a console command.
     */
    public void type(String line) {
        String[] words = line.trim().split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" ");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                List<String> nodes = args.length > 3 ? List.of(args[3].split(",")) : List.of();
                players.put(args[0].toLowerCase(Locale.ROOT), stub(ProxiedPlayer.class, new Sender(args[0], args[1], Locale.forLanguageTag(args[2]), nodes)));
                System.out.println("* " + args[0] + " joins " + args[1]);
            }
            case "leave" -> {
                ((Sender) Proxy.getInvocationHandler(players.remove(rest.toLowerCase(Locale.ROOT)))).connected = false;
                System.out.println("* " + rest + " leaves");
            }
            case "wait" -> scheduler.advance(TimeUnit.SECONDS.toMillis(Long.parseLong(rest)));
            default -> {
                boolean atConsole = words[0].startsWith("/");
                CommandSender sender = atConsole ? console : getPlayer(words[0]);
                String command = atConsole ? line.trim() : rest;
                if (sender == null || !command.startsWith("/")) {
                    throw new IllegalArgumentException("not a player online, nor a command");
                }
                if (!pluginManager.dispatchCommand(sender, command.substring(1))) {
                    sender.sendMessage("Unknown command.");
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * A stub whose methods give the answers mapped to their names, and throw for any other name.
     */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return stub(type, (self, method, args) -> {
            if (!answers.containsKey(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            return answers.get(method.getName());
        });
    }

    private static String text(BaseComponent component) {
        String extra = component.getExtra() == null ? "" : component.getExtra().stream().map(StandInProxy::text).collect(Collectors.joining());
        String click = component.getClickEvent() == null ? "" : " <" + component.getClickEvent().getValue() + ">";
        return (component instanceof TextComponent textComponent ? textComponent.getText() : "") + extra + click;
    }

    /**
     * A player, or the console when nodes is null: it prints what it is sent as "[name] text".
     */
    private final class Sender implements InvocationHandler {
        private final String name;
        private final UUID uuid = UUID.randomUUID();
        private final Locale locale;
        private final List<String> nodes;
        private String server;
        private boolean connected = true;

        private Sender(String name, String server, Locale locale, List<String> nodes) {
            this.name = name;
            this.server = server;
            this.locale = locale;
            this.nodes = nodes;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName", "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getLocale":
                    return locale;
                case "isConnected":
                    return connected;
                case "hasPermission":
                    return nodes == null || nodes.contains(args[0]);
                case "getServer":
                    return stub(Server.class, Map.of("getInfo", getServerInfo(server)));
                // The player's server changes at once and no connection is made; in BungeeCord,
                // connect starts a connection to that server and the player moves only once it
                // succeeds.
                case "connect":
                    server = ((ServerInfo) args[0]).getName();
                    System.out.println("* " + name + " connects to " + server);
                    return null;
                case "sendMessage", "sendMessages":
                    for (Object arg : args) {
                        if (arg instanceof String[] lines) {
                            Arrays.stream(lines).forEach(this::print);
                        } else if (arg instanceof BaseComponent[] parts) {
                            print(Arrays.stream(parts).map(StandInProxy::text).collect(Collectors.joining()));
                        } else if (arg instanceof BaseComponent component) {
                            print(text(component));
                        } else if (arg instanceof String string) {
                            print(string);
                        }
                    }
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }

        private void print(String text) {
            System.out.println("[" + name + "] " + ChatColor.stripColor(text));
        }
    }

    /**
     * Runs what plugins schedule on the stand-in's own clock, which moves only by advance.
     */
    private static final class Scheduler implements TaskScheduler {
        private final List<Task> tasks = new ArrayList<>();
        private long now;

        void advance(long millis) {
            long end = now + millis;
            for (Task next; (next = tasks.stream().filter(task -> task.due <= end).min(Comparator.comparingLong(task -> task.due)).orElse(null)) != null; ) {
                now = next.due;
                if (next.period > 0) {
                    next.due += next.period;
                } else {
                    tasks.remove(next);
                }
                next.task.run();
            }
            now = end;
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task scheduled = new Task(owner, task, now + unit.toMillis(delay), unit.toMillis(period));
            tasks.add(scheduled);
            return scheduled;
        }

        @Override
        public int cancel(Plugin owner) {
            int before = tasks.size();
            tasks.removeIf(task -> task.owner == owner);
            return before - tasks.size();
        }

        @Override
        public void cancel(int id) { throw new UnsupportedOperationException(); }

        @Override
        public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) { throw new UnsupportedOperationException(); }

        @Override
        public Unsafe unsafe() { throw new UnsupportedOperationException(); }

        private final class Task implements ScheduledTask {
            private final Plugin owner;
            private final Runnable task;
            private final long period;
            private long due;

            private Task(Plugin owner, Runnable task, long due, long period) {
                this.owner = owner;
                this.task = task;
                this.due = due;
                this.period = period;
            }

            @Override
            public Plugin getOwner() { return owner; }

            @Override
            public Runnable getTask() { return task; }

            @Override
            public int getId() { throw new UnsupportedOperationException(); }

            @Override
            public void cancel() { throw new UnsupportedOperationException(); }
        }
    }

    /**
     * Disables every plugin and drops its tasks, as the proxy does at shutdown.
     */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
        }
    }

    /**
     * The reason is ignored here, whereas BungeeCord disconnects each player with it.
     */
    @Override
    public void stop(String reason) { stop(); }

    @Override
    public String getName() { throw new UnsupportedOperationException(); }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }

    @Override
    public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }

    @Override
    public ServerInfo getServerInfo(String name) {
        // Any name yields a server, made on first use and kept, unlike BungeeCord, which gives
        // null for a name that is not configured.
        return servers.computeIfAbsent(name, key -> stub(ServerInfo.class, Map.of("getName", key, "toString", key)));
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public CommandSender getConsole() { return console; }

    @Override
    public TaskScheduler getScheduler() { return scheduler; }

    @Override
    public Collection<String> getDisabledCommands() { return List.of(); }

    /**
     * A fresh stub with command logging fixed off on every call, where BungeeCord answers from its
     * loaded configuration.
     */
    @Override
    public ProxyConfig getConfig() { return stub(ProxyConfig.class, Map.of("isLogCommands", false)); }

    @Override
    public String getVersion() { throw new UnsupportedOperationException(); }

    @Override
    public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }

    @Override
    public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }

    @Override
    public void registerChannel(String channel) { throw new UnsupportedOperationException(); }

    @Override
    public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }

    @Override
    public Collection<String> getChannels() { throw new UnsupportedOperationException(); }

    @Override
    public String getGameVersion() { throw new UnsupportedOperationException(); }

    @Override
    public int getProtocolVersion() { throw new UnsupportedOperationException(); }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }

    @Override
    public File getPluginsFolder() { throw new UnsupportedOperationException(); }

    @Override
    public int getOnlineCount() { throw new UnsupportedOperationException(); }

    @Override
    public void broadcast(String message) { throw new UnsupportedOperationException(); }

    @Override
    public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }

    @Override
    public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }

    @Override
    public Title createTitle() { throw new UnsupportedOperationException(); }

    @Override
    public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
