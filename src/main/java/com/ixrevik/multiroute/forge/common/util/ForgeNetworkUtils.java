/*
 * Parses a typed server address into host and port, and formats a host and port back into an
 * address string. parseHostPort accepts a bracketed IPv6 form, a single-colon host:port form and a
 * bare host. Text with several colons and no brackets is taken whole as the host. Bad input raises
 * IllegalArgumentException rather than returning null.
 */
package com.ixrevik.multiroute.forge.common.util;

public final class ForgeNetworkUtils {
    /**
     * Minecraft's standard server port, used whenever the address carries no port.
     */
    private static final int DEFAULT_PORT = 25565;

    private ForgeNetworkUtils() {}

    public static HostPort parseHostPort(String address) {
        if (address == null) {
            throw new IllegalArgumentException("Server address is null");
        }
        String text = address.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Server address is empty");
        }

        // Bracketed form: "[::1]:25566" finds ']' at 4 and yields host "::1" with port 25566,
        // while "[::1]" alone yields port 25565.
        if (text.startsWith("[")) {
            final int closingBracket = text.indexOf(']');
            // Rejects both a missing ']' (index -1) and empty brackets "[]" (index 1).
            if (closingBracket <= 1) {
                throw new IllegalArgumentException("Invalid IPv6 address");
            }
            final String host = text.substring(1, closingBracket);
            if (closingBracket == text.length() - 1) {
                return new HostPort(host, DEFAULT_PORT);
            }
            if (text.charAt(closingBracket + 1) != ':') {
                throw new IllegalArgumentException("Invalid IPv6 port separator");
            }
            // An empty port after "]:" reaches parsePort and fails as non-numeric.
            return new HostPort(host, parsePort(text.substring(closingBracket + 2)));
        }

        int firstColon = text.indexOf(':');
        int lastColon = text.lastIndexOf(':');
        if (firstColon < 0) {
            return new HostPort(text, DEFAULT_PORT);
        }
        // Exactly one colon: "host:25570" splits at it, and a leading or trailing colon (":25570",
        // "host:") is rejected.
        if (firstColon == lastColon) {
            if (lastColon == 0 || lastColon == text.length() - 1) {
                throw new IllegalArgumentException("Invalid server address");
            }
            return new HostPort(text.substring(0, lastColon), parsePort(text.substring(lastColon + 1)));
        }
        // Several colons without brackets, such as "::1", are kept whole on the default port, so
        // an IPv6 literal needs brackets to carry a port.
        return new HostPort(text, DEFAULT_PORT);
    }

    public static String formatMinecraftAddress(String host, int port) {
        if (host == null) {
            throw new IllegalArgumentException("Recommended host is null");
        }
        String value = host.trim();
        // A host containing a colon is wrapped in brackets unless it already is: "::1" with 25565
        // gives "[::1]:25565", and "[::1]" gives "[::1]:25565".
        if (value.indexOf(':') >= 0 && (!value.startsWith("[") || !value.endsWith("]"))) {
            return "[" + value + "]:" + port;
        }
        return value + ":" + port;
    }

    private static int parsePort(String value) {
        try {
            // Only 1 to 65535 is accepted, so "0" fails the range check and "abc" is rethrown as
            // IllegalArgumentException with the parse error as its cause.
            int port = Integer.parseInt(value.trim());
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Port out of range: " + port);
            }
            return port;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Port is not numeric", exception);
        }
    }

    /**
     * Immutable result pair, and its private constructor means only parseHostPort creates one.
     */
    public static final class HostPort {
        public final String host;
        public final int port;

        private HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
