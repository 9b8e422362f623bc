/*
 * Swaps PreEntryService between the scoring and traffic strategies by name and reports which one
 * was last selected.
 */
package com.ixrevik.multiroute.forge.core.mod;

import com.ixrevik.multiroute.common.business.preentry.PreEntryService;
import com.ixrevik.multiroute.common.business.recommendation.RecommendationStrategy;

public final class RecommendationStrategyManager {
    public static final String TRAFFIC = "traffic";
    public static final String SCORING = "scoring";

    private final PreEntryService service;
    private final RecommendationStrategy scoringStrategy;
    private final RecommendationStrategy trafficStrategy;

    /**
     * volatile so a name set by one thread is visible to readers on another, and it starts at
     * "traffic" to match the service's initial strategy.
     */
    private volatile String currentName;

    public RecommendationStrategyManager(PreEntryService service, RecommendationStrategy scoringStrategy,
                                         RecommendationStrategy trafficStrategy) {
        if (service == null) {
            throw new IllegalArgumentException("预进入服务不能为空");
        }
        if (scoringStrategy == null || trafficStrategy == null) {
            throw new IllegalArgumentException("推荐策略不能为空");
        }
        this.service = service;
        this.scoringStrategy = scoringStrategy;
        this.trafficStrategy = trafficStrategy;
        this.currentName = TRAFFIC;
    }

    /**
     * Matching ignores case, so "Scoring" selects scoring and returns true. null or an unknown
     * name returns false and changes nothing. The service is updated before the name, and the two
     * writes are not atomic together.
     */
    public boolean switchTo(String name) {
        if (TRAFFIC.equalsIgnoreCase(name)) {
            service.setStrategy(trafficStrategy);
            currentName = TRAFFIC;
            return true;
        } else if (SCORING.equalsIgnoreCase(name)) {
            service.setStrategy(scoringStrategy);
            currentName = SCORING;
            return true;
        }
        return false;
    }

    public String current() {
        return currentName;
    }
}
