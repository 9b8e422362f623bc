// Stand-in for Minecraft (stubs/): host and port of an address typed as host, host:port or [v6]:port.
package net.minecraft.client.multiplayer.resolver;

/**
 * No equals or hashCode here, so two addresses with the same host and port compare unequal, unlike
 * the game's ServerAddress.
 */
public final class ServerAddress {

    private static final int DEFAULT_PORT = 25565;
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", DEFAULT_PORT);

    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String address) {
        if (address == null) {
            return INVALID;
        }
        String text = address.trim();
        String host = text;
        String port = null;
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close < 0) {
                return INVALID;
            }
            host = text.substring(1, close);
            if (close + 1 < text.length()) {
                if (text.charAt(close + 1) != ':') {
                    return INVALID;
                }
                port = text.substring(close + 2);
            }
        } else if (text.indexOf(':') >= 0 && text.indexOf(':') == text.lastIndexOf(':')) {
            host = text.substring(0, text.indexOf(':'));
            port = text.substring(text.indexOf(':') + 1);
        }
        if (host.isEmpty()) {
            return INVALID;
        }
        try {
            int value = port == null ? DEFAULT_PORT : Integer.parseInt(port);
            return value < 1 || value > 65535 ? INVALID : new ServerAddress(host, value);
        } catch (NumberFormatException exception) {
            return INVALID;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
