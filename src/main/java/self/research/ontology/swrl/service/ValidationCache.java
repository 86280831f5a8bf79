package self.research.ontology.swrl.service;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.semanticweb.owlapi.model.OWLOntology;
import org.swrlapi.core.SWRLRuleEngine;

/**
 * Bounded cache of merged ontologies and their prepared rule engines, so validation does not
 * rebuild them for every request.
 *
 * <p>Two ceilings bound the cache's memory use:</p>
 * <ul>
 *   <li><b>Entries</b> &mdash; at most the configured number of entries (by default
 *       {@link #MAX_ENTRIES}); beyond that the least recently used entry is evicted.</li>
 *   <li><b>Axioms</b> &mdash; an entry whose ontology exceeds the axiom budget is never cached,
 *       and least recently used entries are evicted while the cached total exceeds it.</li>
 * </ul>
 *
 * <p>Entries also expire after a time-to-live; past it a stale entry is treated as a miss and
 * rebuilt. A lookup with a different stamp than the one stored is a miss as well.</p>
 */
final class ValidationCache {

    /** The most merged ontologies + prepared engines kept at once by default. */
    static final int MAX_ENTRIES = 3;

    /** Default lifetime of a cached entry, whatever its stamp promises. */
    static final long TTL_MILLIS = 60_000;

    /** One workspace's cached ontology, keyed per project, draft user and owner. */
    record Key(String projectId, String draftUserId, String owner) {
    }

    /**
     * A cached merge result: the ontology and its prepared engine, tied to the stamp they were
     * built from, the ontology's axiom count at store time, and the time after which they are no
     * longer reused.
     */
    static final class Entry {
        final String stamp;
        final OWLOntology ontology;
        final SWRLRuleEngine engine;
        final long axioms;
        final long expiresAt;

        Entry(String stamp, OWLOntology ontology, SWRLRuleEngine engine, long expiresAt) {
            this.stamp = stamp;
            this.ontology = ontology;
            this.engine = engine;
            // Metered against the axiom budget.
            this.axioms = ontology.getAxiomCount();
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Access order (third argument true) makes iteration start at the least recently used entry. A
     * get counts as an access.
     */
    private final Map<Key, Entry> entries = new LinkedHashMap<>(8, 0.75f, true);
    private final int maxEntries;
    private final long ttlMillis;
    private final LongSupplier clock;

    ValidationCache() {
        this(MAX_ENTRIES, TTL_MILLIS, System::currentTimeMillis);
    }

    ValidationCache(int maxEntries, long ttlMillis, LongSupplier clock) {
        // At least one entry is always allowed.
        this.maxEntries = Math.max(1, maxEntries);
        this.ttlMillis = ttlMillis;
        this.clock = clock;
    }

    /**
     * The cached entry for this workspace at this stamp, or null to rebuild. A mismatched or
     * expired entry is dropped and reported as a miss; a hit refreshes its recency.
     */
    synchronized Entry get(Key key, String stamp) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // A null stamp is always a miss. Expiry is inclusive at expiresAt.
        if (stamp == null || !stamp.equals(entry.stamp) || clock.getAsLong() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    /**
     * Stores the freshly merged ontology and engine, evicting the least recently used entries
     * beyond the entry limit or the axiom budget. Returns the stored entry, or a transient (never
     * reused) entry when the ontology is too large to cache.
     */
    synchronized Entry put(Key key, String stamp, OWLOntology ontology, SWRLRuleEngine engine,
                           long axiomBudget) {
        Entry entry = new Entry(stamp, ontology, engine, clock.getAsLong() + ttlMillis);
        // The old entry for this key goes first, even when the new one turns out too large to
        // cache, so a stale entry never outlives its replacement.
        entries.remove(key);
        dropExpired();
        // The oversized entry is handed back for a single use but never stored.
        if (entry.axioms > axiomBudget) {
            return entry;
        }
        entries.put(key, entry);
        // The new entry is the most recent, so it is removed last. Since its axioms fit the budget
        // and maxEntries is at least 1, the loop stops before reaching it.
        while (entries.size() > maxEntries || totalAxioms() > axiomBudget) {
            Iterator<Map.Entry<Key, Entry>> oldest = entries.entrySet().iterator();
            if (!oldest.hasNext()) {
                break;
            }
            oldest.next();
            oldest.remove();
        }
        return entry;
    }

    synchronized int size() {
        return entries.size();
    }

    synchronized long totalAxioms() {
        long total = 0;
        for (Entry entry : entries.values()) {
            total += entry.axioms;
        }
        return total;
    }

    /**
     * Runs only from put; get checks expiry just for the key it reads.
     */
    private void dropExpired() {
        long now = clock.getAsLong();
        entries.values().removeIf(entry -> now >= entry.expiresAt);
    }
}
