// Stand-in host: loads plug-in jars or class folders, enables and disables them, and dispatches events.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class HostPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType) {}

    private final HostServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final List<PluginLoader> loaders = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** Lower-cased node to its plugin.yml default (true, false, op, not op). */
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    HostPluginManager(HostServer server) { this.server = server; }

    /** Each plug-in's own loader: parent first, then its jar or folder, then the other plug-ins' jars. */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(File path) throws MalformedURLException {
            super(new URL[] {path.toURI().toURL()}, HostServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : loaders) {
                    Class<?> found = other == this ? null : other.findOwn(name);
                    if (found != null) return found;
                }
                throw e;
            }
        }

        Class<?> findOwn(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                try {
                    return loaded != null ? loaded : super.findClass(name);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
    }

    /** Reads plugin.yml straight from the jar or folder, creates the main class and registers its commands and permissions. */
    void load(File path) {
        try {
            Map<?, ?> yml = asMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(readPluginYml(path)));
            Object name = yml.get("name");
            Object main = yml.get("main");
            if (name == null || main == null) throw new IOException("plugin.yml has no name or main");
            PluginDescriptionFile description = new PluginDescriptionFile(name.toString(), Objects.toString(yml.get("version"), ""), main.toString());
            PluginLoader loader = new PluginLoader(path);
            loaders.add(loader);
            File dataFolder = new File(server.getFolder(), "plugins" + File.separator + description.getName());
            JavaPlugin plugin = JavaPluginLoader.create(description, server, dataFolder, loader, server.newLogger(description.getName()));
            plugins.add(plugin);
            asMap(yml.get("commands")).forEach((label, spec) -> registerCommand(plugin, label.toString(), asMap(spec)));
            asMap(yml.get("permissions")).forEach((node, spec) -> {
                Object value = asMap(spec).get("default");
                permissionDefaults.put(node.toString().toLowerCase(Locale.ROOT), String.valueOf(value == null ? "op" : value).toLowerCase(Locale.ROOT));
            });
            plugin.onLoad();
        } catch (Exception | LinkageError e) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + path + "'", e);
        }
    }

    private static String readPluginYml(File path) throws IOException {
        URL url = path.isDirectory() ? new File(path, "plugin.yml").toURI().toURL() : new URL("jar:" + path.toURI() + "!/plugin.yml");
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<?, ?> asMap(Object value) { return value instanceof Map<?, ?> map ? map : Map.of(); }

    /** Under its name, its aliases and "plugin:name"; usage "<command>" stands for the label used. */
    private void registerCommand(JavaPlugin plugin, String label, Map<?, ?> spec) {
        PluginCommand command = new PluginCommand(label, plugin);
        if (spec.get("usage") != null) command.setUsage(spec.get("usage").toString());
        server.commandMap().register(plugin.getName(), command);
        Object aliases = spec.get("aliases");
        List<?> names = aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases);
        names.forEach(alias -> server.commandMap().getKnownCommands().putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command));
    }

    /**
     * Plug-ins are enabled in the order load was called. The depend, softdepend and loadbefore
     * entries of plugin.yml are never read, whereas Bukkit orders loading and enabling by them.
     */
    void enableAll() {
        for (JavaPlugin plugin : List.copyOf(plugins)) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.onEnable();
                enabled.add(plugin);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                disable(plugin);
            }
        }
    }

    /** Disables the enabled plug-ins in reverse order. */
    void disableAll() {
        for (int i = enabled.size() - 1; i >= 0; i--) disable(enabled.get(i));
        enabled.clear();
    }

    private void disable(JavaPlugin plugin) {
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** The declared default for this node (true, false or depending on op), or null if no plugin.yml declares it. */
    Boolean permissionDefault(String node, boolean op) {
        String value = permissionDefaults.get(node);
        if (value == null) return null;
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    Set<String> declaredPermissions() { return permissionDefaults.keySet(); }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Handlers are kept in method-name order, and the priority and ignoreCancelled values of
     * EventHandler are ignored, so every handler runs even for a cancelled event. Bukkit runs
     * handlers by EventPriority and skips cancelled events for handlers that set ignoreCancelled.
     * It also refuses to register for a plug-in that is not enabled, which this stub accepts.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, handlerListClass(method.getParameterTypes()[0])));
            }
        }
    }

    /**
     * As with the server's per-event handler lists: an event reaches the handlers of its nearest concrete org.bukkit event
     * class only, so a PlayerTeleportEvent does not reach PlayerMoveEvent handlers.
     */
    private static Class<?> handlerListClass(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            if (!Modifier.isAbstract(c.getModifiers()) && c.getName().startsWith("org.bukkit.event.")) return c;
        }
        return null;
    }

    @Override
    public void callEvent(Event event) {
        Class<?> eventType = handlerListClass(event.getClass());
        for (Handler handler : List.copyOf(handlers)) {
            if (eventType == null || handler.eventType() != eventType) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}
