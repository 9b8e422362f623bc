// Stand-in for Minecraft (stubs/): a dedicated server with a server thread that ticks 20 times a
// second, the game port, the command dispatcher and the online players.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final int requestedPort;
    private final Set<String> operators;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running;
    private volatile Consumer<String> console = System.out::println;
    private Thread serverThread;
    private long tickCount;

    /** Port 0 takes a free port; operators are player names with permission level 4. */
    public MinecraftServer(int port, Collection<String> operators) {
        this.requestedPort = port;
        this.operators = new HashSet<>(operators);
    }

    /** Where console feedback goes; standard output unless set. */
    public void setConsole(Consumer<String> console) {
        this.console = console;
    }

    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        // The stop command is the one built in here, while the game's server registers its full
        // vanilla command set before the event.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("stop")
                .requires(source -> source.hasPermission(4))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    halt();
                    return 1;
                }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // No ServerStartedEvent follows once the server runs, though NeoForge posts one after
        // ServerStartingEvent on the game's server.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        // Listens on the loopback address only, while the game's server binds the configured
        // server-ip, or every interface when that is empty.
        connection.startTcpServerListener(InetAddress.getLoopbackAddress(), requestedPort);
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
        console.accept("Done! The game port is " + getPort());
    }

    public int getPort() {
        return connection.getPort();
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the server thread to stop; the stop itself runs there. */
    public void halt() {
        running = false;
    }

    /** Stops the server and waits until it has stopped. */
    public void stop() {
        halt();
        awaitStopped();
    }

    public void awaitStopped() {
        try {
            stopped.await();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * Each operator gets level 4, while the game reads each operator's level from ops.json and
     * looks it up by GameProfile, not by name.
     */
    public int getProfilePermissions(String playerName) {
        return operators.contains(playerName) ? 4 : 0;
    }

    /** The console's source: level 4, no entity, feedback to the console. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, 4, message -> console.accept(message.getString()));
    }

    /** Queued for the server thread, even when called from it. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void handleConsoleInput(String line) {
        execute(() -> runCommand(line, createCommandSourceStack()));
    }

    /** Runs one command line; syntax errors go back to the source as its feedback. */
    public int runCommand(String line, CommandSourceStack source) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + exception));
        }
        return 0;
    }

    /** Called on the server thread once the client's login arrived. */
    public void placeNewPlayer(Connection playerConnection, String name) {
        // This is the offline-mode UUID, and no account is checked; a game server in online mode
        // takes the UUID from the authenticated profile instead.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, uuid, name);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(this, playerConnection, player);
        player.connection = listener;
        playerConnection.setListener(listener);
        players.add(player);
        playerConnection.sendString(Connection.LOGIN_OK, uuid.toString());
        console.accept(name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Called on the server thread when a player's connection closed. */
    public void removePlayer(ServerPlayer player, String reason) {
        if (players.remove(player)) {
            console.accept(player.getName().getString() + " left the game (" + reason + ")");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    private void runServer() {
        try {
            while (running) {
                long start = System.nanoTime();
                runTasks();
                tick();
                long rest = TICK_NANOS - (System.nanoTime() - start);
                if (rest > 0) {
                    TimeUnit.NANOSECONDS.sleep(rest);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } finally {
            stopServer();
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    /** Every tick each player gets a little world data: the game time and who is online. */
    private void tick() {
        tickCount++;
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : players) {
            names.add(player.getName().getString());
        }
        for (ServerPlayer player : players) {
            Connection playerConnection = player.connection.connection;
            if (!playerConnection.isConnected()) {
                continue;
            }
            ByteBuf body = playerConnection.channel.alloc().buffer();
            body.writeLong(tickCount);
            body.writeInt(names.size());
            for (String name : names) {
                Connection.writeUtf(body, name);
            }
            playerConnection.send(Connection.WORLD_DATA, body);
        }
    }

    private void stopServer() {
        try {
            runTasks();
            console.accept("Stopping server");
            // No ServerStoppedEvent is posted after the stop, unlike NeoForge on the game's
            // server, and nothing is saved.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
            for (ServerPlayer player : players) {
                player.connection.connection.disconnect("Server closed");
                removePlayer(player, "Server closed");
            }
            runTasks();
            connection.stop();
        } finally {
            ServerLifecycleHooks.setCurrentServer(null);
            stopped.countDown();
        }
    }

    @Override
    public String toString() {
        return "MinecraftServer[port=" + (running ? getPort() : requestedPort) + "]";
    }
}
