// Stand-in for the proxy (the host program, not served here): loads the plug-ins in plugins/, fires
// the proxy's start and shutdown events and runs console lines as commands. No players, no network.
package standin;

import com.google.inject.Guice;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class StandInProxy implements ProxyServer, CommandManager {
    public final CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();
    private final List<Object> plugins = new ArrayList<>();
    private final int port;

    public StandInProxy(int port) {
        this.port = port;
    }

    /** Run in the folder that holds plugins/; the port is the setting proxy.port. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Integer.getInteger("proxy.port", 25577));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            proxy.load(pluginClass(jar), Path.of("plugins"));
        }
        proxy.fire(new ProxyInitializeEvent());

        CommandSource console = source(true, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("shutdown"); ) {
            try {
                if (line.endsWith("\t")) {
                    System.out.println(String.join(" ", proxy.dispatcher.suggest(line.substring(0, line.length() - 1), console)));
                } else if (!line.isBlank()) {
                    proxy.dispatcher.execute(line, console);
                }
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
        proxy.fire(new ProxyShutdownEvent());
        System.exit(0);
    }

    /** A command source that has every permission or none, and hands on its messages as plain text. */
    public static CommandSource source(boolean allPermissions, Consumer<String> out) {
        return new CommandSource() {
            public boolean hasPermission(String permission) {
                return allPermissions;
            }

            public void sendMessage(Component message) {
                out.accept(PlainTextComponentSerializer.plainText().serialize(message));
            }
        };
    }

    private static Class<?> pluginClass(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInProxy.class.getClassLoader());
        try (JarFile file = new JarFile(jar)) {
            for (JarEntry entry : Collections.list(file.entries())) {
                String name = entry.getName();
                if (!name.endsWith(".class")) continue;
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(Plugin.class)) return type;
            }
        }
        throw new IllegalStateException("No @Plugin class in " + jar);
    }

    /** Creates the plug-in through Guice, with its data folder at pluginsFolder/<id>. */
    public Object load(Class<?> type, Path pluginsFolder) {
        Path dataDirectory = pluginsFolder.resolve(type.getAnnotation(Plugin.class).id());
        // Only ProxyServer and the data folder are bound here; Velocity's injector also supplies a
        // logger, its event and command managers and the plug-in's container.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(type);
        plugins.add(plugin);
        return plugin;
    }

    /** Calls each @Subscribe method whose parameter takes the event, and returns when all have. */
    public void fire(Object event) throws ReflectiveOperationException {
        // Handlers run one after another on the caller's thread; Velocity fires through its event
        // manager, which returns a future.
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(plugin, event);
                }
            }
        }
    }

    public InetSocketAddress getBoundAddress() {
        // Always the wildcard address with the given port; Velocity reports the bind address from
        // its configuration.
        return new InetSocketAddress(port);
    }

    public CommandManager getCommandManager() {
        return this;
    }

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            public CommandMeta.Builder plugin(Object plugin) {
                // The plug-in is ignored here; Velocity's builder records it as the command's
                // owner.
                return this;
            }

            public CommandMeta build() {
                return () -> List.of(alias);
            }
        };
    }

    public void register(CommandMeta meta, BrigadierCommand command) {
        meta.getAliases().forEach(alias -> dispatcher.register(alias, command.getNode()));
    }
}
