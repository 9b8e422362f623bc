/*
 * Immutable value row produced by the merge: host, port, display name, order and merge state. All
 * five are set once in the constructor and only read through getters. Equality and hashing cover
 * all five fields, so two rows for the same host and port with different states or names are not
 * equal.
 */
package com.ixrevik.multiroute.common.business.merge;

import java.util.Objects;

/**
 * 合并后的入口视图：仅承载展示所需字段，不修改任何源实体。纯数据实体。
 */
public final class MergedEndpoint {

    private final String host;
    private final int port;
    private final String displayName;
    private final int order;
    private final MergeState state;

    public MergedEndpoint(String host, int port, String displayName, int order,
                          MergeState state) {
        this.host = host;
        this.port = port;
        this.displayName = displayName;
        this.order = order;
        this.state = state;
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

    public MergeState getState() {
        return state;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MergedEndpoint)) {
            return false;
        }
        MergedEndpoint other = (MergedEndpoint) object;
        // Compares the primitives and the enum by identity first, then host and display name with
        // Objects.equals, so two nulls count as equal.
        return port == other.port
                && order == other.order
                && state == other.state
                && Objects.equals(host, other.host)
                && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal rows in the same
        // bucket when they are used in sets or as map keys.
        return Objects.hash(host, port, displayName, order, state);
    }

    @Override
    public String toString() {
        return "MergedEndpoint{"
                + "host='" + host + '\''
                + ", port=" + port
                + ", displayName='" + displayName + '\''
                + ", order=" + order
                + ", state=" + state
                + '}';
    }
}
