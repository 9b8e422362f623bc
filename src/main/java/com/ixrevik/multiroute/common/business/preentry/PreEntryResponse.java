/*
 * Response body for a pre-entry request, built in one of three ways. The recommendation
 * constructor copies id, host and port from the chosen Endpoint, with reason SCORE and a
 * caller-supplied expiry. error() yields a failure carrying only the version, a code and a
 * message. probeOk() yields a success with reason PROBE and no recommended endpoint.
 */
package com.ixrevik.multiroute.common.business.preentry;

import com.ixrevik.multiroute.common.business.endpoint.Endpoint;

import java.util.List;

/**
 * 预进入协议响应体。纯数据实体，不持有任何 Minecraft API；序列化由通讯层负责。
 */
public final class PreEntryResponse {

    public String protocolVersion;
    public String modVersion;
    public String minecraftVersion;
    public String loaderType;

    public String recommendedEndpointId;
    public String recommendedHost;
    /**
     * Stays 0 for error and probe responses, which set no recommended endpoint.
     */
    public int recommendedPort;
    /** 推荐原因：推荐响应为 SCORE，探测响应为 PROBE。 */
    public String recommendationReason;
    /** 绝对过期时间戳（毫秒）。 */
    public long expiresAt;

    /**
     * Defaults to OK, so an object from the no-argument constructor that never gets a code reads
     * as successful.
     */
    public PreEntryErrorCode errorCode = PreEntryErrorCode.OK;
    public String errorMessage;

    /** 服务端可推荐入口集合的快照（纯数据）。 */
    public List<Endpoint> availableEndpoints;

    public PreEntryResponse() {
    }

    public PreEntryResponse(String protocolVersion,
                            String modVersion,
                            String minecraftVersion,
                            String loaderType,
                            Endpoint recommended,
                            long expiresAt) {
        this.protocolVersion = protocolVersion;
        this.modVersion = modVersion;
        this.minecraftVersion = minecraftVersion;
        this.loaderType = loaderType;
        // The recommended endpoint is dereferenced without a check, so it must be non-null.
        this.recommendedEndpointId = recommended.getId();
        this.recommendedHost = recommended.getHost();
        this.recommendedPort = recommended.getPort();
        this.recommendationReason = "SCORE";
        this.expiresAt = expiresAt;
        this.errorCode = PreEntryErrorCode.OK;
    }

    /** 构造错误响应。 */
    public static PreEntryResponse error(PreEntryErrorCode code, String message) {
        PreEntryResponse response = new PreEntryResponse();
        response.protocolVersion = PreEntryProtocol.PROTOCOL_VERSION;
        // A null code becomes INTERNAL_ERROR, so an error response never reads as successful
        // through isSuccess.
        response.errorCode = (code == null) ? PreEntryErrorCode.INTERNAL_ERROR : code;
        response.errorMessage = message;
        return response;
    }

    /**
     * 构造成功探测响应。仅表达该入口应答预进入协议且版本一致，不携带推荐入口；
     * 错误码为 {@link PreEntryErrorCode#OK}，并给出过期时间。
     */
    public static PreEntryResponse probeOk() {
        PreEntryResponse response = new PreEntryResponse();
        response.protocolVersion = PreEntryProtocol.PROTOCOL_VERSION;
        response.recommendationReason = "PROBE";
        response.errorCode = PreEntryErrorCode.OK;
        // Example: built at time t, the probe reply expires at t + 30000 ms.
        response.expiresAt = System.currentTimeMillis() + PreEntryProtocol.RECOMMENDATION_TTL_MS;
        return response;
    }

    public boolean isSuccess() {
        // A null code counts as success alongside OK, which covers deserialized responses that
        // lack the field. Any other code is a failure.
        return errorCode == null || errorCode == PreEntryErrorCode.OK;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getModVersion() {
        return modVersion;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public String getLoaderType() {
        return loaderType;
    }

    public String getRecommendedEndpointId() {
        return recommendedEndpointId;
    }

    public String getRecommendedHost() {
        return recommendedHost;
    }

    public int getRecommendedPort() {
        return recommendedPort;
    }

    public String getRecommendationReason() {
        return recommendationReason;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public PreEntryErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Left null by error() and probeOk(); only the recommendation path in PreEntryService fills
     * it.
     */
    public List<Endpoint> getAvailableEndpoints() {
        return availableEndpoints;
    }
}
