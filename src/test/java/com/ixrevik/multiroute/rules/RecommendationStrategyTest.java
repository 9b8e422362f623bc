package com.ixrevik.multiroute.rules;

import static com.ixrevik.multiroute.common.business.endpoint.BandwidthType.DEDICATED;
import static com.ixrevik.multiroute.common.business.endpoint.BandwidthType.SHARED;
import static com.ixrevik.multiroute.common.business.endpoint.HealthState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.common.business.endpoint.BandwidthType;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.endpoint.HealthState;
import com.ixrevik.multiroute.common.business.recommendation.RecommendationStrategy;
import com.ixrevik.multiroute.common.business.recommendation.ScoringRecommendationStrategy;
import com.ixrevik.multiroute.common.business.recommendation.TrafficAwareRecommendationStrategy;
import java.util.*;
import org.junit.jupiter.api.Test;

class RecommendationStrategyTest {

    static Endpoint ep(String id, int order, HealthState h, BandwidthType t, int maxMbps, int players) {
        return new Endpoint(id, id + ".example.com", 25565, id, true, order, true, maxMbps, t, players, h);
    }

    static String pick(RecommendationStrategy s, Endpoint... eps) {
        return s.recommend(Arrays.asList(eps)).map(Endpoint::getId).orElse(null);
    }

    static final ScoringRecommendationStrategy SCORING = new ScoringRecommendationStrategy();

    static TrafficAwareRecommendationStrategy traffic(Map<String, Double> loads) {
        return new TrafficAwareRecommendationStrategy(() -> loads);
    }

    @Test
    void bothStrategiesHandleEmptyInputUnhealthyFallbackAndHealthDominance() {
        for (RecommendationStrategy s : List.of(SCORING, traffic(Map.of()))) {
            assertTrue(s.recommend(null).isEmpty());
            assertTrue(s.recommend(List.of()).isEmpty());
            assertTrue(s.recommend(Arrays.asList((Endpoint) null)).isEmpty());
            // UNHEALTHY skipped although it would outscore the DEGRADED one otherwise
            assertEquals("deg", pick(s, ep("unh", 0, UNHEALTHY, DEDICATED, 0, 0), ep("deg", 5, DEGRADED, SHARED, 0, 0)));
            // only UNHEALTHY (and nulls) left: they are used, lower order wins
            assertEquals("u2", pick(s, null, ep("u1", 2, UNHEALTHY, SHARED, 0, 0), ep("u2", 1, UNHEALTHY, SHARED, 0, 0)));
            // health outweighs bandwidth and capacity
            assertEquals("h", pick(s, ep("d", 0, DEGRADED, DEDICATED, 5000, 0), ep("h", 9, HEALTHY, SHARED, 0, 0)));
            // DEGRADED scores below UNKNOWN (and null health)
            assertEquals("unk", pick(s, ep("d", 0, DEGRADED, SHARED, 0, 0), ep("unk", 9, UNKNOWN, SHARED, 0, 0)));
            assertEquals("nul", pick(s, ep("d", 0, DEGRADED, SHARED, 0, 0), ep("nul", 9, null, SHARED, 0, 0)));
            // DEDICATED breaks a tie on otherwise equal endpoints
            assertEquals("ded", pick(s, ep("sh", 1, HEALTHY, SHARED, 0, 0), ep("ded", 2, HEALTHY, DEDICATED, 0, 0)));
            // equal score: lower order wins, equal order keeps the earlier entry
            assertEquals("lo", pick(s, ep("hi", 3, HEALTHY, SHARED, 0, 0), ep("lo", 1, HEALTHY, SHARED, 0, 0)));
            assertEquals("first", pick(s, ep("first", 1, HEALTHY, SHARED, 0, 0), ep("second", 1, HEALTHY, SHARED, 0, 0)));
        }
    }

    @Test
    void scoringSkipsOverloadedWhenAnotherFits() {
        // 30 players need 15 Mbps > 10: overloaded, even though its raw score (20995) beats 20000
        Endpoint over = ep("over", 1, HEALTHY, DEDICATED, 10, 30);
        assertEquals("fits", pick(SCORING, over, ep("fits", 2, HEALTHY, SHARED, 0, 0)));
        // exactly at capacity is not overloaded: 20 players * 0.5 = 10
        assertEquals("full", pick(SCORING, over, ep("full", 2, HEALTHY, SHARED, 10, 20)));
        // all overloaded: they compete on score (-5 beats -10)
        assertEquals("over", pick(SCORING, ep("worse", 0, HEALTHY, DEDICATED, 10, 40), over));
    }

