package self.research.ontology.swrl.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A bounded, least-recently-used cache of ready engines with reference-counted
 * disposal: an engine evicted from the map is disposed only once no request still
 * leases it, so eviction under concurrent load can never close an engine out from
 * under its callers. Acquisition is one atomic get-or-build-and-lease; callers hold
 * a {@link Lease} for the duration of their use and must release it by closing.
 *
 * @param <E> the engine type
 */
public class EngineCache<E> {

    /** A leased engine; close it when done so the engine can be disposed once unreferenced. */
    public final class Lease implements AutoCloseable {
        private final Entry entry;
        /**
         * Makes close() idempotent: a second close must not decrement the lease count again.
         */
        private boolean released;

        private Lease(Entry entry) {
            this.entry = entry;
        }

        /** The engine this lease holds, valid until {@link #close()}. */
        public E engine() {
            return entry.engine;
        }

        @Override
        public void close() {
            release(entry, this);
        }
    }

    private final class Entry {
        final E engine;
        /**
         * Updated only on acquire, so a long-held lease does not refresh it.
         */
        long lastAccess = System.currentTimeMillis();
        int leases;
        /**
         * Set once the entry leaves the map; disposal then waits for leases to reach zero.
         */
        boolean evicted;
        /**
         * Guards against disposing the same engine twice.
         */
        boolean disposed;

        Entry(E engine) {
            this.engine = engine;
        }
    }

    /**
     * Access order (third argument true): each get moves an entry to the end, so iteration starts
     * at the least recently used entry and trim() evicts from the front.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private final Consumer<E> disposer;
    private int maxSize;

    /**
     * @param maxSize the most entries held before the least recently used are evicted
     * @param disposer disposes an unreferenced engine (evicted, or removed while leased)
     */
    public EngineCache(int maxSize, Consumer<E> disposer) {
        // Zero or negative sizes are raised to 1, so the cache always holds at least one entry.
        this.maxSize = Math.max(1, maxSize);
        this.disposer = disposer;
    }

    /** Resizes the cache, evicting the least recently used entries beyond the new maximum. */
    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = Math.max(1, maxSize);
        trim();
    }

    /** Gets (building when absent) the engine under {@code key} and leases it. */
    public synchronized Lease acquire(String key, Supplier<E> factory) {
        Entry entry = entries.get(key);
        if (entry == null) {
            // The factory runs under the cache lock, so a slow build blocks every other call. If
            // it throws, nothing is inserted.
            entry = new Entry(factory.get());
            entries.put(key, entry);
            // The new entry sits last in access order and maxSize is at least 1, so trimming never
            // evicts the entry just built.
            trim();
        }
        entry.lastAccess = System.currentTimeMillis();
        entry.leases++;
        return new Lease(entry);
    }

    /**
     * Removes one key, disposing its engine unless a request still leases it.
     *
     * @return whether the key was cached
     */
    public synchronized boolean remove(String key) {
        Entry entry = entries.remove(key);
        if (entry == null) {
            return false;
        }
        retire(entry);
        return true;
    }

    /**
     * Removes every unleased entry idle since before {@code cutoffMillis}.
     *
     * @return how many entries were removed
     */
    public synchronized int evictOlderThan(long cutoffMillis) {
        int removed = 0;
        Iterator<Entry> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Leased entries are skipped however old they are. Iterating over values does not
            // change access order.
            if (entry.lastAccess < cutoffMillis && entry.leases == 0) {
                iterator.remove();
                retire(entry);
                removed++;
            }
        }
        return removed;
    }

    public synchronized int size() {
        return entries.size();
    }

    /** Milliseconds since the least recently used entry was last acquired; 0 when empty. */
    public synchronized long oldestAgeMillis() {
        long oldest = Long.MAX_VALUE;
        for (Entry entry : entries.values()) {
            oldest = Math.min(oldest, entry.lastAccess);
        }
        // With one entry last acquired 500 ms ago, this returns 500.
        return oldest == Long.MAX_VALUE ? 0 : System.currentTimeMillis() - oldest;
    }

    /** The cached keys in least-recently-used order. */
    public synchronized List<String> keys() {
        return new ArrayList<String>(entries.keySet());
    }

    /**
     * Removes entries from the map even while leased. retire() then defers their disposal to the
     * final release.
     */
    private void trim() {
        Iterator<Entry> iterator = entries.values().iterator();
        while (entries.size() > maxSize && iterator.hasNext()) {
            Entry entry = iterator.next();
            iterator.remove();
            retire(entry);
        }
    }

    private void retire(Entry entry) {
        entry.evicted = true;
        if (entry.leases == 0) {
            dispose(entry);
        }
    }

    /**
     * Synchronized on the cache, like every public method, so lease counts and flags change under
     * one lock.
     */
    private synchronized void release(Entry entry, Lease lease) {
        if (lease.released) {
            return;
        }
        lease.released = true;
        entry.leases--;
        if (entry.evicted && entry.leases == 0) {
            dispose(entry);
        }
    }

    private void dispose(Entry entry) {
        if (entry.disposed) {
            return;
        }
        entry.disposed = true;
        // A null disposer is allowed; entries are then only marked disposed. The disposer runs
        // under the cache lock.
        if (disposer != null) {
            disposer.accept(entry.engine);
        }
    }
}
