/*
 * Checks PreEntryService, which answers a PreEntryRequest against a configured endpoint list with
 * a PreEntryResponse. Invalid requests and protocol mismatches are rejected before the strategy
 * runs. Otherwise endpoints are filtered for eligibility and sorted by order, optionally narrowed
 * by the recalibrator's conservative mode and a reachability probe, and given live player counts
 * from the tracker. They are then handed to a RecommendationStrategy whose pick must match a
 * configured endpoint. The Capture strategy records the list it received, so each test can see
 * which filters applied.
 */
package com.ixrevik.multiroute.rules;

import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.common.business.endpoint.BandwidthType;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.endpoint.HealthState;
import com.ixrevik.multiroute.common.business.preentry.*;
import com.ixrevik.multiroute.common.business.recommendation.RecommendationStrategy;
import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.common.business.statistics.PlayerCountRecalibrator;
import com.ixrevik.multiroute.common.platform.server.IEndpointProbe;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class PreEntryServiceTest {

    /**
     * Builds an endpoint that passes every eligibility rule, with host id + ".example.com" on port
     * 25565; only id, order and health vary, and the configured player count argument is 0.
     */
    static Endpoint ep(String id, int order, HealthState h) {
        return new Endpoint(id, id + ".example.com", 25565, id, true, order, true, 0, BandwidthType.SHARED, 0, h);
    }

    static PreEntryRequest req() {
        return new PreEntryRequest("1", "0.1.0", "1.21.1", "NEOFORGE", "play.example.com");
    }

    static List<String> ids(List<Endpoint> list) {
        return list.stream().map(Endpoint::getId).toList();
    }

    /** Strategy that records what it saw and picks the first entry. */
    static final class Capture implements RecommendationStrategy {
        List<Endpoint> seen;
        public Optional<Endpoint> recommend(List<Endpoint> endpoints) {
            // Copying keeps the recorded list independent of whatever list the service passed in.
            seen = new ArrayList<>(endpoints);
            return endpoints.stream().findFirst();
        }
    }

    static PreEntryResponse run(PreEntryService s, List<Endpoint> eps) {
        return s.recommend(req(), eps, "0.1.0", "1.21.1", "NEOFORGE");
    }

    @Test
    void eligibilityFiltersAndStableOrderAndSuccessFields() {
        Capture c = new Capture();
        Endpoint x = ep("x", 2, HealthState.UNKNOWN), y = ep("y", 1, HealthState.UNKNOWN), z = ep("z", 2, HealthState.UNKNOWN);
        // Only x, y and z are eligible. The rest are null, disabled, built with a false seventh
        // constructor argument, have a host containing a space, use port 0, or have a blank id.
        List<Endpoint> eps = Arrays.asList(
                x, null,
                ep("off", 0, HealthState.HEALTHY).withEnabled(false),
                new Endpoint("norec", "norec.example.com", 25565, "n", true, 0, false),
                new Endpoint("badhost", "bad host", 25565, "b", true, 0, true),
                new Endpoint("badport", "ok.example.com", 0, "b", true, 0, true),
                new Endpoint(" ", "blank.example.com", 25565, "b", true, 0, true),
                y, z);
        long before = System.currentTimeMillis();
        PreEntryResponse r = run(new PreEntryService(c), eps);
        long after = System.currentTimeMillis();
        // Sorting is by order ascending and stable: y has order 1, then x and z share order 2 and
        // keep their input order.
        assertEquals(List.of("y", "x", "z"), ids(c.seen));
        assertTrue(r.isSuccess());
        assertEquals(List.of("y", "x", "z"), ids(r.availableEndpoints));
        assertEquals("y", r.recommendedEndpointId);
        assertEquals("y.example.com", r.recommendedHost);
        assertEquals(25565, r.recommendedPort);
        assertEquals("SCORE", r.recommendationReason);
        assertEquals(PreEntryProtocol.PROTOCOL_VERSION, r.protocolVersion);
        assertEquals(List.of("0.1.0", "1.21.1", "NEOFORGE"), List.of(r.modVersion, r.minecraftVersion, r.loaderType));
        // expiresAt is the call time plus 30000 ms, bounded by the clock readings taken before and
        // after.
        assertTrue(r.expiresAt >= before + 30_000 && r.expiresAt <= after + 30_000);
    }

    @Test
    void noEligibleEndpointOrEmptyStrategyGivesNoAvailable() {
        // A strategy that throws proves the null, empty and all-filtered cases return
        // NO_AVAILABLE_ENDPOINT without consulting it.
        RecommendationStrategy never = l -> { throw new AssertionError("strategy must not run"); };
        assertEquals(PreEntryErrorCode.NO_AVAILABLE_ENDPOINT, run(new PreEntryService(never), null).errorCode);
        assertEquals(PreEntryErrorCode.NO_AVAILABLE_ENDPOINT, run(new PreEntryService(never), List.of()).errorCode);
        PreEntryResponse r = run(new PreEntryService(never), List.of(ep("a", 1, HealthState.HEALTHY).withEnabled(false)));
        assertEquals(PreEntryErrorCode.NO_AVAILABLE_ENDPOINT, r.errorCode);
        assertFalse(r.isSuccess());
        // A strategy that returns empty is reported the same way as having no eligible endpoint.
        assertEquals(PreEntryErrorCode.NO_AVAILABLE_ENDPOINT,
                run(new PreEntryService(l -> Optional.empty()), List.of(ep("a", 1, HealthState.HEALTHY))).errorCode);
    }

    @Test
    void requestErrorsAreReportedBeforeStrategyRuns() {
        RecommendationStrategy never = l -> { throw new AssertionError("strategy must not run"); };
        PreEntryService s = new PreEntryService(never);
        List<Endpoint> eps = List.of(ep("a", 1, HealthState.HEALTHY));
        assertEquals(PreEntryErrorCode.INVALID_REQUEST, s.recommend(null, eps, "m", "v", "l").errorCode);
        PreEntryRequest blankVersion = req();
        blankVersion.protocolVersion = "  ";
        assertEquals(PreEntryErrorCode.INVALID_REQUEST, s.recommend(blankVersion, eps, "m", "v", "l").errorCode);
        PreEntryRequest otherVersion = req();
        otherVersion.protocolVersion = "2";
        // Any version other than the server's gets PROTOCOL_VERSION_MISMATCH, and the response
        // reports "1", not the requested "2".
        PreEntryResponse mismatch = s.recommend(otherVersion, eps, "m", "v", "l");
        assertEquals(PreEntryErrorCode.PROTOCOL_VERSION_MISMATCH, mismatch.errorCode);
        assertFalse(mismatch.isSuccess());
        assertEquals("1", mismatch.protocolVersion);
        PreEntryRequest noAddress = req();
        noAddress.vanillaServerAddress = " ";
        // A blank vanillaServerAddress is also an INVALID_REQUEST, and null strategies are refused
        // by both the constructor and the setter.
        assertEquals(PreEntryErrorCode.INVALID_REQUEST, s.recommend(noAddress, eps, "m", "v", "l").errorCode);
        assertThrows(IllegalArgumentException.class, () -> new PreEntryService(null));
        assertThrows(IllegalArgumentException.class, () -> s.setStrategy(null));
    }

    @Test
    void conservativeModeKeepsOnlyHealthyUnlessNoneHealthy() {
        PlayerCountRecalibrator rec = new PlayerCountRecalibrator(new ActivePlayerTracker());
        Capture c = new Capture();
        PreEntryService s = new PreEntryService(c, rec);
        List<Endpoint> mixed = List.of(ep("a", 1, HealthState.UNKNOWN), ep("b", 2, HealthState.HEALTHY),
                ep("c", 3, HealthState.DEGRADED), ep("d", 4, HealthState.HEALTHY));
        // With the recalibrator IDLE, no health filter applies and the strategy sees all four in
        // order.
        run(s, mixed); // IDLE: not conservative, everything passes
        assertEquals(List.of("a", "b", "c", "d"), ids(c.seen));

        // A failed recalibration turns on conservative mode, so the strategy gets only the HEALTHY
        // b and d. availableEndpoints still lists all four.
        rec.recalibrate(null); // FAILED -> conservative
        PreEntryResponse r = run(s, mixed);
        assertEquals(List.of("b", "d"), ids(c.seen));
        assertEquals("b", r.recommendedEndpointId);
        assertEquals(List.of("a", "b", "c", "d"), ids(r.availableEndpoints), "available lists the pre-filter set");

        // When no entry is HEALTHY, the conservative filter falls back to the full list rather
        // than leaving nothing.
        run(s, List.of(ep("a", 1, HealthState.UNKNOWN), ep("c", 2, HealthState.UNHEALTHY)));
        assertEquals(List.of("a", "c"), ids(c.seen), "no HEALTHY entry: full list kept");

        // An empty set is a successful recalibration, which resets to IDLE and ends the health
        // filtering.
        rec.recalibrate(List.of());
        run(s, mixed);
        assertEquals(4, c.seen.size(), "back to IDLE after a successful recalibration");
    }

    @Test
    void probeDropsUnreachableButKeepsAllWhenNoneAnswers() {
        Capture c = new Capture();
        List<Integer> timeouts = new CopyOnWriteArrayList<>();
        // Records each timeout the service passes in a concurrent list, and reports hosts starting
        // with "b" as unreachable.
        IEndpointProbe probe = (host, port, timeout) -> {
            timeouts.add(timeout);
            return !host.startsWith("b");
        };
        // A null recalibrator and a null tracker turn those steps off, leaving only the probe
        // filter.
        PreEntryService s = new PreEntryService(c, null, null, probe);
        List<Endpoint> eps = List.of(ep("c", 3, HealthState.UNKNOWN), ep("b", 2, HealthState.HEALTHY), ep("a", 1, HealthState.UNKNOWN));
        PreEntryResponse r = run(s, eps);
        // The strategy input drops b but stays sorted by order, availableEndpoints keeps b, and
        // each of the three probes got a timeout of 1000.
        assertEquals(List.of("a", "c"), ids(c.seen));
        assertEquals(List.of("a", "b", "c"), ids(r.availableEndpoints));
        assertEquals(List.of(1000, 1000, 1000), timeouts);

        // When no endpoint answers, the probe result is ignored and the full list goes to the
        // strategy.
        run(new PreEntryService(c, null, null, (h, p, t) -> false), eps);
        assertEquals(List.of("a", "b", "c"), ids(c.seen), "all unreachable: full list kept");
    }

    @Test
    void livePlayerCountsAreMergedIntoCopies() {
        ActivePlayerTracker tracker = new ActivePlayerTracker();
        tracker.join("a", "p1");
        tracker.join("a", "p2");
        Endpoint a = ep("a", 1, HealthState.HEALTHY);
        Endpoint b = new Endpoint("b", "b.example.com", 25565, "b", true, 2, true, 0, BandwidthType.SHARED, 3, HealthState.HEALTHY);
        Endpoint c = ep("c", 3, HealthState.HEALTHY);
        Capture cap = new Capture();
        // The tracker has two players on a and none elsewhere. The copy of a shows 2, and b's
        // configured 3 is replaced by 0. c already shows 0, so the same instance is passed on.
        PreEntryResponse r = run(new PreEntryService(cap, null, tracker, null), List.of(a, b, c));
        assertEquals(2, cap.seen.get(0).getActivePlayers());
        assertEquals(0, cap.seen.get(1).getActivePlayers(), "tracker count replaces configured count");
        assertSame(c, cap.seen.get(2), "unchanged count reuses the original");
        assertEquals(0, a.getActivePlayers(), "originals are not mutated");
        // The pick is a copy of a that differs only in player count, yet it counts as owned, and
        // availableEndpoints holds the originals.
        assertTrue(r.isSuccess(), "a copy differing only in player count is still owned");
        assertEquals("a", r.recommendedEndpointId);
        assertSame(a, r.availableEndpoints.get(0));
    }

    @Test
    void strategyResultMustBeOwnedByConfiguration() {
        List<Endpoint> eps = List.of(ep("a", 1, HealthState.HEALTHY));
        Endpoint foreign = ep("zzz", 1, HealthState.HEALTHY);
        Endpoint sameIdOtherHost = new Endpoint("a", "evil.example.com", 25565, "a", true, 1, true);
        Endpoint sameIdOtherPort = new Endpoint("a", "a.example.com", 25566, "a", true, 1, true);
        // A pick is owned only when id, host and port all match a configured endpoint. An unknown
        // id, or the right id with another host or port, gives RECOMMENDATION_NOT_OWNED with no
        // host filled in.
        for (Endpoint e : List.of(foreign, sameIdOtherHost, sameIdOtherPort)) {
            PreEntryResponse r = run(new PreEntryService(l -> Optional.of(e)), eps);
            assertEquals(PreEntryErrorCode.RECOMMENDATION_NOT_OWNED, r.errorCode, e.toString());
            assertNull(r.recommendedHost);
        }
    }
}
