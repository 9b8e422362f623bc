/*
 * Exercises PreEntryFallbackEngine, which merges an original address and fallback candidates into
 * one ordered list and walks it twice. The PRE_ENTRY phase steps through it with
 * currentPreEntryCandidate and advancePreEntry. The DIRECT_CONNECT phase then restarts from the
 * first entry through nextDirectCandidate and becomes EXHAUSTED once the last one is handed out. A
 * pending recommended endpoint id travels with the pre-entry walk and is dropped when the walk
 * moves on.
 */
package com.ixrevik.multiroute.rules;

import static com.ixrevik.multiroute.common.business.preentry.PreEntryFallbackEngine.Phase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.common.business.preentry.PreEntryFallbackEngine;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PreEntryFallbackEngineTest {

    @Test
    void candidatesAreTrimmedDedupedAndSkipNullsAndBlanks() {
        // Trimming happens before deduplication, so " a:1" and "b:2 " collapse into earlier
        // entries, while the comparison is case-sensitive and "B:2" stays. Nulls and blanks are
        // skipped, and the original address comes first.
        PreEntryFallbackEngine e = new PreEntryFallbackEngine(" a:1 ", Arrays.asList(" a:1", null, "  ", "b:2", "b:2 ", "B:2"));
        assertEquals(List.of("a:1", "b:2", "B:2"), e.candidates());
        assertEquals("a:1", e.originalAddress());
        e.candidates().clear();
        assertEquals(3, e.candidates().size(), "candidates() returns a copy");
        assertEquals(PRE_ENTRY, e.phase());
        // A blank original contributes nothing, and a null candidate list leaves just the
        // original.
        assertEquals(List.of("x:1"), new PreEntryFallbackEngine("  ", List.of("x:1")).candidates());
        assertEquals(List.of("o"), new PreEntryFallbackEngine("o", null).candidates());
    }

    @Test
    void noCandidatesStartsExhausted() {
        // Neither input yields a usable candidate, so the engine starts directly in EXHAUSTED.
        PreEntryFallbackEngine e = new PreEntryFallbackEngine(null, Arrays.asList(null, " "));
        assertTrue(e.isExhausted());
        assertFalse(e.hasMorePreEntry());
        assertNull(e.currentPreEntryCandidate());
        assertFalse(e.hasMoreDirect());
        assertNull(e.nextDirectCandidate());
        e.advancePreEntry();
        assertEquals(EXHAUSTED, e.phase(), "advance is a no-op outside PRE_ENTRY");
    }

    @Test
    void preEntryWalkThenDirectWalkToExhausted() {
        PreEntryFallbackEngine e = new PreEntryFallbackEngine("a", List.of("b"));
        assertEquals("a", e.currentPreEntryCandidate());
        assertFalse(e.hasMoreDirect(), "no direct candidates during pre-entry");
        assertNull(e.nextDirectCandidate());
        e.advancePreEntry();
        assertEquals("b", e.currentPreEntryCandidate());
        // Advancing past the last pre-entry candidate switches to DIRECT_CONNECT, not EXHAUSTED.
        e.advancePreEntry();
        assertEquals(DIRECT_CONNECT, e.phase());
        assertFalse(e.hasMorePreEntry());
        assertNull(e.currentPreEntryCandidate());
        // direct phase walks the whole list from the start
        assertEquals("a", e.nextDirectCandidate());
        assertEquals(DIRECT_CONNECT, e.phase());
        e.advancePreEntry();
        assertEquals(DIRECT_CONNECT, e.phase(), "advancePreEntry does nothing in direct phase");
        assertEquals("b", e.nextDirectCandidate());
        assertTrue(e.isExhausted(), "exhausted as soon as the last candidate is handed out");
        assertNull(e.nextDirectCandidate());
        e.enterDirectPhase();
        assertEquals(DIRECT_CONNECT, e.phase());
        assertEquals("a", e.nextDirectCandidate(), "enterDirectPhase resets the direct cursor");
    }

    @Test
    void failedRecommendationIsClearedAndAdvances() {
        PreEntryFallbackEngine e = new PreEntryFallbackEngine("a", List.of("b", "c"));
        e.onRecommendedConnect("ep-1");
        assertTrue(e.isRecommendedConnectPending());
        // A failed recommended connect clears the pending id and also moves the pre-entry cursor,
        // here from a to b.
        e.onRecommendedConnectFailed();
        assertFalse(e.isRecommendedConnectPending());
        assertNull(e.consumeEndpointId());
        assertEquals("b", e.currentPreEntryCandidate());
        assertEquals(PRE_ENTRY, e.phase());
    }

    @Test
    void endpointIdIsConsumedOnlyOnce() {
        PreEntryFallbackEngine e = new PreEntryFallbackEngine("a", null);
        assertNull(e.consumeEndpointId());
        e.onRecommendedConnect("ep-1");
        // Consuming returns the id and clears the pending flag, so the second call yields null.
        assertEquals("ep-1", e.consumeEndpointId());
        assertFalse(e.isRecommendedConnectPending());
        assertNull(e.consumeEndpointId());
    }

    @Test
    void switchingToDirectPhaseDropsStaleRecommendation() {
        PreEntryFallbackEngine e = new PreEntryFallbackEngine("a", null);
        e.onRecommendedConnect("ep-1");
        // With a single candidate this advance leaves PRE_ENTRY, and the pending ep-1 is discarded
        // with it.
        e.advancePreEntry(); // past the last candidate
        assertEquals(DIRECT_CONNECT, e.phase());
        assertFalse(e.isRecommendedConnectPending());
        assertNull(e.consumeEndpointId());

        PreEntryFallbackEngine f = new PreEntryFallbackEngine("a", List.of("b"));
        f.onRecommendedConnect("ep-2");
        // enterDirectPhase also drops the pending id, and the direct walk starts at a, the first
        // candidate.
        f.enterDirectPhase();
        assertFalse(f.isRecommendedConnectPending());
        assertNull(f.consumeEndpointId());
        assertEquals("a", f.nextDirectCandidate());
    }
}
