/*
 * Server-side selection of one endpoint to recommend for a pre-entry request. recommend validates
 * the request and narrows the configured list to eligible entries sorted by order. It then
 * optionally keeps only healthy entries while the recalibrator is conservative, optionally drops
 * entries the probe reports unreachable, and overlays live player counts. Next it lets the current
 * strategy pick and checks that pick against the original configured list, then builds a response
 * that expires after the protocol TTL. The recalibrator, tracker and probe may each be null, which
 * skips that stage.
 */
package com.ixrevik.multiroute.common.business.preentry;

import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.endpoint.EndpointValidator;
import com.ixrevik.multiroute.common.business.endpoint.HealthState;
import com.ixrevik.multiroute.common.business.recommendation.RecommendationStrategy;
import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.common.business.statistics.PlayerCountRecalibrator;
import com.ixrevik.multiroute.common.platform.server.IEndpointProbe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 预进入推荐编排服务：对服务端权威配置做 过滤 -> 可选保守回退 -> 可选探测 -> 合并实时人数 -> 推荐 -> 归属校验。
 * <p>
 * 纯业务类：不引用任何 Minecraft / 通讯层 API；策略字段为 volatile，可在运行时替换。
 */
public final class PreEntryService {

    private static final Logger LOGGER = Logger.getLogger("multiroute");

    /**
     * Volatile, so a strategy set on one thread is seen by the next recommend call on another.
     * Each call reads the field once, when picking.
     */
    private volatile RecommendationStrategy strategy;
    private final PlayerCountRecalibrator recalibrator;
    private final ActivePlayerTracker playerTracker;
    private final IEndpointProbe probe;

    /**
     * Without recalibrator, tracker or probe, recommend only filters, sorts and asks the strategy.
     */
    public PreEntryService(RecommendationStrategy strategy) {
        this(strategy, null);
    }

    public PreEntryService(RecommendationStrategy strategy, PlayerCountRecalibrator recalibrator) {
        this(strategy, recalibrator, null, null);
    }

    public PreEntryService(RecommendationStrategy strategy, PlayerCountRecalibrator recalibrator,
                           ActivePlayerTracker playerTracker, IEndpointProbe probe) {
        // Null is refused both here and in setStrategy, so recommend can call the strategy without
        // a check.
        if (strategy == null) {
            throw new IllegalArgumentException("推荐策略不能为空");
        }
        this.strategy = strategy;
        this.recalibrator = recalibrator;
        this.playerTracker = playerTracker;
        this.probe = probe;
    }

    public void setStrategy(RecommendationStrategy strategy) {
        if (strategy == null) {
            throw new IllegalArgumentException("推荐策略不能为空");
        }
        this.strategy = strategy;
    }

    public RecommendationStrategy getStrategy() {
        return strategy;
    }

