/*
 * Four health levels for an endpoint, each paired with a fixed display label; UNKNOWN is the
 * default.
 */
package com.ixrevik.multiroute.common.business.endpoint;

public enum HealthState {
    UNKNOWN("未知"),
    HEALTHY("健康"),
    DEGRADED("降级"),
    UNHEALTHY("不健康");

    private final String display;

    HealthState(String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
