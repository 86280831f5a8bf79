/*
 * Times the requests it intercepts. preHandle stores a nanosecond start time on the request, and
 * afterCompletion reads it back. It then logs the method, path, status, the owner that
 * OwnerContext holds on the current thread, and the elapsed milliseconds.
 */
package self.research.ontology.swrl.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

import self.research.ontology.swrl.service.OwnerContext;

/** Logs each API request with its status, owner and time taken. */
@Component
public class PerformanceLoggingInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(PerformanceLoggingInterceptor.class);
    /**
     * The class name prefix keeps this attribute from clashing with other attributes on the same
     * request.
     */
    private static final String STARTED = PerformanceLoggingInterceptor.class.getName() + ".started";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(STARTED, System.nanoTime());
        // Returning true lets every request go on to its handler; this interceptor only measures.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) {
        Object started = request.getAttribute(STARTED);
        // Without a stored start time there is nothing to measure, so no line is logged.
        if (started == null)
            return;
        // Integer division truncates, so 2,999,999 ns is logged as 2 ms.
        long millis = (System.nanoTime() - (Long) started) / 1_000_000;
        log.info("{} {} -> {} owner={} {} ms", request.getMethod(), request.getRequestURI(),
                response.getStatus(), OwnerContext.get(), millis);
    }
}
