/*
 * Checks EngineCache and ValidationCache. EngineCache holds at most two engines here, builds one
 * lazily on acquire, evicts the least recently used, and disposes an engine only once no lease on
 * it is open. ValidationCache keys each entry by a (project, user, ontology) triple and a stamp,
 * expires entries by the injected clock, and keeps to both an entry limit and an axiom-count
 * limit.
 */
package self.research.ontology.swrl.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.swrl.builtin.Rules;

class CachesTest {

    private final List<String> disposed = new ArrayList<>();
    /**
     * Capacity 2, and disposal only records the engine, so the tests can see what was disposed and
     * in what order.
     */
    private final EngineCache<String> engines = new EngineCache<>(2, disposed::add);

    private void use(String key) {
        // Acquires and releases at once, so the key counts as recently used without a lease
        // staying open.
        engines.acquire(key, () -> key + "-engine").close();
    }

    @Test
    void engineCacheBuildsOnceAndEvictsTheLeastRecentlyUsed() {
        AtomicInteger builds = new AtomicInteger();
        try (EngineCache<String>.Lease lease = engines.acquire("a", () -> "a-" + builds.incrementAndGet())) {
            assertThat(lease.engine()).isEqualTo("a-1");
        }
        // The builder is not called again on a hit, so the counter stays at 1.
        assertThat(engines.acquire("a", () -> "a-" + builds.incrementAndGet()).engine()).isEqualTo("a-1");
        use("b");
        use("a");
        // a was touched after b, so adding c evicts b.
        use("c");
        assertThat(engines.keys()).containsExactly("a", "c");
        assertThat(disposed).containsExactly("b-engine");
    }

    @Test
    void engineCacheDisposesOnlyAfterTheLastLease() {
        EngineCache<String>.Lease first = engines.acquire("a", () -> "a-engine");
        EngineCache<String>.Lease second = engines.acquire("a", () -> "other");
        // remove succeeds once, and the second call finds nothing.
        assertThat(engines.remove("a")).isTrue();
        assertThat(engines.remove("a")).isFalse();
        first.close();
        // Closing a lease twice counts only once; otherwise the engine would be disposed while the
        // second lease is still open.
        first.close();
        assertThat(disposed).isEmpty();
        second.close();
        assertThat(disposed).containsExactly("a-engine");

        EngineCache<String>.Lease held = engines.acquire("b", () -> "b-engine");
        use("c");
        // Every entry is older than now+1 ms, but leased b is kept, so only c is evicted.
        assertThat(engines.evictOlderThan(System.currentTimeMillis() + 1)).isEqualTo(1);
        assertThat(engines.keys()).containsExactly("b");
        // Closing the last lease on b does not dispose it because b is still cached.
        held.close();
        assertThat(disposed).containsExactly("a-engine", "c-engine");
    }

    private static OWLOntology ontologyOf(int classes) throws Exception {
        StringBuilder turtle = new StringBuilder();
        for (int i = 0; i < classes; i++)
            turtle.append(":K").append(i).append(" a owl:Class .\n");
        // Each loop pass declares one class, so a larger count gives a larger axiom count.
        return Rules.ontology(turtle.toString());
    }

    @Test
    void validationCacheHitsOnlyTheSameFreshStamp() throws Exception {
        AtomicLong now = new AtomicLong(1_000);
        // Entry limit 3, lifetime 100 clock units, with time read from the AtomicLong.
        ValidationCache cache = new ValidationCache(3, 100, now::get);
        ValidationCache.Key key = new ValidationCache.Key("p", "u", "o");
        ValidationCache.Entry stored = cache.put(key, "v1", ontologyOf(2), null, 100);
        assertThat(cache.get(key, "v1")).isSameAs(stored);
        // A different stamp misses, and it also drops the stored entry, so the next get with the
        // old stamp misses too.
        assertThat(cache.get(key, "v2")).isNull();
        assertThat(cache.get(key, "v1")).isNull();

        cache.put(key, "v1", ontologyOf(2), null, 100);
        // At an age exactly equal to the lifetime the entry counts as expired and is removed, so
        // the size drops to zero.
        now.addAndGet(100);
        assertThat(cache.get(key, "v1")).isNull();
        assertThat(cache.size()).isZero();
    }

    @Test
    void validationCacheKeepsToItsEntryAndAxiomLimits() throws Exception {
        // The clock is stopped, so nothing here expires. Only the limit of 2 entries and the
        // per-call axiom limit apply.
        ValidationCache cache = new ValidationCache(2, 60_000, () -> 0);
        ValidationCache.Key a = new ValidationCache.Key("a", null, null);
        ValidationCache.Key b = new ValidationCache.Key("b", null, null);
        ValidationCache.Key c = new ValidationCache.Key("c", null, null);
        cache.put(a, "s", ontologyOf(2), null, 100);
        cache.put(b, "s", ontologyOf(2), null, 100);
        cache.get(a, "s");
        // a was read after b, so adding a third entry evicts b.
        cache.put(c, "s", ontologyOf(2), null, 100);
        assertThat(cache.get(b, "s")).isNull();
        assertThat(cache.get(a, "s")).isNotNull();

        long axioms = ontologyOf(2).getAxiomCount();
        // The axiom limit of twice a two-class ontology forces older entries out until only this
        // one remains.
        cache.put(b, "s", ontologyOf(3), null, axioms * 2);
        assertThat(cache.size()).isEqualTo(1);
        assertThat(cache.totalAxioms()).isLessThanOrEqualTo(axioms * 2);

        // An ontology larger than the axiom limit is still returned from put but is not kept.
        ValidationCache.Entry large = cache.put(a, "s", ontologyOf(50), null, axioms * 2);
        assertThat(large.ontology.getAxiomCount()).isGreaterThan((int) axioms * 2);
        assertThat(cache.get(a, "s")).isNull();
    }
}
