package com.ixrevik.multiroute.jobs;

import static org.junit.jupiter.api.Assertions.fail;

import com.ixrevik.multiroute.common.platform.PlatformAdapter;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectInterceptor;
import com.ixrevik.multiroute.forge.core.platform.reflection.ReflectionCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.ClientDriver;
import standin.ModLoader;

/**
 * Starts the mod the way the stand-in host does: one client per JVM (its mods loaded from
 * neoforge.mods.toml, woven by the agent), and dedicated servers on free ports of this machine.
 * The working directory is target/test-run, so the server's relative config path lands there.
 */
final class TestHost {

    static final Path CLIENT_DIR = Path.of("client").toAbsolutePath();
    static final String PLAYER = "Tester";
    static final Path ENDPOINTS = Path.of("serverconfig/multiroute/endpoints.json");

    /** Simple names of the screens shown, as the last Opening listener sees them. */
    static final List<String> OPENED = Collections.synchronizedList(new ArrayList<>());

    static Minecraft minecraft;
    static ClientDriver driver;
    /** servers.dat as the mod left it right after loading. */
    static List<String> serversAfterLoad;

    private TestHost() {
    }

    /** Loads the client once; servers.dat starts with three servers of one name, its endpoint file unreadable. */
    static synchronized void client() throws IOException {
        if (minecraft != null) {
            return;
        }
        Files.createDirectories(CLIENT_DIR.resolve("config/multiroute"));
        Files.deleteIfExists(CLIENT_DIR.resolve("config/multiroute/client-endpoints.json.broken"));
        Files.writeString(CLIENT_DIR.resolve("config/multiroute/client-endpoints.json"), "{ broken");
        Files.write(CLIENT_DIR.resolve("servers.dat"), List.of("Alpha\ta:1", "Alpha\tb:2", "Alpha\tc:3"));
        minecraft = new Minecraft(CLIENT_DIR.toFile(), PLAYER);
        FMLPaths.setup(CLIENT_DIR);
        ModLoader.loadMods(Dist.CLIENT);
        serversAfterLoad = Files.readAllLines(CLIENT_DIR.resolve("servers.dat"));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ScreenEvent.Opening.class,
                event -> OPENED.add(event.getNewScreen().getClass().getSimpleName()));
        minecraft.start();
        driver = new ClientDriver(minecraft);
    }

    /** The client endpoint store the mod built at load. */
    static IClientEndpointStore clientStore() {
        PlatformAdapter adapter = (PlatformAdapter) ReflectionCache.getFieldValue(null, ForgeConnectInterceptor.class, "adapter");
        return adapter.clientEndpointStore();
    }

    /** A server on a free port, with the test player as operator, feedback collected. */
    static MinecraftServer server(List<String> console) {
        MinecraftServer server = new MinecraftServer(0, List.of(PLAYER));
        server.setConsole(console::add);
        server.start();
        return server;
    }

    static MinecraftServer freshServer(List<String> console) throws IOException {
        Files.deleteIfExists(ENDPOINTS);
        Files.deleteIfExists(Path.of(ENDPOINTS + ".broken"));
        return server(console);
    }

    /** Runs a command through the dispatcher on the server thread; returns its feedback. */
    static List<String> command(MinecraftServer server, int level, String line) {
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        CommandSourceStack source = new CommandSourceStack(null, level, message -> out.add(message.getString()));
        onThread(server, () -> server.runCommand(line, source));
        return out;
    }

    static List<String> command(MinecraftServer server, String line) {
        return command(server, 4, line);
    }

    static void onThread(Executor thread, Runnable task) {
        try {
            CompletableFuture.runAsync(task, thread).get(20, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    static <T> T onClient(Supplier<T> task) {
        try {
            return CompletableFuture.supplyAsync(task, minecraft).get(20, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** Writes servers.dat and opens a fresh multiplayer screen, as after starting the game. */
    static JoinMultiplayerScreen serverList(String... lines) throws IOException {
        Files.write(CLIENT_DIR.resolve("servers.dat"), List.of(lines));
        JoinMultiplayerScreen screen = onClient(() -> {
            JoinMultiplayerScreen opened = new JoinMultiplayerScreen(null);
            minecraft.setScreen(opened);
            return opened;
        });
        OPENED.clear();
        return screen;
    }

    /** Joins row 0 of the server list through the Join Server button and waits to be in the world. */
    static void joinFirstServer() {
        driver.run("select 0");
        driver.run("click Join Server");
        await("the player in the world", () -> minecraft.player != null && minecraft.screen == null, 15000);
    }

    static void leaveWorld() {
        Connection connection = minecraft.getConnection();
        if (connection != null) {
            connection.channel.close();
            await("leaving the world", () -> minecraft.player == null, 5000);
        }
    }

    static String clientScreen() {
        return driver.run("screen");
    }

    /** A port that accepts TCP connections and closes them at once: no pre-entry, no game. */
    static ServerSocket closingPort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket accepted = socket.accept()) {
                    accepted.getInputStream();
                } catch (IOException ignored) {
                    return;
                }
            }
        }, "closing-port");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** A port that accepts TCP connections and never answers. */
    static ServerSocket silentPort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        List<Socket> held = new ArrayList<>();
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    held.add(socket.accept());
                } catch (IOException ignored) {
                    return;
                }
            }
        }, "silent-port");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** A port nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
