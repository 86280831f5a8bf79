/*
 * Attaches the injected performance logging interceptor to request paths under /api, so its
 * handler callbacks run around each API call.
 */
package self.research.ontology.swrl.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** Registers performance logging interceptor for API routes. */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    private final PerformanceLoggingInterceptor performanceLoggingInterceptor;

    public WebMvcConfig(PerformanceLoggingInterceptor performanceLoggingInterceptor) {
        this.performanceLoggingInterceptor = performanceLoggingInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(performanceLoggingInterceptor)
                .addPathPatterns("/api/**");
    }
}
