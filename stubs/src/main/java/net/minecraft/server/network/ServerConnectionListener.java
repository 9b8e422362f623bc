// Stand-in for Minecraft (stubs/): the game port. Its first anonymous class builds each
// connection's pipeline; the mod's mixin adds its handlers at the end of initChannel.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

public class ServerConnectionListener {

    private final MinecraftServer server;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel listenChannel;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public void startTcpServerListener(InetAddress address, int port) {
        // NIO is always used here; Minecraft switches to epoll when it is available and enabled
        // for the server.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        listenChannel = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        Connection connection = new Connection(null);
                        connection.setListener(new LoginListener(connection));
                        Connection.configureSerialization(channel.pipeline(), connection);
                    }
                })
                .bind(address, port)
                .syncUninterruptibly()
                .channel();
    }

    public int getPort() {
        return ((InetSocketAddress) listenChannel.localAddress()).getPort();
    }

    public void stop() {
        if (listenChannel != null) {
            listenChannel.close().syncUninterruptibly();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
            workerGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /** Waits for the login packet; the player is placed on the server thread. */
    private final class LoginListener implements Connection.PacketListener {

        private final Connection connection;

        private LoginListener(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void handlePacket(int id, ByteBuf body) {
            // A single packet carrying a name logs in; Minecraft first needs a handshake, then
            // runs a login and a configuration phase.
            if (id == Connection.LOGIN) {
                String name = Connection.readUtf(body);
                server.execute(() -> server.placeNewPlayer(connection, name));
            } else {
                connection.disconnect("Not logged in");
            }
        }

        @Override
        public void onDisconnect(String reason) {
        }
    }
}