    /**
     * 对请求产出推荐响应。
     * <p>
     * 流程：请求校验 -> 过滤（enabled / allowRecommendation / 合法性，按 order 稳定排序）
     * -> [保守回退] -> [可达探测] -> [合并实时人数] -> 推荐 -> 归属校验（防注入未配置入口）
     * -> 构造带 TTL 的响应。失败一律返回错误码响应，绝不返回未配置入口。
     *
     * @param request          请求体
     * @param endpoints        服务端权威入口集合（纯数据）
     * @param modVersion       服务端模组版本
     * @param minecraftVersion 服务端当前 Minecraft 版本
     * @param loaderType       服务端加载器类型标识
     * @return 推荐响应，永不为 {@code null}
     */
    public PreEntryResponse recommend(PreEntryRequest request,
                                      List<Endpoint> endpoints,
                                      String modVersion,
                                      String minecraftVersion,
                                      String loaderType) {
        // Invalid requests stop here, before any endpoint is filtered or probed.
        PreEntryErrorCode requestError = PreEntryValidator.validateRequest(request);
        if (requestError != PreEntryErrorCode.OK) {
            return PreEntryResponse.error(requestError, "预进入请求非法");
        }

        // eligible is kept apart from pool because the response snapshot uses the eligible list,
        // not the healthy-only, reachable-only or player-adjusted versions.
        List<Endpoint> eligible = collectEligible(endpoints);
        List<Endpoint> pool = eligible;

        // 保守模式：仅保留健康入口（无健康入口时保留全集）
        if (isConservativeMode()) {
            // Example: eligible A (HEALTHY), B (another state), C (HEALTHY) becomes A, C. If none
            // is HEALTHY, all three stay.
            pool = conservativeFilter(pool);
        }

        // 可达探测：本次推荐排除不可达入口；全部不可达时保留全集
        pool = filterReachable(pool);

        // This list can only be empty here if eligible was already empty, because both filters
        // return their input rather than an empty list.
        if (pool.isEmpty()) {
            return PreEntryResponse.error(PreEntryErrorCode.NO_AVAILABLE_ENDPOINT,
                    "没有可用且允许推荐的候选入口");
        }

        // 推荐前将实时在线人数合并进入口副本
        pool = mergeActivePlayers(pool);

        // The strategy sees the player-adjusted list, so the pick may be a copy made by
        // withActivePlayers rather than an object from the configured list.
        Optional<Endpoint> picked = strategy.recommend(pool);
        if (!picked.isPresent()) {
            return PreEntryResponse.error(PreEntryErrorCode.NO_AVAILABLE_ENDPOINT,
                    "推荐策略未返回可用入口");
        }
        // Ownership is checked by id, host and port against the full endpoints argument, not by
        // object identity, because the pick may be a copy.
        Endpoint chosen = picked.get();

        // 推荐结果必须属于服务端当前配置（防止注入未配置入口）
        if (!isOwned(endpoints, chosen)) {
            return PreEntryResponse.error(PreEntryErrorCode.RECOMMENDATION_NOT_OWNED,
                    "推荐入口不属于服务端当前配置");
        }

        // Expiry is absolute: the current time plus 30000 ms.
        long expiresAt = System.currentTimeMillis() + PreEntryProtocol.RECOMMENDATION_TTL_MS;
        PreEntryResponse response = new PreEntryResponse(
                PreEntryProtocol.PROTOCOL_VERSION, modVersion, minecraftVersion, loaderType, chosen, expiresAt);
        // 附带可推荐入口快照（纯数据）
        response.availableEndpoints = new ArrayList<Endpoint>(eligible);
        return response;
    }

