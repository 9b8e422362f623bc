/*
 * Makes server names distinct by appending " (2)", " (3)" and so on, either across a whole list or
 * for one new name against an existing list.
 */
package com.ixrevik.multiroute.common.business.endpoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ServerNameNormalizer {
    private ServerNameNormalizer() {
    }

    /**
     * Blank or null entries become "Server"; e.g. ["A", "A", null, ""] gives ["A", "A (2)",
     * "Server", "Server (2)"]. Names are not trimmed here, unlike in nextAvailable.
     */
    public static List<String> uniquify(List<String> names) {
        List<String> result = new ArrayList<>();
        if (names == null) {
            return result;
        }
        Set<String> used = new HashSet<>();
        for (String name : names) {
            String base = name == null || name.trim().isEmpty() ? "Server" : name;
            String candidate = base;
            int suffix = 2;
            while (used.contains(candidate)) {
                candidate = base + " (" + suffix + ")";
                suffix++;
            }
            used.add(candidate);
            result.add(candidate);
        }
        return result;
    }

    /**
     * Existing names and the base are both compared trimmed, so with [" Lobby "] and "Lobby" the
     * result is "Lobby (2)"; a null list returns the base unchanged.
     */
    public static String nextAvailable(List<String> existing, String baseName) {
        String base = baseName == null || baseName.trim().isEmpty() ? "Server" : baseName.trim();
        String candidate = base;
        int suffix = 2;
        while (contains(existing, candidate)) {
            candidate = base + " (" + suffix + ")";
            suffix++;
        }
        return candidate;
    }

    private static boolean contains(List<String> existing, String name) {
        if (existing == null) {
            return false;
        }
        for (String item : existing) {
            if (item != null && item.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