    @Test
    void scoringCapacityTermWeighsHeadroomAndIgnoresNegativePlayers() {
        // 100 - 20 = 80 headroom beats 100 - 40 = 60
        assertEquals("roomy", pick(SCORING, ep("busy", 0, HEALTHY, SHARED, 100, 80), ep("roomy", 1, HEALTHY, SHARED, 100, 40)));
        // unknown capacity adds nothing: DEDICATED(1000) beats SHARED with 100 Mbps headroom
        assertEquals("ded", pick(SCORING, ep("sh", 0, HEALTHY, SHARED, 100, 0), ep("ded", 1, HEALTHY, DEDICATED, 0, 0)));
        // unbounded capacity can outweigh the bandwidth bonus
        assertEquals("big", pick(SCORING, ep("big", 1, HEALTHY, SHARED, 2000, 0), ep("ded", 0, HEALTHY, DEDICATED, 0, 0)));
        // negative player counts count as 0, not as extra room
        assertEquals("b", pick(SCORING, ep("a", 0, HEALTHY, SHARED, 10, -100), ep("b", 1, HEALTHY, SHARED, 20, 0)));
    }

    @Test
    void trafficAwareUsesLoadMapHeadroom() {
        Map<String, Double> loads = new HashMap<>();
        loads.put("busy", 80D);
        loads.put("light", 10D);
        assertEquals("light", pick(traffic(loads), ep("busy", 0, HEALTHY, SHARED, 100, 0), ep("light", 1, HEALTHY, SHARED, 100, 0)));
        // missing from the map counts as 0 Mbps: full headroom
        assertEquals("absent", pick(traffic(loads), ep("light", 0, HEALTHY, SHARED, 100, 0), ep("absent", 1, HEALTHY, SHARED, 100, 0)));
        // load above max clamps to 0 headroom (tie with exactly full -> order decides)
        loads.put("over", 300D);
        loads.put("full", 100D);
        assertEquals("over", pick(traffic(loads), ep("over", 1, HEALTHY, SHARED, 100, 0), ep("full", 2, HEALTHY, SHARED, 100, 0)));
        // unknown capacity is a neutral 500 whatever its load: beats 40% headroom, loses to 60%
        loads.put("unknown", 1e9);
        loads.put("p60", 60D);
        loads.put("p40", 40D);
        assertEquals("unknown", pick(traffic(loads), ep("p60", 0, HEALTHY, SHARED, 100, 0), ep("unknown", 1, HEALTHY, SHARED, 0, 0)));
        assertEquals("p40", pick(traffic(loads), ep("unknown", 0, HEALTHY, SHARED, 0, 0), ep("p40", 1, HEALTHY, SHARED, 100, 0)));
        // health dominates headroom: a fully loaded HEALTHY beats an idle DEGRADED DEDICATED
        assertEquals("full", pick(traffic(loads), ep("idle", 0, DEGRADED, DEDICATED, 100, 0), ep("full", 1, HEALTHY, SHARED, 100, 0)));
    }

    @Test
    void trafficAwareDedicatedBonusOnlyTipsCloseHeadroom() {
        Map<String, Double> loads = Map.of("ded4", 4D, "ded6", 6D);
        // 1000 vs 960 + 50
        assertEquals("ded4", pick(traffic(loads), ep("sh", 0, HEALTHY, SHARED, 100, 0), ep("ded4", 1, HEALTHY, DEDICATED, 100, 0)));
        // 1000 vs 940 + 50
        assertEquals("sh", pick(traffic(loads), ep("sh", 1, HEALTHY, SHARED, 100, 0), ep("ded6", 0, HEALTHY, DEDICATED, 100, 0)));
    }

    @Test
    void trafficAwareWithoutLoadDataTreatsEveryLoadAsZero() {
        Endpoint known = ep("known", 1, HEALTHY, SHARED, 100, 0);
        Endpoint unknown = ep("unknown", 0, HEALTHY, SHARED, 0, 0);
        // 1000 (no load) beats the neutral 500 for unknown capacity
        assertEquals("known", pick(new TrafficAwareRecommendationStrategy(() -> null), unknown, known));
        assertEquals("known", pick(new TrafficAwareRecommendationStrategy(null), unknown, known));
    }
}
