/*
 * Enables Spring caching backed by Caffeine, with three named caches that share one size and
 * expiry policy.
 */
package self.research.ontology.swrl.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for SWRL service
 */
@Configuration
@EnableCaching
public class SwrlConfig {
    
    @Bean
    public CacheManager cacheManager() {
        // Listing the names fixes the caches to these three, and the builder set below applies to
        // each of them; recordStats makes each cache count its hits, misses and evictions.
        CaffeineCacheManager cacheManager = new CaffeineCacheManager(
            "ontologies", 
            "ruleEngines", 
            "executionResults"
        );
        
        // Each cache holds at most 100 entries, expiring 30 minutes after writing
        cacheManager.setCaffeine(Caffeine.newBuilder()
                .maximumSize(100)
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .recordStats());
        
        return cacheManager;
    }
}
