/*
 * Checks whether a plain TCP connection to host:port can be opened within a timeout, with no
 * Minecraft handshake. A blank host, an out-of-range port and any connect error all give false,
 * and each attempt is logged.
 */
package com.ixrevik.multiroute.forge.common.util;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 轻量网络探测工具（TCP 建连即可，不做 MC 握手/协议包）。
 */
public final class ForgeSocketProbe {
    private ForgeSocketProbe() {}

    public static boolean probeReachable(String host, int port, int timeoutMs) {
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        if (port < 1 || port > 65535) {
            return false;
        }
        if (timeoutMs < 0) {
            // A negative timeout becomes 0, which Socket.connect treats as no timeout at all.
            timeoutMs = 0;
        }

        Socket probe = null;
        try {
            probe = new Socket();
            probe.connect(new InetSocketAddress(host, port), timeoutMs);
            ForgeLogUtils.debug("[MultiRoute] TCP reachability probe succeeded {}:{} ({}ms)", host, port, timeoutMs);
            return true;
        } catch (Exception e) {
            ForgeLogUtils.warn("[MultiRoute] TCP reachability probe failed {}:{} ({}ms): {}", host, port, timeoutMs, e.toString());
            return false;
        } finally {
            // The socket is closed whether or not connect succeeded, and close errors are ignored
            // because the result is already decided.
            if (probe != null) {
                try {
                    probe.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
