/*
 * Checks ProjectAccessFilter against a mocked editor service that answers the access probe for
 * project p1. A request under /api/swrl/ either carries a valid internal token or an Authorization
 * header that the editor accepts. The editor's answer is remembered, so a later request for the
 * same project and token passes without probing again. Editor refusals and failures are mapped to
 * 401, 403 or 503. OPTIONS requests and paths outside the SWRL API go straight through.
 */
package self.research.ontology.swrl.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.ExpectedCount.once;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

class ProjectAccessFilterTest {

    /**
     * The URL the filter probes for project p1, resolved against the base URL set in the
     * constructor.
     */
    private static final String PROBE = "http://editor/api/ontology/p1/draft/settings";

    private final RestTemplate editor = new RestTemplate();
    private final MockRestServiceServer server;
    private final ProjectAccessFilter filter;

    ProjectAccessFilterTest() {
        // The base URL lets the filter's relative probe path resolve to PROBE.
        editor.setUriTemplateHandler(new DefaultUriBuilderFactory("http://editor"));
        // The mock server must be bound to the same RestTemplate the filter gets, so that every
        // probe is intercepted. When verify() is called with no expectations, it proves that no
        // probe was made.
        server = MockRestServiceServer.bindTo(editor).build();
        filter = new ProjectAccessFilter(editor, true, "secret-token");
    }

    /** Runs the filter; gives the status, 200 when the chain was reached. */
    private int status(String method, String path, String authorization, String internalToken) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        if (authorization != null)
            request.addHeader("Authorization", authorization);
        if (internalToken != null)
            request.addHeader("X-Ontocode-Internal-Token", internalToken);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // MockFilterChain records the request only when the chain is invoked, and a response left
        // untouched reports 200. The assertion ties "reached the chain" to "status 200", so a
        // refusal can never also call the chain.
        assertThat(chain.getRequest() != null).isEqualTo(response.getStatus() == 200);
        return response.getStatus();
    }

    @Test
    void refusesWithoutAuthorization() throws Exception {
        // With no Authorization header the request is refused with 401 before any probe is sent.
        assertThat(status("GET", "/api/swrl/p1/rules", null, null)).isEqualTo(401);
        server.verify();
    }

    @Test
    void passesWhenTheEditorAllowsAndRemembersIt() throws Exception {
        // once() permits exactly one probe, and it must forward the caller's bearer token.
        server.expect(once(), requestTo(PROBE)).andExpect(header("Authorization", "Bearer a"))
                .andRespond(withSuccess());
        assertThat(status("GET", "/api/swrl/p1/rules", "Bearer a", null)).isEqualTo(200);
        // A different method and path in the same project with the same token pass without a
        // second probe, which would fail once().
        assertThat(status("POST", "/api/swrl/p1/run", "Bearer a", null)).isEqualTo(200);
        server.verify();
    }

    @Test
    void followsTheEditorsRefusals() throws Exception {
        // A refusal is not remembered, so each of the four calls below probes again and takes the
        // next queued answer in order.
        server.expect(requestTo(PROBE)).andRespond(withStatus(HttpStatus.UNAUTHORIZED));
        server.expect(requestTo(PROBE)).andRespond(withStatus(HttpStatus.FORBIDDEN));
        server.expect(requestTo(PROBE)).andRespond(withStatus(HttpStatus.NOT_FOUND));
        server.expect(requestTo(PROBE)).andRespond(withException(new IOException("refused")));
        assertThat(status("GET", "/api/swrl/p1/rules", "Bearer a", null)).isEqualTo(401);
        assertThat(status("GET", "/api/swrl/p1/rules", "Bearer a", null)).isEqualTo(403);
        // A 404 from the editor becomes 403 here.
        assertThat(status("GET", "/api/swrl/p1/rules", "Bearer a", null)).isEqualTo(403);
        // A failed connection to the editor becomes 503.
        assertThat(status("GET", "/api/swrl/p1/rules", "Bearer a", null)).isEqualTo(503);
        server.verify();
    }

    @Test
    void internalTokenPassesWithoutAProbeButThePlaceholderDoesNot() throws Exception {
        // An exact match of the internal token is enough on its own, with no probe. The match is
        // case-sensitive, as the next line shows.
        assertThat(status("GET", "/api/swrl/p1/rules", null, "secret-token")).isEqualTo(200);
        assertThat(status("GET", "/api/swrl/p1/rules", null, "secret-tokeN")).isEqualTo(401);
        // When the configured token is the placeholder value, sending that same value is still
        // refused.
        ProjectAccessFilter unconfigured = new ProjectAccessFilter(editor, true, "INTERNAL_TOKEN_PLACEHOLDER");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/swrl/p1/rules");
        request.addHeader("X-Ontocode-Internal-Token", "INTERNAL_TOKEN_PLACEHOLDER");
        MockHttpServletResponse response = new MockHttpServletResponse();
        unconfigured.doFilter(request, response, new MockFilterChain());
        assertThat(response.getStatus()).isEqualTo(401);
        server.verify();
    }

    @Test
    void leavesOptionsAndOtherPathsUnchecked() throws Exception {
        assertThat(status("OPTIONS", "/api/swrl/p1/rules", null, null)).isEqualTo(200);
        assertThat(status("GET", "/api/other/p1", null, null)).isEqualTo(200);
        // Without a subpath the project route is still checked, so it needs authorization.
        assertThat(status("GET", "/api/swrl/p1", null, null)).isEqualTo(401);
        server.verify();
    }
}
