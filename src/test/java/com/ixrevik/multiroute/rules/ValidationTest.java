/*
 * Checks the validation rules for pre-entry requests and responses, the host, port and id rules
 * for endpoints, and the server-name deduplication helpers. Each test calls the static validators
 * directly on hand-built objects and asserts the returned error code or result. The tests share no
 * state. resp() fills a PreEntryResponse field by field, so that one field at a time can be broken
 * while the others stay valid.
 */
package com.ixrevik.multiroute.rules;

import static com.ixrevik.multiroute.common.business.preentry.PreEntryErrorCode.*;
import static com.ixrevik.multiroute.common.business.endpoint.EndpointValidator.isValid;
import static com.ixrevik.multiroute.common.business.preentry.PreEntryValidator.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.endpoint.ServerNameNormalizer;
import com.ixrevik.multiroute.common.business.preentry.PreEntryRequest;
import com.ixrevik.multiroute.common.business.preentry.PreEntryResponse;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void requestChecksRunInOrder() {
        // A version of "1" with only the last argument set passes, so the three null arguments in
        // between are not required.
        assertEquals(OK, validateRequest(new PreEntryRequest("1", null, null, null, "a")));
        // version mismatch is reported before the missing address
        assertEquals(PROTOCOL_VERSION_MISMATCH, validateRequest(new PreEntryRequest("2", null, null, null, null)));
        // The version is compared without trimming, so " 1 " is a mismatch rather than version 1.
        assertEquals(PROTOCOL_VERSION_MISMATCH, validateRequest(new PreEntryRequest(" 1 ", null, null, null, "a")));
        // blank version is malformed, not a mismatch
        assertEquals(INVALID_REQUEST, validateRequest(new PreEntryRequest(null, null, null, null, "a")));
    }

    /**
     * Sets the public fields one by one so a test can break a single field; fields it does not set
     * keep the no-argument constructor's defaults.
     */
    static PreEntryResponse resp(String version, String id, String host, int port, String reason) {
        PreEntryResponse r = new PreEntryResponse();
        r.protocolVersion = version;
        r.recommendedEndpointId = id;
        r.recommendedHost = host;
        r.recommendedPort = port;
        r.recommendationReason = reason;
        return r;
    }

    @Test
    void responseChecksRunInOrder() {
        // A null response fails as malformed before any version check.
        assertEquals(INVALID_RESPONSE, validateResponse(null));
        assertEquals(OK, validateResponse(resp("1", "e", "h.example", 25565, "SCORE")));
        // The constructor that takes an endpoint also yields a valid response, here with the IPv6
        // literal "::1" as host and port 1, the bottom of the range.
        assertEquals(OK, validateResponse(new PreEntryResponse("1", "m", "v", "l",
                new Endpoint("e", "::1", 1, "e", true, 1, true), 0L)));
        // unlike requests, a missing or blank version is a mismatch
        for (String v : Arrays.asList(null, " ", "2")) {
            // With a wrong version, the null id, host and reason and port 0 are never reported,
            // which shows that the version is checked before the other fields.
            assertEquals(PROTOCOL_VERSION_MISMATCH, validateResponse(resp(v, null, null, 0, null)), "v=" + v);
        }
        // Each of these four breaks one field of an otherwise valid response: a blank id, a host
        // containing a space, port 0 and an empty reason.
        assertEquals(INVALID_RESPONSE, validateResponse(resp("1", " ", "h", 1, "SCORE")));
        assertEquals(INVALID_RESPONSE, validateResponse(resp("1", "e", "bad host", 1, "SCORE")));
        assertEquals(INVALID_RESPONSE, validateResponse(resp("1", "e", "h", 0, "SCORE")));
        assertEquals(INVALID_RESPONSE, validateResponse(resp("1", "e", "h", 1, "")));
        // a probe reply carries no recommendation
        assertEquals(INVALID_RESPONSE, validateResponse(PreEntryResponse.probeOk()));
    }

    @Test
    void endpointHostAndPortRules() {
        for (String ok : List.of("a", "example.com", "1.2.3.4", "a-b.c-d", "  padded.example  ")) {
            assertTrue(isValid(ok, 25565), ok);
        }
        // Null and blank hosts are rejected, as are leading, trailing or doubled dots, a leading
        // hyphen, an underscore, a space, a slash and non-ASCII letters.
        for (String bad : Arrays.asList(null, "", "   ", ".a", "a.", "a..b", "-a", "a_b", "a b", "ä.com", "a/b")) {
            assertFalse(isValid(bad, 25565), String.valueOf(bad));
        }
        // The accepted port range is 1 to 65535 inclusive.
        assertTrue(isValid("h", 1));
        assertTrue(isValid("h", 65535));
        assertFalse(isValid("h", 0));
        assertFalse(isValid("h", 65536));
        assertFalse(isValid("h", -1));
        // 253 characters is the longest accepted host, and 254 fails.
        String max = "a".repeat(253);
        assertTrue(isValid(max, 1));
        assertTrue(isValid(" " + max + " ", 1), "length is measured after trimming");
        assertFalse(isValid(max + "a", 1));
    }

    @Test
    void ipv6LiteralsSkipHostnameRules() {
        // A host containing colons is judged as an IPv6 literal instead of by hostname rules;
        // "1:2:3" and ":::" still fail.
        assertTrue(isValid("::1", 1));
        assertTrue(isValid("2001:db8::1", 25565));
        assertTrue(isValid(" fe80::1 ", 25565));
        assertFalse(isValid("1:2:3", 25565));
        assertFalse(isValid(":::", 25565));
        assertFalse(isValid("::1", 0), "port range still applies");
    }

    @Test
    void endpointValidityNeedsId() {
        // The name and flags do not affect validity, but a blank or null id fails, as does port
        // 70000.
        assertFalse(isValid((Endpoint) null));
        assertTrue(isValid(new Endpoint("e", "h", 1, null, false, 0, false)));
        assertFalse(isValid(new Endpoint(null, "h", 1, null, true, 0, true)));
        assertFalse(isValid(new Endpoint("  ", "h", 1, null, true, 0, true)));
        assertFalse(isValid(new Endpoint("e", "h", 70000, null, true, 0, true)));
    }

    @Test
    void uniquifyKeepsOrderAndSuffixesRepeats() {
        // Null gives an empty list. A repeated name gets " (2)", and a suffixed name that then
        // collides gets a further suffix, giving "A (2) (2)".
        assertEquals(List.of(), ServerNameNormalizer.uniquify(null));
        assertEquals(List.of("A", "A (2)", "A (2) (2)"), ServerNameNormalizer.uniquify(List.of("A", "A", "A (2)")));
        assertEquals(List.of("A", "B", "A (2)", "A (3)"), ServerNameNormalizer.uniquify(List.of("A", "B", "A", "A")));
        // Null and blank names both become "Server" before numbering, so they count as repeats of
        // the literal "Server".
        assertEquals(List.of("Server", "Server (2)", "Server (3)"), ServerNameNormalizer.uniquify(Arrays.asList(null, " ", "Server")));
        assertEquals(List.of(" A", "A"), ServerNameNormalizer.uniquify(List.of(" A", "A")), "names are not trimmed");
    }

    @Test
    void nextAvailableTrimsAndSkipsTakenNames() {
        // The wanted name and the taken names are compared trimmed, and null entries are skipped;
        // "A" and "A (2)" are taken, so the result is "A (3)".
        assertEquals("A", ServerNameNormalizer.nextAvailable(null, " A "));
        assertEquals("A (3)", ServerNameNormalizer.nextAvailable(Arrays.asList(" A ", null, "A (2)"), " A "));
        assertEquals("Server (2)", ServerNameNormalizer.nextAvailable(List.of("Server"), null));
        assertEquals("Server", ServerNameNormalizer.nextAvailable(List.of("server"), "  "), "comparison is case-sensitive");
    }
}
