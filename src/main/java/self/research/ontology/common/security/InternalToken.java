package self.research.ontology.common.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Checks the token that internal callers present. */
public final class InternalToken {

    /** The value that stands in when no token is configured; it never matches. */
    private static final String PLACEHOLDER = "INTERNAL_TOKEN_PLACEHOLDER";

    private InternalToken() {
    }

    /** True only when a real token is configured and the presented one equals it. */
    public static boolean matches(String configured, String presented) {
        if (configured == null || configured.isBlank() || configured.equals(PLACEHOLDER) || presented == null)
            return false;
        return MessageDigest.isEqual(configured.getBytes(StandardCharsets.UTF_8),
                presented.getBytes(StandardCharsets.UTF_8));
    }
}
