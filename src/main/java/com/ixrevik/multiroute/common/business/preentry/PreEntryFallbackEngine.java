package com.ixrevik.multiroute.common.business.preentry;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre-entry -> direct-fallback state machine.
 *
 * Contract:
 * 1. Start with the original vanilla address.
 * 2. If the server returns a recommended endpoint, try it first.
 * 3. If the recommended endpoint fails, clear the recommendation immediately, advance the pre-entry cursor,
 *    and return to ServerAddress selection for the next pre-entry candidate.
 * 4. After pre-entry candidates are exhausted, switch to direct-connect fallback.
 * 5. Direct fallback must not issue another pre-entry query or apply another recommendation.
 * 6. A stale recommendation must never be applied after the current entry has already failed.
 *
 * This class is pure business logic and does not depend on Minecraft, Forge, or NeoForge.
 */
public final class PreEntryFallbackEngine {

    public enum Phase {
        PRE_ENTRY,
        DIRECT_CONNECT,
        EXHAUSTED
    }

    private final String originalAddress;
    private final List<String> candidates;

    private Phase phase = Phase.PRE_ENTRY;
    private int preEntryCursor = 0;
    /**
     * The direct cursor starts again at 0, so direct fallback walks the whole candidate list,
     * including entries already tried in pre-entry.
     */
    private int directCursor = 0;

    private String pendingEndpointId;
    private boolean recommendedConnectPending = false;

    /**
     * Candidate order is the trimmed original address first, then the trimmed local entries.
     * Nulls, blanks and exact (case-sensitive) duplicates are dropped. For example, original "a:1"
     * and locals [" a:1", "b:2", "b:2"] give [a:1, b:2]. With no candidates the engine starts
     * EXHAUSTED.
     */
    public PreEntryFallbackEngine(String originalAddress, List<String> localEndpoints) {
        this.originalAddress = originalAddress == null ? null : originalAddress.trim();
        List<String> ordered = new ArrayList<String>();
        if (this.originalAddress != null && !this.originalAddress.isEmpty()) {
            ordered.add(this.originalAddress);
        }
        if (localEndpoints != null) {
            for (String endpoint : localEndpoints) {
                if (endpoint == null) {
                    continue;
                }
                String address = endpoint.trim();
                if (!address.isEmpty() && !ordered.contains(address)) {
                    ordered.add(address);
                }
            }
        }
        this.candidates = ordered;
        if (candidates.isEmpty()) {
            phase = Phase.EXHAUSTED;
        }
    }

    public synchronized Phase phase() {
        return phase;
    }

    public synchronized String originalAddress() {
        return originalAddress;
    }

    /**
     * Returns a copy, so callers cannot change the list the cursors index into.
     */
    public synchronized List<String> candidates() {
        return new ArrayList<String>(candidates);
    }

    public synchronized boolean hasMorePreEntry() {
        return phase == Phase.PRE_ENTRY && preEntryCursor < candidates.size();
    }

    public synchronized String currentPreEntryCandidate() {
        return hasMorePreEntry() ? candidates.get(preEntryCursor) : null;
    }

    /** Remember the recommendation for the current pre-entry candidate but do not cache it for later reuse. */
    public synchronized void onRecommendedConnect(String endpointId) {
        // The phase is not checked. The value stays until a failure, consumeEndpointId or a switch
        // to direct phase clears it.
        this.pendingEndpointId = endpointId;
        this.recommendedConnectPending = true;
    }

    public synchronized boolean isRecommendedConnectPending() {
        return recommendedConnectPending;
    }

    /** Clear the failed recommendation immediately and continue to the next pre-entry candidate. */
    public synchronized void onRecommendedConnectFailed() {
        this.pendingEndpointId = null;
        this.recommendedConnectPending = false;
        advancePreEntry();
    }

    /** Advance to the next pre-entry candidate after a non-recommendation failure. */
    public synchronized void advancePreEntry() {
        if (phase != Phase.PRE_ENTRY) {
            return;
        }
        preEntryCursor++;
        // Stepping past the last candidate switches to direct phase at once, so hasMorePreEntry()
        // turns false.
        if (preEntryCursor >= candidates.size()) {
            switchToDirectPhase();
        }
    }

    /** Enter direct fallback after pre-entry candidates are exhausted. */
    public synchronized void enterDirectPhase() {
        // Works from any phase, EXHAUSTED included, and resets the direct cursor to 0.
        switchToDirectPhase();
    }

    public synchronized boolean hasMoreDirect() {
        return phase == Phase.DIRECT_CONNECT && directCursor < candidates.size();
    }

    public synchronized String nextDirectCandidate() {
        if (!hasMoreDirect()) {
            return null;
        }
        String candidate = candidates.get(directCursor);
        directCursor++;
        // The phase becomes EXHAUSTED when the last candidate is handed out, not when it later
        // fails.
        if (directCursor >= candidates.size()) {
            phase = Phase.EXHAUSTED;
        }
        return candidate;
    }

    public synchronized boolean isExhausted() {
        return phase == Phase.EXHAUSTED;
    }

    /** Consume the currently recommended endpoint id so that it cannot be applied a second time. */
    public synchronized String consumeEndpointId() {
        // Returns null when nothing is pending. A second call after a consume also returns null.
        String id = pendingEndpointId;
        pendingEndpointId = null;
        recommendedConnectPending = false;
        return id;
    }

    private void switchToDirectPhase() {
        phase = Phase.DIRECT_CONNECT;
        directCursor = 0;
        // Clearing the recommendation here is what stops direct fallback from applying a stale
        // one.
        recommendedConnectPending = false;
        pendingEndpointId = null;
    }
}
