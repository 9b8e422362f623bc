// Stand-in for Minecraft's client (stubs/): the game loop ticks 20 times a second, runs queued
// tasks, posts the tick events and ticks the open screen; it holds the current screen, the player
// and the connection while in a world, the key mappings and the HUD layers.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class Minecraft implements Executor {

    /**
     * Screens are always initialised at this fixed size, while Minecraft uses the window's scaled
     * size.
     */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final File gameDirectory;
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    public final List<String> chat = new CopyOnWriteArrayList<>();
    public volatile Screen screen;
    public volatile Entity player;
    private final String username;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<KeyMapping> releaseAfterTick = new ArrayList<>();
    private volatile Connection connection;
    private volatile boolean running;
    private volatile long ticks;
    private Thread gameThread;

    public Minecraft(File gameDirectory, String username) {
        this.gameDirectory = gameDirectory;
        this.username = username;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public String getUsername() {
        return username;
    }

    public Connection getConnection() {
        return connection;
    }

    public long getTicks() {
        return ticks;
    }

    /** Starts the game loop on the multiplayer screen. */
    public void start() {
        running = true;
        execute(() -> setScreen(new JoinMultiplayerScreen(null)));
        gameThread = new Thread(this::run, "Render thread");
        gameThread.setDaemon(true);
        gameThread.start();
    }

    public void stop() {
        running = false;
        Connection current = connection;
        if (current != null && current.channel != null) {
            current.channel.close();
        }
    }

    /** Always queued: a task queued from a task runs on a later pass. */
    @Override
    public void execute(Runnable task) {
        // A call made on the game thread outside a task still waits for the next tick here,
        // whereas Minecraft runs such a task at once.
        tasks.add(task);
    }

    /**
     * Posts ScreenEvent.Opening (a listener may replace the screen), removes the old screen and
     * inits the new one.
     */
    public void setScreen(Screen guiScreen) {
        // A null screen simply closes the current screen here; Minecraft instead opens its title
        // screen when no world is loaded.
        if (guiScreen != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, guiScreen));
            if (event.isCanceled()) {
                return;
            }
            guiScreen = event.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != guiScreen) {
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Holds the key mapping down until the end of the next tick. */
    public void holdKey(KeyMapping key) {
        key.setDown(true);
        releaseAfterTick.add(key);
    }

    public void joinWorld(Connection serverConnection, Entity localPlayer) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        player = localPlayer;
        connection = serverConnection;
        setScreen(null);
        System.out.println("[Client] Joined the world as " + username);
    }

    public void leaveWorld(Connection closed, String reason) {
        if (connection != closed) {
            return;
        }
        player = null;
        connection = null;
        setScreen(new DisconnectedScreen(new JoinMultiplayerScreen(null), Component.translatable("disconnect.lost"),
                Component.literal(reason)));
    }

    public void addChatMessage(String message) {
        chat.add(message);
        System.out.println("[CHAT] " + message);
    }

    /** The HUD as drawn now: every layer, when no screen is open. */
    public GuiGraphics renderHud() {
        GuiGraphics graphics = new GuiGraphics();
        // HUD layers are skipped whenever a screen is open, while Minecraft draws the HUD beneath
        // an open screen in a world.
        if (screen == null) {
            for (LayeredDraw.Layer layer : guiLayers.values()) {
                layer.render(graphics, DeltaTracker.ONE);
            }
        }
        return graphics;
    }

    public void runTick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        for (KeyMapping key : releaseAfterTick) {
            key.setDown(false);
        }
        releaseAfterTick.clear();
        ticks++;
    }

    private void run() {
        while (running) {
            long start = System.nanoTime();
            try {
                runTick();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
            long rest = TICK_NANOS - (System.nanoTime() - start);
            if (rest > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(rest);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }
    }
}
