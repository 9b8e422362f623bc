/*
 * Checks decoded pre-entry requests and responses and reports the first rule that fails as a
 * PreEntryErrorCode. OK comes back only when every check passes, and nothing is thrown, so callers
 * branch on the returned code.
 */
package com.ixrevik.multiroute.common.business.preentry;

import com.ixrevik.multiroute.common.business.endpoint.EndpointValidator;

/**
 * 预进入请求 / 响应最小校验器。
 */
public final class PreEntryValidator {

    private PreEntryValidator() {}

    public static PreEntryErrorCode validateRequest(PreEntryRequest request) {
        if (request == null) {
            return PreEntryErrorCode.INVALID_REQUEST;
        }
        // A missing or blank version is reported as INVALID_REQUEST, not as a version mismatch,
        // because this check runs first.
        if (isBlank(request.getProtocolVersion())) {
            return PreEntryErrorCode.INVALID_REQUEST;
        }
        if (!PreEntryProtocol.PROTOCOL_VERSION.equals(request.getProtocolVersion())) {
            return PreEntryErrorCode.PROTOCOL_VERSION_MISMATCH;
        }
        if (isBlank(request.getVanillaServerAddress())) {
            return PreEntryErrorCode.INVALID_REQUEST;
        }
        return PreEntryErrorCode.OK;
    }

    public static PreEntryErrorCode validateResponse(PreEntryResponse response) {
        if (response == null) {
            return PreEntryErrorCode.INVALID_RESPONSE;
        }
        // Unlike the request path there is no blank check here, so a null version yields
        // PROTOCOL_VERSION_MISMATCH.
        if (!PreEntryProtocol.PROTOCOL_VERSION.equals(response.getProtocolVersion())) {
            return PreEntryErrorCode.PROTOCOL_VERSION_MISMATCH;
        }
        if (isBlank(response.getRecommendedEndpointId())) {
            return PreEntryErrorCode.INVALID_RESPONSE;
        }
        if (!EndpointValidator
                .isValid(response.getRecommendedHost(), response.getRecommendedPort())) {
            return PreEntryErrorCode.INVALID_RESPONSE;
        }
        if (isBlank(response.getRecommendationReason())) {
            return PreEntryErrorCode.INVALID_RESPONSE;
        }
        return PreEntryErrorCode.OK;
    }

    private static boolean isBlank(String value) {
        // Strings of only whitespace, such as "  ", count as blank.
        return value == null || value.trim().length() == 0;
    }
}
