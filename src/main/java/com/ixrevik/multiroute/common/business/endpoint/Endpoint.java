/*
 * Models an immutable routed server entry carrying address, enablement, ordering, recommendation
 * flag, bandwidth capacity and kind, player count and health. The shorter constructors all
 * delegate to the full one, filling the DEFAULT_ constants for omitted values, and each with*
 * method builds a fresh copy changing one field. normalized() replaces null enums and non-positive
 * counts with those same defaults, and value equality covers every field.
 */
package com.ixrevik.multiroute.common.business.endpoint;

import java.util.Objects;

public final class Endpoint {
    /**
     * normalized() maps any non-positive maxMbps to this zero, so 0 and negative inputs end up
     * equal after normalization.
     */
    public static final int DEFAULT_MAX_MBPS = 0;
    /**
     * Also used by normalized() to replace a null bandwidth type.
     */
    public static final BandwidthType DEFAULT_BANDWIDTH_TYPE = BandwidthType.SHARED;
    public static final int DEFAULT_ACTIVE_PLAYERS = 0;
    /**
     * Also substituted by normalized() for a null health state.
     */
    public static final HealthState DEFAULT_HEALTH_STATE = HealthState.UNKNOWN;

    private final String id;

    private final String host;

    private final int port;

    private final String displayName;

    private final boolean enabled;

    private final int order;

    private final boolean allowRecommendation;

    private final int maxMbps;

    private final BandwidthType bandwidthType;

    private final int activePlayers;

    private final HealthState healthState;

    /**
     * Uses default capacity, shared bandwidth, zero players and UNKNOWN health.
     */
    public Endpoint(String id, String host, int port, String displayName, boolean enabled, int order, boolean allowRecommendation) {
        this(id, host, port, displayName, enabled, order, allowRecommendation, DEFAULT_MAX_MBPS, DEFAULT_BANDWIDTH_TYPE, DEFAULT_ACTIVE_PLAYERS, DEFAULT_HEALTH_STATE);
    }

    /**
     * Keeps the given capacity and type but defaults players to zero and health to UNKNOWN.
     */
    public Endpoint(String id, String host, int port, String displayName, boolean enabled, int order, boolean allowRecommendation, int maxMbps, BandwidthType bandwidthType) {
        this(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, DEFAULT_ACTIVE_PLAYERS, DEFAULT_HEALTH_STATE);
    }

    /**
     * Like the previous form but with an explicit health state; only the player count defaults.
     */
    public Endpoint(String id, String host, int port, String displayName, boolean enabled, int order, boolean allowRecommendation, int maxMbps, BandwidthType bandwidthType, HealthState healthState) {
        this(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, DEFAULT_ACTIVE_PLAYERS, healthState);
    }

    /**
     * Stores every argument as given with no checks; nulls and negative numbers are only cleaned
     * up by normalized().
     */
    public Endpoint(String id, String host, int port, String displayName, boolean enabled, int order, boolean allowRecommendation, int maxMbps, BandwidthType bandwidthType, int activePlayers, HealthState healthState) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.displayName = displayName;
        this.enabled = enabled;
        this.order = order;
        this.allowRecommendation = allowRecommendation;
        this.maxMbps = maxMbps;
        this.bandwidthType = bandwidthType;
        this.activePlayers = activePlayers;
        this.healthState = healthState;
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


    public boolean isEnabled() {
        return enabled;
    }


    public int getOrder() {
        return order;
    }


    public boolean isAllowRecommendation() {
        return allowRecommendation;
    }

    public int getMaxMbps() {
        return maxMbps;
    }

    public BandwidthType getBandwidthType() {
        return bandwidthType;
    }

    public int getActivePlayers() {
        return activePlayers;
    }

    public HealthState getHealthState() {
        return healthState;
    }

    /**
     * Each with* method copies all other fields, so the receiver stays unchanged and callers must
     * use the returned value.
     */
    public Endpoint withEnabled(boolean enabled) {
        return new Endpoint(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, activePlayers, healthState);
    }

    public Endpoint withBandwidthType(BandwidthType bandwidthType) {
        return new Endpoint(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, activePlayers, healthState);
    }

    public Endpoint withMaxMbps(int maxMbps) {
        return new Endpoint(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, activePlayers, healthState);
    }

    /**
     * No clamping here; a negative player count stays negative until normalized() is called.
     */
    public Endpoint withActivePlayers(int activePlayers) {
        return new Endpoint(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, activePlayers, healthState);
    }

    public Endpoint withHealthState(HealthState healthState) {
        return new Endpoint(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, activePlayers, healthState);
    }

    /**
     * Returns a copy with defaults applied; e.g. maxMbps -5 with null health becomes maxMbps 0 and
     * UNKNOWN, while id, host, port, enabled, order and recommendation pass through unchanged.
     */
    public Endpoint normalized() {
        BandwidthType normalizedType = bandwidthType == null ? DEFAULT_BANDWIDTH_TYPE : bandwidthType;
        HealthState normalizedHealth = healthState == null ? DEFAULT_HEALTH_STATE : healthState;
        int normalizedMaxMbps = maxMbps > 0 ? maxMbps : DEFAULT_MAX_MBPS;
        int normalizedActivePlayers = activePlayers > 0 ? activePlayers : DEFAULT_ACTIVE_PLAYERS;

        // Enum comparison by identity is exact here; when all four values already match, the same
        // instance is returned rather than an equal copy.
        if (normalizedType == bandwidthType
                && normalizedHealth == healthState
                && normalizedMaxMbps == maxMbps
                && normalizedActivePlayers == activePlayers) {
            return this;
        }
        return new Endpoint(id, host, port, displayName, enabled, order, allowRecommendation, normalizedMaxMbps, normalizedType, normalizedActivePlayers, normalizedHealth);
    }

    /**
     * Compares all eleven fields, so endpoints differing only in health or player count are not
     * equal, which matters wherever they are used as map keys or set members.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint endpoint = (Endpoint) o;
        return port == endpoint.port
                && enabled == endpoint.enabled
                && order == endpoint.order
                && allowRecommendation == endpoint.allowRecommendation
                && maxMbps == endpoint.maxMbps
                && activePlayers == endpoint.activePlayers
                && Objects.equals(id, endpoint.id)
                && Objects.equals(host, endpoint.host)
                && Objects.equals(displayName, endpoint.displayName)
                && bandwidthType == endpoint.bandwidthType
                && healthState == endpoint.healthState;
    }

    /**
     * Hashes the same eleven fields as equals so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, host, port, displayName, enabled, order, allowRecommendation, maxMbps, bandwidthType, activePlayers, healthState);
    }

    @Override
    public String toString() {
        return "Endpoint{"
                + "id='" + id + '\''
                + ", host='" + host + '\''
                + ", port=" + port
                + ", displayName='" + displayName + '\''
                + ", enabled=" + enabled
                + ", order=" + order
                + ", allowRecommendation=" + allowRecommendation
                + ", maxMbps=" + maxMbps
                + ", bandwidthType=" + bandwidthType
                + ", activePlayers=" + activePlayers
                + ", healthState=" + healthState
                + '}';
    }
}
