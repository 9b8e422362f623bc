/*
 * Picks an endpoint using live traffic per endpoint from the load provider. UNHEALTHY candidates
 * are dropped unless none remain. Each remaining one is scored from its health, its share of free
 * capacity given the reported Mbps, and its bandwidth type, and the highest score wins with the
 * lower order breaking ties. Load is fetched once per recommend call and looked up by endpoint id,
 * so an endpoint missing from the map counts as carrying no traffic.
 */
package com.ixrevik.multiroute.common.business.recommendation;

import com.ixrevik.multiroute.common.business.endpoint.BandwidthType;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.endpoint.HealthState;
import com.ixrevik.multiroute.common.platform.server.IEndpointLoadProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 基于实时业务负载（Mbps）的智能推荐策略。
 *
 * 核心目标：让可用空间最大（负载越低，空间越大）的线路优先被推荐。
 *
 * 规则：
 * 1. 健康状态优先：HEALTHY > DEGRADED > UNHEALTHY（UNHEALTHY 仅在无其他候选时使用）。
 * 2. 可用空间：空间比例越大得分越高，压过带宽倾斜。
 * 3. 独享带宽：略优于共享带宽作平局倾斜。
 * 4. 无实时负载数据的线路按 0 Mbps 计；容量上限未知的线路按"空间未知"中性估算。
 */
public final class TrafficAwareRecommendationStrategy implements RecommendationStrategy {

    public static final int HEALTH_WEIGHT = 10_000;
    /** 空间上限缩放：空间比例(0~1)×此值。 */
    public static final int HEADROOM_SCALE = 1000;
    /**
     * Headroom tops out at 1000 and bandwidth adds at most 50, so together they stay below one
     * health step of 10000 and never outweigh a difference in health.
     */
    public static final int BANDWIDTH_WEIGHT = 50;
    /**
     * 未知容量的中性空间估算：空间比例按 0.5 计。
     */
    public static final double UNKNOWN_CAPACITY_HEADROOM_RATIO = 0.5D;

    /**
     * May be null, in which case every endpoint is scored as if it carries 0 Mbps.
     */
    private final IEndpointLoadProvider loadProvider;

    public TrafficAwareRecommendationStrategy(IEndpointLoadProvider loadProvider) {
        this.loadProvider = loadProvider;
    }

    @Override
    public Optional<Endpoint> recommend(List<Endpoint> endpoints) {
        if (endpoints == null || endpoints.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Double> loads = loadProvider == null
                ? Collections.<String, Double>emptyMap()
                : loadProvider.currentMbpsByEndpoint();
        // A provider that returns null is treated the same as one that returns no data.
        if (loads == null) {
            loads = Collections.emptyMap();
        }

        List<Endpoint> pool = new ArrayList<>();
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null && endpoint.getHealthState() != HealthState.UNHEALTHY) {
                pool.add(endpoint);
            }
        }
        if (pool.isEmpty()) {
            // 全部不健康时兜底，列表本身非空。
            for (Endpoint endpoint : endpoints) {
                if (endpoint != null) {
                    pool.add(endpoint);
                }
            }
        }

        Endpoint best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Endpoint endpoint : pool) {
            if (endpoint == null) {
                continue;
            }
            Double load = loads.get(endpoint.getId());
            // Example of a tie: HEALTHY SHARED at 25 of 100 Mbps scores 20000 + 750 = 20750.
            // HEALTHY DEDICATED at 30 of 100 Mbps scores 20000 + 700 + 50, the same 20750, so the
            // lower order wins.
            double score = score(endpoint, load == null ? 0D : load);
            if (best == null
                    || score > bestScore
                    || (score == bestScore && endpoint.getOrder() < best.getOrder())) {
                best = endpoint;
                bestScore = score;
            }
        }
        return best == null ? Optional.empty() : Optional.of(best);
    }

    double score(Endpoint endpoint, double currentMbps) {
        int health = healthScore(endpoint.getHealthState());
        int bandwidth = bandwidthScore(endpoint.getBandwidthType());
        int headroom = headroomScore(endpoint, currentMbps);
        return (health * HEALTH_WEIGHT)
                + headroom
                + (bandwidth * BANDWIDTH_WEIGHT);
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
     * 可用空间得分：空间比例越大得分越高。
     * 容量上限未知（<=0）时给中性估算。
     */
    static int headroomScore(Endpoint endpoint, double currentMbps) {
        int maxMbps = endpoint.getMaxMbps();
        double ratio;
        // Negative loads count as 0 and the ratio is clamped to 0..1, so an endpoint above its
        // limit scores 0 rather than a negative value; for example 120 of 100 Mbps gives 0.
        // Unknown capacity always gives 500.
        if (maxMbps > 0) {
            double used = Math.max(0D, currentMbps);
            ratio = Math.max(0D, Math.min(1D, 1D - (used / maxMbps)));
        } else {
            ratio = UNKNOWN_CAPACITY_HEADROOM_RATIO;
        }
        return (int) Math.round(ratio * HEADROOM_SCALE);
    }
}
