/*
 * Turns traffic numbers into display text: a byte rate becomes megabits per second, and a byte
 * count becomes a size in 1024-based units with a translated unit label.
 */
package com.ixrevik.multiroute.forge.common.util;

import com.ixrevik.multiroute.common.i18n.I18nKey;

import java.util.Locale;

public final class TrafficFormat {
    private TrafficFormat() {}

    /**
     * bytes/秒 换算为 Mbps（Megabits Per Second）。
     */
    public static String mbps(double bytesPerSecond) {
        // Bytes are multiplied by 8 and divided by 10^6, so 125000 B/s gives "1.000", and
        // Locale.US keeps the decimal point a dot.
        final double mbps = (bytesPerSecond * 8.0) / 1_000_000.0;
        return String.format(Locale.US, "%.3f", mbps);
    }

    /**
     * 格式化字节数为人类可读大小。
     */
    public static String bytes(long b) {
        // Each step divides by 1024, so 1536 gives "1.5" plus the KB label, and 3 * 1024^3 gives
        // "3.00" plus the GB label.
        if (b < 1024L) {
            return b + " " + ForgeTextHelper.translate(I18nKey.UNIT_BYTES.key());
        }
        double kb = b / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f %s", kb, ForgeTextHelper.translate(I18nKey.UNIT_KB.key()));
        }
        double mb = kb / 1024.0;
        if (mb < 1024.0) {
            return String.format(Locale.US, "%.2f %s", mb, ForgeTextHelper.translate(I18nKey.UNIT_MB.key()));
        }
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f %s", gb, ForgeTextHelper.translate(I18nKey.UNIT_GB.key()));
    }
}
