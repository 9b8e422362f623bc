/*
 * Checks whether a host and port pair, or a whole Endpoint, is well formed: a non-empty trimmed
 * host of at most 253 characters, a port from 1 to 65535, and either a parsable IPv6 literal or a
 * hostname-like token.
 */
package com.ixrevik.multiroute.common.business.endpoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class EndpointValidator {
    private static final Pattern HOST_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9.-]{0,252}$");

    private EndpointValidator() {
    }

    public static boolean isValid(String host, int port) {
        if (host == null) {
            return false;
        }
        String trimmedHost = host.trim();
        if (trimmedHost.length() == 0 || trimmedHost.length() > 253) {
            return false;
        }
        if (port < 1 || port > 65535) {
            return false;
        }
        // Any colon sends the host down the IPv6 path, skipping the dot checks and the pattern
        // below.
        if (looksLikeIpv6Literal(trimmedHost)) {
            return isValidIpv6Literal(trimmedHost);
        }
        // The pattern alone would accept a trailing dot or "..", so these are rejected first.
        if (trimmedHost.startsWith(".") || trimmedHost.endsWith(".") || trimmedHost.contains("..")) {
            return false;
        }
        return HOST_PATTERN.matcher(trimmedHost).matches();
    }

    /**
     * Also requires a non-blank id; the host is trimmed only for checking, not stored trimmed.
     */
    public static boolean isValid(Endpoint endpoint) {
        return endpoint != null
                && endpoint.getId() != null
                && endpoint.getId().trim().length() > 0
                && isValid(endpoint.getHost(), endpoint.getPort());
    }

    private static boolean looksLikeIpv6Literal(String host) {
        return host.indexOf(':') >= 0;
    }

    private static boolean isValidIpv6Literal(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address instanceof Inet6Address;
        } catch (UnknownHostException exception) {
            return false;
        }
    }

}
