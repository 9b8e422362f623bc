/*
 * Lists the two bandwidth kinds, each with a fixed display label, and maps loose text back to a
 * constant.
 */
package com.ixrevik.multiroute.common.business.endpoint;

public enum BandwidthType {
    SHARED("共享带宽"),
    DEDICATED("独享带宽");

    private final String display;

    BandwidthType(String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Matches constant names case-insensitively after trimming, so " shared " gives SHARED; null
     * or unmatched input gives null.
     */
    public static BandwidthType fromName(String value) {
        if (value == null) {
            return null;
        }
        for (BandwidthType item : values()) {
            if (item.name().equalsIgnoreCase(value.trim())) {
                return item;
            }
        }
        return null;
    }
}
