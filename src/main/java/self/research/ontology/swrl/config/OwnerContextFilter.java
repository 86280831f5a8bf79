package self.research.ontology.swrl.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import self.research.ontology.swrl.service.OwnerContext;

/**
 * Sets the rule owner for the duration of a request: the signed-in user when a
 * user header is present, otherwise the project named in the SWRL route.
 */
@Component
public class OwnerContextFilter extends OncePerRequestFilter {

    private static final String USER_HEADER = "X-Ontocode-User-Id";

    private static final String PREFIX = "/api/swrl/";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        OwnerContext.set(ownerOf(request.getHeader(USER_HEADER), request.getRequestURI()));
        try {
            chain.doFilter(request, response);
        } finally {
            OwnerContext.clear();
        }
    }

    /** Prefers the signed-in identity; otherwise groups by project route. */
    public static String ownerOf(String userHeader, String path) {
        if (userHeader != null && !userHeader.isBlank())
            return "user:" + userHeader.trim();

        if (path == null || !path.startsWith(PREFIX))
            return null;

        String rest = path.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        String project = slash < 0 ? rest : rest.substring(0, slash);
        // the infer and internal routes name no project
        if (project.isBlank() || project.equals("infer") || project.equals("internal"))
            return null;
        return "project:" + project;
    }
}
