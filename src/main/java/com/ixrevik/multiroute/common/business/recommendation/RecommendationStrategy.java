/*
 * Contract for choosing one endpoint from a candidate list, returning empty when none is chosen.
 */
package com.ixrevik.multiroute.common.business.recommendation;

import com.ixrevik.multiroute.common.business.endpoint.Endpoint;

import java.util.List;
import java.util.Optional;

/**
 * 推荐策略：在健康状态 / 带宽类型 / 容量空间之间做出选择。
 */
public interface RecommendationStrategy {

    Optional<Endpoint> recommend(List<Endpoint> endpoints);
}
