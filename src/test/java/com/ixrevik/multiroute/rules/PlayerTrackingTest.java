/*
 * Exercises ActivePlayerTracker, which keeps per-address player counts alongside a reverse index
 * from player id to address, and PlayerCountRecalibrator, which trims that tracker to a given
 * address set. Each test builds a fresh tracker and drives it with join, assign, leave and the
 * bulk operations. It then checks that count, addressOf and snapshot agree, so an update that
 * touches one index but not the other shows up as a mismatch.
 */
package com.ixrevik.multiroute.rules;

import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.common.business.statistics.*;
import java.util.*;
import org.junit.jupiter.api.Test;

class PlayerTrackingTest {

    @Test
    void assignMovesPlayerAndDropsEmptyAddress() {
        ActivePlayerTracker t = new ActivePlayerTracker();
        t.assign("a", "p1");
        t.join("a", "p2");
        // Reassigning p1 moves it rather than adding it: a drops from 2 to 1, leaving only p2, and
        // b goes from 0 to 1.
        t.assign("b", "p1");
        assertEquals(1, t.count("a"));
        assertEquals(1, t.count("b"));
        assertEquals("b", t.addressOf("p1"));
        t.assign("b", "p1"); // same address again: no double count
        assertEquals(1, t.count("b"));
        // Moving p2 out empties address a, and the snapshot check below relies on emptied
        // addresses being deleted rather than kept mapped to 0.
        t.assign("b", "p2");
        assertEquals(Map.of("b", 2), t.snapshot(), "emptied address leaves no entry");
        assertEquals(2, t.totalCount());
        t.assign(null, "p3");
        t.assign("c", null);
        assertEquals(Map.of("b", 2), t.snapshot(), "null arguments are ignored");
        assertEquals(0, t.count(null));
        assertNull(t.addressOf(null));
    }

    @Test
    void leaveWithWrongAddressChangesNothing() {
        ActivePlayerTracker t = new ActivePlayerTracker();
        t.join("a", "p1");
        t.join("b", "p2");
        // Leave acts only when the given address matches the reverse index entry for the player:
        // p1 sits on a, so this call and the unknown address below change nothing.
        t.leave("b", "p1");
        t.leave("zzz", "p1");
        assertEquals(1, t.count("a"));
        assertEquals("a", t.addressOf("p1"));
        assertEquals(1, t.count("b"));
        t.leave("a", "p1");
        assertEquals(0, t.count("a"));
        assertNull(t.addressOf("p1"));
        assertFalse(t.snapshot().containsKey("a"));
        t.leave(null, "p2");
        assertEquals(1, t.count("b"));
    }

    @Test
    void leaveByPlayerIdUsesReverseIndex() {
        ActivePlayerTracker t = new ActivePlayerTracker();
        t.join("a", "p1");
        t.join("a", "p2");
        t.leaveByPlayerId("ghost");
        t.leaveByPlayerId(null);
        assertEquals(2, t.count("a"));
        t.leaveByPlayerId("p1");
        assertEquals(1, t.count("a"));
        assertNull(t.addressOf("p1"));
        t.leaveByPlayerId("p2");
        assertEquals(Map.of(), t.snapshot());
        assertEquals(0, t.totalCount());
    }

    @Test
    void totalUnassignedSnapshotAndClear() {
        ActivePlayerTracker t = new ActivePlayerTracker();
        t.join("a", "p1");
        // Unassigned players count in both unassignedCount and totalCount (1 + 2 = 3) and appear
        // in the snapshot under the key "unassigned".
        t.join(ActivePlayerTracker.UNASSIGNED_ADDRESS, "p2");
        t.join(ActivePlayerTracker.UNASSIGNED_ADDRESS, "p3");
        assertEquals(2, t.unassignedCount());
        assertEquals(3, t.totalCount());
        Map<String, Integer> snap = t.snapshot();
        t.join("a", "p4");
        assertEquals(Map.of("a", 1, "unassigned", 2), snap, "snapshot is a copy");
        assertThrows(UnsupportedOperationException.class, () -> snap.put("x", 1));
        t.clear();
        assertEquals(0, t.totalCount());
        assertNull(t.addressOf("p4"));
    }

    @Test
    void retainAddressesDropsAddressesAndReverseIndex() {
        ActivePlayerTracker t = new ActivePlayerTracker();
        t.join("a", "p1");
        t.join("b", "p2");
        t.join("unassigned", "p3");
        t.retainAddresses(null);
        assertEquals(3, t.totalCount());
        // Only a survives. The entry "never-used" is not created, and the unassigned bucket goes
        // because it is not listed. Players on dropped addresses also lose their reverse entries,
        // which is why p2 can re-join b at a count of exactly 1.
        t.retainAddresses(List.of("a", "never-used"));
        assertEquals(Map.of("a", 1), t.snapshot());
        assertNull(t.addressOf("p2"));
        assertNull(t.addressOf("p3"));
        assertEquals("a", t.addressOf("p1"));
        assertEquals(0, t.unassignedCount());
        t.join("b", "p2"); // re-joins cleanly after being trimmed
        assertEquals(1, t.count("b"));
        t.retainAddresses(List.of());
        assertEquals(0, t.totalCount());
        assertNull(t.addressOf("p1"));
    }

    @Test
    void recalibratorStates() {
        assertThrows(IllegalArgumentException.class, () -> new PlayerCountRecalibrator(null));
        ActivePlayerTracker t = new ActivePlayerTracker();
        t.join("a", "p1");
        t.join("b", "p2");
        PlayerCountRecalibrator r = new PlayerCountRecalibrator(t);
        assertEquals(RecalibrationState.IDLE, r.state());
        assertFalse(r.isConservative());

        // A null address set makes the run fail, giving FAILED state and conservative mode while
        // leaving the tracker untouched.
        assertEquals(RecalibrationResult.FAILURE, r.recalibrate(null));
        assertEquals(RecalibrationState.FAILED, r.state());
        assertTrue(r.isConservative());
        assertEquals(2, t.totalCount(), "failed recalibration leaves the tracker alone");

        // A successful run trims the tracker to the given set, as retainAddresses does, and
        // returns the state to IDLE.
        assertEquals(RecalibrationResult.SUCCESS, r.recalibrate(Set.of("a")));
        assertEquals(RecalibrationState.IDLE, r.state());
        assertFalse(r.isConservative());
        assertEquals(Map.of("a", 1), t.snapshot());

        // get, toArray and iterator all throw, so the recalibrator fails however it reads the set;
        // the unchanged count of 1 shows nothing was trimmed.
        Collection<String> throwing = new AbstractList<String>() {
            public String get(int i) { throw new IllegalStateException("boom"); }
            public int size() { return 1; }
            public Object[] toArray() { throw new IllegalStateException("boom"); }
            public Iterator<String> iterator() { throw new IllegalStateException("boom"); }
        };
        assertEquals(RecalibrationResult.FAILURE, r.recalibrate(throwing));
        assertEquals(RecalibrationState.FAILED, r.state());
        assertTrue(r.isConservative());
        assertEquals(1, t.totalCount());
    }
}
