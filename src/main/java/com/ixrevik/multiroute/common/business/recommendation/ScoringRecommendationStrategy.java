/*
 * Picks an endpoint in three passes over the candidates. It drops UNHEALTHY ones unless that
 * leaves none, then drops overloaded ones unless that leaves none, then keeps the one with the
 * highest score(). A score combines weighted health, bandwidth type and estimated spare capacity.
 * Equal scores go to the lower order value, and null entries are skipped in every pass.
 */
package com.ixrevik.multiroute.common.business.recommendation;

import com.ixrevik.multiroute.common.business.endpoint.BandwidthType;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.endpoint.HealthState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * 默认推荐策略。
 *
 * 排序规则：
 * 1. 健康状态优先：HEALTHY > DEGRADED > UNHEALTHY。
 * 2. 其次 DEDICATED 优先 SHARED。
 * 3. 按每玩家 0.5 Mbps 估算剩余容量计入得分；存在未过载候选时跳过过载节点。
 * 4. UNHEALTHY 节点在存在更健康的候选时彻底跳过。
 */
public final class ScoringRecommendationStrategy implements RecommendationStrategy {

    public static final int HEALTH_WEIGHT = 10_000;
    public static final int BANDWIDTH_WEIGHT = 1_000;
    public static final double MBPS_PER_PLAYER = 0.5D;

    @Override
    public Optional<Endpoint> recommend(List<Endpoint> endpoints) {
        if (endpoints == null || endpoints.isEmpty()) {
            return Optional.empty();
        }
        List<Endpoint> pool = new ArrayList<>();
        for (Endpoint endpoint : endpoints) {
            if (endpoint == null) {
                continue;
            }
            if (endpoint.getHealthState() == HealthState.UNHEALTHY) {
                continue;
            }
            pool.add(endpoint);
        }
        if (pool.isEmpty()) {
            // The fallback copies the original list including any nulls, which the later loops
            // skip.
            pool.addAll(endpoints);
        }
        List<Endpoint> notOverloaded = new ArrayList<>();
        for (Endpoint endpoint : pool) {
            if (endpoint == null) {
                continue;
            }
            if (!isOverloaded(endpoint)) {
                notOverloaded.add(endpoint);
            }
        }
        if (!notOverloaded.isEmpty()) {
            pool = notOverloaded;
        }
        Endpoint best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Endpoint endpoint : pool) {
            if (endpoint == null) {
                continue;
            }
            int score = score(endpoint);
            // Ties go to the smaller getOrder(); when the order is also equal, the earlier
            // candidate in the list is kept.
            if (best == null || score > bestScore
                    || (score == bestScore && endpoint.getOrder() < best.getOrder())) {
                best = endpoint;
                bestScore = score;
            }
        }
        return best == null ? Optional.empty() : Optional.of(best);
    }

    /**
     * Example: HEALTHY, DEDICATED, maxMbps 100 and 40 players give capacity 100 - 20 = 80, so the
     * score is 2*10000 + 1*1000 + 80 = 21080.
     */
    static int score(Endpoint endpoint) {
        int health = healthScore(endpoint.getHealthState());
        int bandwidth = bandwidthScore(endpoint.getBandwidthType());
        int capacity = capacityScore(endpoint);
        return (health * HEALTH_WEIGHT) + (bandwidth * BANDWIDTH_WEIGHT) + capacity;
    }

    static int healthScore(HealthState state) {
        if (state == HealthState.HEALTHY) {
            return 2;
        }
        if (state == HealthState.DEGRADED) {
            return -1;
        }
        return 0;
    }

    static int bandwidthScore(BandwidthType type) {
        return type == BandwidthType.DEDICATED ? 1 : 0;
    }

    /**
     * Unknown capacity (maxMbps <= 0) adds 0, and negative player counts are treated as 0. The
     * result turns negative once demand exceeds capacity; for example maxMbps 10 with 30 players
     * gives floor(10 - 15) = -5.
     */
    static int capacityScore(Endpoint endpoint) {
        int maxMbps = endpoint.getMaxMbps();
        if (maxMbps <= 0) {
            return 0;
        }
        double required = Math.max(0, endpoint.getActivePlayers()) * MBPS_PER_PLAYER;
        return (int) Math.floor(maxMbps - required);
    }

    static boolean isOverloaded(Endpoint endpoint) {
        int maxMbps = endpoint.getMaxMbps();
        if (maxMbps <= 0) {
            return false;
        }
        double required = Math.max(0, endpoint.getActivePlayers()) * MBPS_PER_PLAYER;
        // The comparison is strictly greater, so demand equal to capacity is not overloaded; for
        // example 20 players on 10 Mbps need exactly 10. Unknown capacity is never overloaded.
        return required > maxMbps;
    }
}
