/*
 * Checks how OwnerContextFilter picks the owner of a request and confirms that the owner is
 * visible through OwnerContext only while the filter chain runs. ownerOf prefers the user value,
 * trimmed and prefixed "user:". Otherwise it takes the segment after /api/swrl/ as "project:<id>",
 * except for the infer and internal routes.
 */
package self.research.ontology.swrl.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import self.research.ontology.swrl.service.OwnerContext;

class OwnerContextFilterTest {

    @Test
    void ownerIsTheUserElseTheProjectOfTheRoute() {
        assertThat(OwnerContextFilter.ownerOf(" u7 ", "/api/swrl/p1/rules")).isEqualTo("user:u7");
        // A blank user value counts as absent, so the project segment of the path is used instead.
        assertThat(OwnerContextFilter.ownerOf(" ", "/api/swrl/p1/rules")).isEqualTo("project:p1");
        assertThat(OwnerContextFilter.ownerOf(null, "/api/swrl/p2")).isEqualTo("project:p2");
        // "infer" and "internal" sit in the project position of the path but are not treated as
        // project ids.
        assertThat(OwnerContextFilter.ownerOf(null, "/api/swrl/infer")).isNull();
        assertThat(OwnerContextFilter.ownerOf(null, "/api/swrl/internal/stats")).isNull();
        assertThat(OwnerContextFilter.ownerOf(null, "/api/other/p1")).isNull();
        // With neither a user nor a path there is no owner.
        assertThat(OwnerContextFilter.ownerOf(null, null)).isNull();
    }

    @Test
    void ownerIsSetInsideTheChainAndClearedAfter() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/swrl/p9/rules");
        new OwnerContextFilter().doFilter(request, new MockHttpServletResponse(),
                new MockFilterChain(new jakarta.servlet.http.HttpServlet() {
                    @Override
                    protected void service(jakarta.servlet.http.HttpServletRequest req,
                                           jakarta.servlet.http.HttpServletResponse res) {
                        // The owner is captured inside the servlet, which is where the filter
                        // chain hands over control.
                        seen.set(OwnerContext.get());
                    }
                }));
        assertThat(seen.get()).isEqualTo("project:p9");
        // After doFilter returns on this thread, the owner is cleared.
        assertThat(OwnerContext.get()).isNull();
    }
}
