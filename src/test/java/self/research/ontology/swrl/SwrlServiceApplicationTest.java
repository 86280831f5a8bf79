/*
 * Boots the whole application on a random port and checks two things over real HTTP. A project
 * rules route called without credentials must answer 401 with an authentication message. A request
 * carrying a user id header must appear in the request log with its owner.
 */
package self.research.ontology.swrl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class SwrlServiceApplicationTest {

    @Autowired
    private TestRestTemplate http;

    @Test
    void startsAndRefusesAProjectRouteWithoutAuthorization() {
        var response = http.getForEntity("/api/swrl/p1/rules", String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // The body check ties the 401 to the authentication layer rather than to any other
        // refusal.
        assertThat(response.getBody()).contains("Authentication required");
    }

    @Test
    void logsEachApiRequestWithItsOwner(CapturedOutput output) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Ontocode-User-Id", "u1");
        // The expected status is 404, yet the line is still logged, so the logging also covers
        // requests that end without a matching handler.
        http.exchange("/api/status", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        // The header value u1 shows up as owner=user:u1, so the owner is formed from the header
        // with a user: prefix while the request is served.
        assertThat(output.getOut()).containsPattern("GET /api/status -> 404 owner=user:u1 \\d+ ms");
    }
}
