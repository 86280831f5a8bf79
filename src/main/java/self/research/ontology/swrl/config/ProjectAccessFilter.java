/*
 * Guards requests under /api/swrl/{projectId} by asking the editor service, with the caller's own
 * Authorization header, to read that project's draft settings. A successful answer lets the
 * request through, and any failure becomes a JSON error response. Requests carrying a matching
 * internal token skip the check. Each success is remembered per credential and project for 30
 * seconds, so repeated calls avoid a round trip. The check is skipped entirely when configuration
 * turns it off, for OPTIONS requests, and for paths outside the project route.
 */
package self.research.ontology.swrl.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

import self.research.ontology.common.security.InternalToken;

/**
 * Verifies with the editor service that the caller may access the project
 * before SWRL project routes are served. Requests bearing the internal token
 * pass without a check.
 */
@Component
public class ProjectAccessFilter extends OncePerRequestFilter {

    private static final AntPathMatcher PATH = new AntPathMatcher();
    private static final String SWRL_PROJECT_ROUTE = "/api/swrl/{projectId}/**";

    /** Editor endpoint probed with the caller's credentials to verify project access. */
    private static final String EDITOR_ACCESS_PROBE = "/api/ontology/{projectId}/draft/settings";

    /** How long a successful check is remembered. */
    private static final long ALLOWED_FOR_MILLIS = 30_000L;

    private final RestTemplate editor;
    private final boolean enabled;
    private final String internalToken;
    /**
     * Maps the SHA-256 hex digest of an Authorization header, then ":", then the project id, to
     * the epoch millisecond until which that pair is allowed; the map is concurrent because
     * requests are filtered on many threads.
     */
    private final Map<String, Long> allowedUntil = new ConcurrentHashMap<>();

    @Autowired
    public ProjectAccessFilter(
            RestTemplateBuilder builder,
            @Value("${ontology.editor.service.url}") String editorServiceUrl,
            @Value("${swrl.access-check.enabled:true}") boolean enabled,
            @Value("${ontocode.internal.token:INTERNAL_TOKEN_PLACEHOLDER}") String internalToken) {
        // The client resolves the probe path against the editor service URL and gives up after 5
        // seconds connecting or 15 seconds reading, which lands in the 503 branch below.
        this(builder.rootUri(editorServiceUrl)
                .setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(15))
                .build(), enabled, internalToken);
    }

    /** Uses the given client to reach the editor service. */
    public ProjectAccessFilter(RestTemplate editor, boolean enabled, String internalToken) {
        this.editor = editor;
        this.enabled = enabled;
        this.internalToken = internalToken;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        return !enabled
                || HttpMethod.OPTIONS.matches(request.getMethod())
                || !PATH.match(SWRL_PROJECT_ROUTE, routeOf(request));
    }

    /** The request path within the application. */
    private static String routeOf(HttpServletRequest request) {
        return UrlPathHelper.defaultInstance.getPathWithinApplication(request);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (InternalToken.matches(internalToken, request.getHeader("X-Ontocode-Internal-Token"))) {
            chain.doFilter(request, response);
            return;
        }

        String authorization = request.getHeader("Authorization");
        if (authorization == null || authorization.isBlank()) {
            reject(response, HttpStatus.UNAUTHORIZED, "Authentication required");
            return;
        }

        // shouldNotFilter has already confirmed that the route matches, so projectId is present;
        // the key pairs a digest of the credential with the project, so a token cleared for p1 is
        // not thereby cleared for p2.
        String projectId = PATH.extractUriTemplateVariables(SWRL_PROJECT_ROUTE, routeOf(request)).get("projectId");
        String key = fingerprint(authorization) + ":" + projectId;
        Long until = allowedUntil.get(key);
        // An entry counts only while its expiry is still in the future; an expired one falls
        // through to a fresh probe and is overwritten on success.
        if (until != null && until > System.currentTimeMillis()) {
            chain.doFilter(request, response);
            return;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, authorization);
        try {
            // Only the status matters, so the body is discarded; projectId fills the {projectId}
            // placeholder of the probe path.
            editor.exchange(EDITOR_ACCESS_PROBE, HttpMethod.GET, new HttpEntity<>(headers), Void.class, projectId);
        } catch (HttpStatusCodeException e) {
            // HttpStatusCodeException is a RestClientException, so it must be caught first; a 401
            // from the editor stays 401, and any other error status, such as 404 or 500, becomes
            // 403.
            boolean unauthenticated = e.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value();
            reject(response,
                    unauthenticated ? HttpStatus.UNAUTHORIZED : HttpStatus.FORBIDDEN,
                    unauthenticated ? "Authentication required" : "You do not have access to this project");
            return;
        } catch (RestClientException e) {
            // Reached when no status came back, for example on a timeout or a refused connection.
            reject(response, HttpStatus.SERVICE_UNAVAILABLE, "Project access could not be verified");
            return;
        }

        allowedUntil.put(key, System.currentTimeMillis() + ALLOWED_FOR_MILLIS);
        // Pruning starts only once the map passes 10,000 keys, and it removes only entries that
        // have already expired.
        if (allowedUntil.size() > 10_000)
            allowedUntil.values().removeIf(expiry -> expiry < System.currentTimeMillis());
        chain.doFilter(request, response);
    }

    private static void reject(HttpServletResponse response, HttpStatus status, String message) throws IOException {
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write("{\"error\":\"" + message + "\"}");
    }

    /**
     * The hex digest gives a 64-character key part, so the raw header is never stored in the map;
     * SHA-256 is an algorithm every Java platform must provide, so its absence is treated as an
     * illegal state.
     */
    private static String fingerprint(String authorization) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(authorization.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
