package self.research.ontology.swrl.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stores the complete SQWRL result of a run so the viewer can page, filter and sort it without
 * running the query again.
 *
 * <p>Entries are scoped to a project <em>and</em> an owner and die after a TTL. The memory held is
 * bounded by a byte budget over all stored entries and by the number of entries per owner and
 * overall &mdash; beyond which the oldest entries are evicted. A result too big for the whole byte
 * budget is refused outright rather than evicting everything else first.
 */
@Component
public class SqwrlResultStore {

    /** Estimated bytes per stored character. */
    public static final long BYTES_PER_CHAR = 2;

    /** Estimated fixed overhead per stored cell. */
    public static final long BYTES_PER_CELL = 48;

    /** Estimated fixed overhead per stored row. */
    public static final long BYTES_PER_ROW = 120;

    private final Clock clock;
    private final Duration ttl;
    private final int perOwner;
    private final int total;
    private final long byteBudget;

    /**
     * Metadata produced by the run and stored alongside its rows.
     */
    public record Meta(String queryName, String queryText, long executionTimeMs,
                       int totalRows, boolean totalRowsExact,
                       boolean truncated, int rowLimit, boolean bytesCapped) {
    }

    /**
     * One stored result.
     *
     * @param estimatedBytes the value metered against the byte budget at store time
     * @param meta          the run metadata paired with the stored rows
     */
    public record Entry(String id, String projectId, String ownerId, Instant createdAt,
                        List<String> columns, List<Map<String, String>> rows,
                        long estimatedBytes, Meta meta) {
    }

    /**
     * Not safe for concurrent use by itself. Every access goes through the synchronized methods.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    @Autowired
    public SqwrlResultStore(
            @Value("${ontocode.capacity.swrl-execute.sqwrl-result-ttl-seconds:900}") long ttlSeconds,
            @Value("${ontocode.capacity.swrl-execute.sqwrl-results-per-owner:5}") int perOwner,
            @Value("${ontocode.capacity.swrl-execute.sqwrl-results-total:50}") int total,
            @Value("${ontocode.capacity.swrl-execute.sqwrl-results-total-bytes:67108864}") long byteBudget) {
        // Defaults: 900 s (15 minutes), 5 entries per owner, 50 overall, and 67108864 bytes (64
        // MiB).
        this(Clock.systemUTC(), Duration.ofSeconds(ttlSeconds), perOwner, total, byteBudget);
    }

    public SqwrlResultStore(Clock clock, Duration ttl, int perOwner, int total, long byteBudget) {
        this.clock = clock;
        this.ttl = ttl;
        // Clamped to at least 1, so a zero or negative setting still lets one entry be stored. The
        // TTL is not clamped.
        this.perOwner = Math.max(1, perOwner);
        this.total = Math.max(1, total);
        this.byteBudget = Math.max(1, byteBudget);
    }

    /**
     * What storing these rows would cost in memory, {@code BYTES_PER_CHAR} bytes per character plus a
     * per-cell and per-row overhead, so a table of many thin rows is weighed by its cells and not
     * undercounted by a characters-only figure.
     */
    public static long estimateBytes(List<String> columns, List<Map<String, String>> rows) {
        // Example: 2 rows, 3 columns, 10 characters in all gives 10*2 + 2*3*48 + 2*120 = 548. The
        // cell overhead uses the column count, not the number of cells a row holds.
        long chars = 0;
        for (Map<String, String> row : rows) {
            for (String cell : row.values()) {
                chars += cell == null ? 0 : cell.length();
            }
        }
        return chars * BYTES_PER_CHAR
                + (long) rows.size() * columns.size() * BYTES_PER_CELL
                + (long) rows.size() * BYTES_PER_ROW;
    }

    /**
     * Stores a result and returns its entry, or empty when the result alone exceeds the whole byte
     * budget (in which case nothing is evicted). Expired entries are purged first; per-owner then
     * overall counts and the byte budget are enforced by dropping the oldest entries.
     */
    public synchronized Optional<Entry> put(String projectId, String ownerId,
                                            List<String> columns, List<Map<String, String>> rows,
                                            Meta meta) {
        // Purging first keeps expired entries from counting toward the limits below.
        purgeExpired();
        long bytes = estimateBytes(columns, rows);
        // The check comes before any eviction, so a refused result leaves the store untouched.
        if (bytes > byteBudget) {
            return Optional.empty();
        }
        // A null owner is stored as "", and find maps null the same way, so the two match each
        // other.
        String owner = ownerId == null ? "" : ownerId;
        // The count is kept at limit - 1 to leave room for the new entry. This scope is the owner
        // across all projects.
        evictOldest(entry -> entry.ownerId().equals(owner), perOwner - 1);
        evictOldest(entry -> true, total - 1);
        // This runs after the count limits. It may evict other owners' entries, and since bytes <=
        // byteBudget it always ends with room.
        evictUntilFits(bytes);
        Entry entry = new Entry(UUID.randomUUID().toString(), projectId, owner,
                clock.instant(), List.copyOf(columns), List.copyOf(rows), bytes, meta);
        entries.put(entry.id(), entry);
        return Optional.of(entry);
    }

    /** The entry, or empty when it expired, was evicted, or belongs to another project or owner. */
    public synchronized Optional<Entry> find(String id, String projectId, String ownerId) {
        purgeExpired();
        Entry entry = id == null ? null : entries.get(id);
        String owner = ownerId == null ? "" : ownerId;
        if (entry != null && entry.projectId().equals(projectId) && entry.ownerId().equals(owner)) {
            return Optional.of(entry);
        }
        return Optional.empty();
    }

    /** Number of live entries. */
    public synchronized int size() {
        purgeExpired();
        return entries.size();
    }

    /** Bytes currently held by all live entries. */
    public synchronized long storedBytes() {
        purgeExpired();
        return entries.values().stream().mapToLong(Entry::estimatedBytes).sum();
    }

    private void purgeExpired() {
        Instant cutoff = clock.instant().minus(ttl);
        // Age is inclusive: an entry exactly ttl old is already expired.
        entries.values().removeIf(entry -> !entry.createdAt().isAfter(cutoff));
    }

    private void evictOldest(Predicate<Entry> scope, int keep) {
        List<Entry> matching = entries.values().stream()
                .filter(scope)
                .sorted(Comparator.comparing(Entry::createdAt))
                .toList();
        // A negative keep is treated as 0.
        int excess = matching.size() - Math.max(keep, 0);
        for (int i = 0; i < excess; i++) {
            entries.remove(matching.get(i).id());
        }
    }

    /** Evicts oldest entries until the stored bytes plus {@code incoming} fit the byte budget. */
    private void evictUntilFits(long incoming) {
        long stored = entries.values().stream().mapToLong(Entry::estimatedBytes).sum();
        // Iterates a sorted snapshot, so removing from the map during the loop is allowed.
        for (Entry entry : entries.values().stream()
                .sorted(Comparator.comparing(Entry::createdAt)).toList()) {
            // Checked before each removal, so no more entries are dropped than needed.
            if (stored + incoming <= byteBudget) {
                return;
            }
            entries.remove(entry.id());
            stored -= entry.estimatedBytes();
        }
    }
}
