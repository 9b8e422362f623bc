/*
 * Holds an immutable host, port and display name entry with an order position, compared by value.
 * normalized() fills a blank display name from the host and forces a non-positive order to 1,
 * while withOrder() copies it with a new position; both leave the original untouched.
 */
package com.ixrevik.multiroute.common.business.endpoint;

import java.util.Objects;

public final class ClientEndpoint {
    private final String id;

    private final String host;

    private final int port;

    private final String displayName;

    private final int order;

    public ClientEndpoint(String id, String host, int port, String displayName, int order) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.displayName = displayName;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Returns a copy with defaults applied; e.g. displayName "  " and order 0 become the host and
     * 1.
     */
    public ClientEndpoint normalized() {
        String normalizedDisplayName = displayName == null || displayName.trim().isEmpty()
                ? host
                : displayName;
        int normalizedOrder = order > 0 ? order : 1;

        // When neither value changed, the same instance is returned instead of an equal copy.
        if (Objects.equals(normalizedDisplayName, displayName) && normalizedOrder == order) {
            return this;
        }

        return new ClientEndpoint(id, host, port, normalizedDisplayName, normalizedOrder);
    }

    /**
     * Applies no normalization, so a zero or negative order passes through as given.
     */
    public ClientEndpoint withOrder(int order) {
        return new ClientEndpoint(id, host, port, displayName, order);
    }

    /**
     * All five fields take part, so two entries differing only in order are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClientEndpoint)) {
            return false;
        }
        ClientEndpoint that = (ClientEndpoint) other;
        return port == that.port
                && order == that.order
                && Objects.equals(id, that.id)
                && Objects.equals(host, that.host)
                && Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, host, port, displayName, order);
    }

    @Override
    public String toString() {
        return "ClientEndpoint{"
                + "id='" + id + '\''
                + ", host='" + host + '\''
                + ", port=" + port
                + ", displayName='" + displayName + '\''
                + ", order=" + order
                + '}';
    }
}