    /**
     * Drops null, disabled, non-recommendable and invalid entries. A null endpoints list yields an
     * empty list, which recommend turns into NO_AVAILABLE_ENDPOINT.
     */
    private static List<Endpoint> collectEligible(List<Endpoint> endpoints) {
        List<Endpoint> eligible = new ArrayList<Endpoint>();
        if (endpoints == null) {
            return eligible;
        }
        for (Endpoint endpoint : endpoints) {
            if (endpoint == null) {
                continue;
            }
            if (!endpoint.isEnabled()) {
                continue;
            }
            if (!endpoint.isAllowRecommendation()) {
                continue;
            }
            if (!EndpointValidator.isValid(endpoint)) {
                // 跳过非法入口的推荐资格
                continue;
            }
            eligible.add(endpoint);
        }
        // 按 order 升序稳定排序
        Collections.sort(eligible, new Comparator<Endpoint>() {
            @Override
            public int compare(Endpoint a, Endpoint b) {
                // Collections.sort is stable, so entries with equal order keep their configured
                // order; e.g. orders 2, 1, 2 for A, B, C sort to B, A, C. Integer.compare avoids
                // the overflow a subtraction could give at extreme values.
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        return eligible;
    }

    private boolean isConservativeMode() {
        // Checked on every call, so conservative mode can switch on or off between requests.
        return recalibrator != null && recalibrator.isConservative();
    }

    /** 保守回退：仅保留 HEALTHY 入口；无健康入口时兜底返回全集 */
    private static List<Endpoint> conservativeFilter(List<Endpoint> eligible) {
        List<Endpoint> healthy = new ArrayList<Endpoint>();
        for (Endpoint e : eligible) {
            if (e != null && e.getHealthState() == HealthState.HEALTHY) {
                healthy.add(e);
            }
        }
        return healthy.isEmpty() ? eligible : healthy;
    }

    private List<Endpoint> filterReachable(List<Endpoint> eligible) {
        // With no probe configured or nothing to probe, the list passes through unchanged.
        if (probe == null || eligible == null || eligible.isEmpty()) {
            return eligible;
        }

        final int size = eligible.size();
        // Each thread writes only its own slot. Joining every thread before the flags are read
        // makes those writes visible to this thread.
        final boolean[] reachableFlags = new boolean[size];
        List<Thread> probeThreads = new ArrayList<Thread>();
        for (int index = 0; index < size; index++) {
            final Endpoint endpoint = eligible.get(index);
            // Null entries start no thread and keep a false flag, so they never enter the
            // reachable list.
            if (endpoint == null) {
                continue;
            }
            final int probeIndex = index;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Probes run concurrently, one thread per entry, so this stage waits for the
                    // slowest probe rather than for the sum of all of them.
                    boolean reachable = probe.isReachable(endpoint.getHost(), endpoint.getPort(), PreEntryProtocol.SERVER_PROBE_TIMEOUT_MS);
                    reachableFlags[probeIndex] = reachable;
                    if (!reachable) {
                        LOGGER.log(Level.FINE,
                                "[multiroute] 本次推荐排除不可达入口 {0}:{1}",
                                new Object[]{endpoint.getHost(), endpoint.getPort()});
                    }
                }
            }, "multiroute-endpoint-probe-" + probeIndex);
            // Daemon threads don't keep the JVM alive if shutdown starts while a probe is running.
            thread.setDaemon(true);
            thread.start();
            probeThreads.add(thread);
        }

        // join has no timeout, so this call waits until every probe has returned.
        for (Thread thread : probeThreads) {
            try {
                thread.join();
            } catch (InterruptedException ie) {
                // Restores the interrupt flag for callers. Because the flags may be only partly
                // written, they are ignored and the unfiltered list is used.
                Thread.currentThread().interrupt();
                // 中断时退化返回原列表
                return eligible;
            }
        }

        List<Endpoint> reachable = new ArrayList<Endpoint>();
        // Rebuilds in index order, which keeps the order-based sort. Example: A, B, C with flags
        // true, false, true gives A, C; all false falls back to A, B, C.
        for (int index = 0; index < size; index++) {
            if (reachableFlags[index]) {
                reachable.add(eligible.get(index));
            }
        }
        // 全部入口不可达时兜底返回全部入口
        return reachable.isEmpty() ? eligible : reachable;
    }

    /**
     * 在推荐算法读取前，将实时在线人数合并进各入口的副本；人数一致时沿用原对象。
     */
    private List<Endpoint> mergeActivePlayers(List<Endpoint> eligible) {
        if (playerTracker == null || eligible == null) {
            return eligible;
        }
        List<Endpoint> merged = new ArrayList<Endpoint>();
        for (Endpoint e : eligible) {
            if (e == null) {
                // Null positions are kept so the output stays aligned with its input.
                merged.add(null);
                continue;
            }
            // Example: a stored count of 5 with a tracker count of 7 gives a copy holding 7. If
            // the tracker reports 5, the original object is reused.
            int live = playerTracker.count(e.getId());
            merged.add(live == e.getActivePlayers() ? e : e.withActivePlayers(live));
        }
        return merged;
    }

    private static boolean isOwned(List<Endpoint> endpoints, Endpoint candidate) {
        if (endpoints == null || candidate == null) {
            return false;
        }
        String id = candidate.getId();
        for (Endpoint e : endpoints) {
            if (e == null) {
                continue;
            }
            // All three must match. A null id, or a matching id with a different host or port,
            // counts as not owned. The host is compared exactly here, unlike the trimmed,
            // lowercased key used by the merge service.
            if (id != null && id.equals(e.getId())
                    && e.getHost() != null && e.getHost().equals(candidate.getHost())
                    && e.getPort() == candidate.getPort()) {
                return true;
            }
        }
        return false;
    }
}
