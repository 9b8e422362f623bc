// Stand-in for Minecraft (stubs/): opens a real TCP connection to the server and logs in. On
// failure the game shows DisconnectedScreen over the parent; on login the screen closes.
package net.minecraft.client.gui.screens;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {

    private static final EventLoopGroup NETWORK = new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true));
    private static final int LOGIN_TIMEOUT_SECONDS = 10;

    private final Screen parent;
    private volatile Channel channel;
    private volatile boolean aborted;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    /**
     * quickPlay, transferState and serverData are ignored here; Minecraft passes them on to its
     * login handling.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData,
                                       boolean quickPlay, TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreen(screen);
        screen.connect(minecraft, address, serverData);
    }

    private void connect(Minecraft minecraft, ServerAddress address, ServerData serverData) {
        System.out.println("[Client] Connecting to " + address.getHost() + ", " + address.getPort());
        Connection connection = new Connection(null);
        ClientPacketListener listener = new ClientPacketListener(minecraft, connection, this::failed);
        connection.setListener(listener);
        // Connects straight to the parsed host and port; Minecraft first resolves the address,
        // including SRV records, on a thread of its own.
        ChannelFuture future = new Bootstrap()
                .group(NETWORK)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        Connection.configureSerialization(ch.pipeline(), connection);
                    }
                })
                .connect(address.getHost(), address.getPort());
        future.addListener(done -> {
            if (!done.isSuccess()) {
                failed(String.valueOf(done.cause()));
                return;
            }
            channel = future.channel();
            if (aborted) {
                channel.close();
                return;
            }
            // Sends only the username as one login string; Minecraft runs a handshake and then a
            // login exchange.
            connection.sendString(Connection.LOGIN, minecraft.getUsername());
            channel.eventLoop().schedule(() -> {
                if (!listener.isLoggedIn()) {
                    channel.close();
                }
            }, LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        });
    }

    /** Connection failed before login: unless the player cancelled, show why over the parent. */
    private void failed(String reason) {
        minecraft.execute(() -> {
            if (!aborted) {
                aborted = true;
                minecraft.setScreen(new DisconnectedScreen(parent, Component.translatable("connect.failed"),
                        Component.literal(reason)));
            }
        });
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 - 100, height / 4 + 120 + 12, 200, 20).build());
    }

    /**
     * Escape also lands here because shouldCloseOnEsc is not overridden; Minecraft's connect
     * screen ignores Escape.
     */
    @Override
    public void onClose() {
        aborted = true;
        if (channel != null) {
            channel.close();
        }
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawCenteredString(font, title.getString(), width / 2, height / 2 - 50, 0xFFFFFF);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
}
