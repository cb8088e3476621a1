/*
 * Holds a lookup table from HTTP status codes to short display texts. Codes 200, 204, 206, 304,
 * 401 to 404 and 500 carry plain messages, while every other entry is tagged as unexpected. A code
 * missing from the table returns null from get, as with any HashMap.
 */
package com.evledor.offshore.ported;

import java.util.HashMap;
import java.util.Map;

public class HttpStatusMessages {
    /**
     * Filled by double-brace initialization, which creates an anonymous HashMap subclass and runs
     * the put calls in its instance initializer when the class loads.
     */
    public static Map<Integer, String> statusMessages = new HashMap<Integer, String>(){{
        // The success and partial-content codes come first, followed by not modified, the
        // account-related codes and the internal server error.
        put(200, "OK");
        put(204, "No content");
        put(206, "Partial content");
        put(304, "Not modified");
        // The 401 to 403 texts describe account conditions rather than the generic HTTP reason
        // phrases, so these codes read as a login, product or registration problem.
        put(401, "Invalid email or password");
        put(402, "Requires professional product");
        put(403, "Registration expired");
        put(404, "Not found");
        put(500, "Internal server error");
        // From here on each text ends in "(unexpected status)", which sets these entries apart
        // from the plain ones above.
        put(100, "Continue (unexpected status)");
        put(101, "Switching protocols (unexpected status)");
        put(102, "Processing WebDAV (unexpected status)");
        put(201, "Created (unexpected status)");
        put(202, "Accepted (unexpected status)");
        put(203, "Non-authoritative information (unexpected status)");
        put(205, "Reset content (unexpected status)");
        put(207, "Multi-status WebDAV (unexpected status)");
        put(208, "Already reported WebDAV (unexpected status)");
        put(226, "IM used (unexpected status)");
        put(300, "Multiple choices (unexpected status)");
        put(301, "Moved permanently (unexpected status)");
        put(302, "Found (unexpected status)");
        put(303, "See other (unexpected status)");
        put(305, "Use proxy (unexpected status)");
        put(306, "Switch proxy (unexpected status)");
        put(307, "Temporary redirect (unexpected status)");
        put(308, "Permanent redirect (unexpected status)");
        put(400, "Bad request (unexpected status)");
        put(405, "Method not allowed (unexpected status)");
        put(406, "Not acceptable (unexpected status)");
        put(407, "Proxy authentication required (unexpected status)");
        put(408, "Request timeout (unexpected status)");
        put(409, "Conflict (unexpected status)");
        put(410, "Gone (unexpected status)");
        put(411, "Length required (unexpected status)");
        put(412, "Precondition failed (unexpected status)");
        put(413, "Payload too large failed (unexpected status)");
        put(414, "URI too long (unexpected status)");
        put(415, "Unsupported media type (unexpected status)");
        put(416, "Range not satisfiable (unexpected status)");
        put(417, "Expectation failed (unexpected status)");
        put(418, "I'm a teapot (very unexpected status)");
        put(421, "Misdirected request (unexpected status)");
        put(422, "Unprocessable entity WebDAV (unexpected status)");
        put(423, "Locked WebDAV (unexpected status)");
        put(424, "Failed dependency (unexpected status)");
        put(426, "Upgrade required (unexpected status)");
        put(428, "Precondition required (unexpected status)");
        put(429, "Too many requests (unexpected status)");
        put(431, "Request header fields too large (unexpected status)");
        // Codes 440 through 499 here include non-standard, server-specific extensions alongside
        // the registered 451.
        put(440, "Login Timeout (unexpected status)");
        put(444, "No Response (unexpected status)");
        put(449, "Retry With (unexpected status)");
        put(450, "Blocked by Windows Parental Controls (unexpected status)");
        put(451, "Unavailable for legal reasons (unexpected status)");
        put(494, "Request Header Too Large (unexpected status)");
        put(495, "Cert Error (unexpected status)");
        put(496, "No Cert (unexpected status)");
        put(497, "HTTP to HTTPS (unexpected status)");
        put(498, "Token expired/invalid (unexpected status)");
        put(499, "Client Closed Request (unexpected status)");
        put(502, "Bad gateway (unexpected status)");
        put(503, "Service unavailable (unexpected status)");
        put(504, "Gateway timeout (unexpected status)");
        put(505, "HTTP version not supported (unexpected status)");
        put(506, "Variant also negotiates (unexpected status)");
        put(507, "Insufficient storage (unexpected status)");
        put(508, "Loop detected (unexpected status)");
        put(510, "Not extended (unexpected status)");
        put(511, "Network authentication required (unexpected status)");
    }
};
}
