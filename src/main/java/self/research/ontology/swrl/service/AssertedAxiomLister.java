package self.research.ontology.swrl.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.swrl.model.InferredAxiom;

/**
 * Lists the axioms an ontology <em>asserts</em> — by axiom type, excerpt and page.
 *
 * <p>It is bounded three ways. The page size is clamped to {@value #MAX_PAGE_SIZE}. So is depth: a page
 * further down than {@value #MAX_WINDOW} entries is refused rather than held in memory — narrow the search to
 * reach it. And the total work is capped by a scan budget; hitting it ends the listing with what was seen,
 * reported as {@link Page#truncated()}.
 */
public final class AssertedAxiomLister {

    public static final int DEFAULT_PAGE_SIZE = 50;

    public static final int MAX_PAGE_SIZE = 200;

    /**
     * How deep a caller may page. A page further in than this is refused rather than held in memory.
     */
    public static final int MAX_WINDOW = 20_000;

    /**
     * A default for how many axioms one listing may scan before it stops.
     */
    public static final long DEFAULT_MAX_SCAN = 500_000L;

    /**
     * One page of asserted axioms, ordered by type then text.
     */
    public record Page(long total, int page, int pageSize, boolean truncated, long scanned, long maxScan,
                       List<InferredAxiom> items) {
    }

    /**
     * What is kept while paging: the type and readable text used for ordering, and the axiom itself.
     */
    private record Candidate(String type, String text, OWLAxiom axiom) {
    }

    /**
     * Axioms with the same type and text are ordered by the axiom itself, so their order is the
     * same on every page.
     */
    private static final Comparator<Candidate> ORDER =
            Comparator.comparing(Candidate::type).thenComparing(Candidate::text).thenComparing(Candidate::axiom);

    private AssertedAxiomLister() {
    }

    /** Clamps a requested page size into the allowed range, falling back to the default. */
    public static int clampPageSize(int requested) {
        // Zero or a negative size gives the default. A request for 500 becomes 200.
        if (requested < 1) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(requested, MAX_PAGE_SIZE);
    }

    /**
     * Maps a type name (e.g. {@code SubClassOf}) to its {@link AxiomType}, or {@code null} for "every type".
     * Rejects names that are not axiom types, and the ones that are never listed (SWRL rules and
     * declarations).
     */
    public static AxiomType<?> parseType(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String wanted = name.trim();
        // Matching ignores case. A real but unlisted type, such as a SWRL rule, is rejected just
        // like an unknown name.
        for (AxiomType<?> type : AxiomType.AXIOM_TYPES) {
            if (type.getName().equalsIgnoreCase(wanted) && listable(type)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown axiom type '" + wanted + "'");
    }

    private static boolean listable(AxiomType<?> type) {
        return !AxiomType.SWRL_RULE.equals(type) && !AxiomType.DECLARATION.equals(type);
    }

    /**
     * Pages the ontology's asserted axioms.
     *
     * @param search            case-insensitive substring over the readable or the raw axiom text, or null
     *                          for no filter
     * @param only              restrict to one axiom type, or null for all of them
     * @param page              zero-based
     * @param requestedPageSize clamped to {@link #MAX_PAGE_SIZE}
     * @param maxScan           how many axioms to look at before stopping
     */
    public static Page list(OWLOntology ontology, String search, AxiomType<?> only, int page, int requestedPageSize,
                            long maxScan) {
        int pageSize = clampPageSize(requestedPageSize);
        // A negative page is treated as page zero.
        int pageIndex = Math.max(page, 0);
        // The page is picked out of a bounded leader-board rather than a sorted whole: memory stays
        // proportional to the page however large the ontology is, and paging past the window is refused.
        long window = (pageIndex + 1L) * pageSize;
        // The multiplication is done in long so a huge page index cannot overflow. For example,
        // page 99 at size 200 needs 20,000 entries and is allowed, but page 100 needs 20,200 and
        // is refused.
        if (window > MAX_WINDOW) {
            throw new IllegalArgumentException("That page is too far down the list. Narrow the search or the axiom type instead.");
        }
        // This fits in an int because the window is at most MAX_WINDOW here.
        int keep = (int) window;
        // A blank search means no filter. The needle is lowercased with Locale.ROOT, the same way
        // as the texts it is compared against.
        String needle = search == null || search.isBlank() ? null : search.trim().toLowerCase(Locale.ROOT);

        List<AxiomType<?>> types = new ArrayList<>();
        if (only != null) {
            types.add(only);
        } else {
            for (AxiomType<?> t : AxiomType.AXIOM_TYPES) {
                if (listable(t)) {
                    types.add(t);
                }
            }
        }

        // Used to leave out axioms that only represent a rule rather than asserted data.
        RuleStructure structure = RuleStructure.of(ontology);
        AxiomWording wording = AxiomWording.of(ontology);

        // A bounded leader-board: a max-heap of the smallest keep candidates seen so far, so whatever the
        // ontology holds, at most keep survive the scan.
        PriorityQueue<Candidate> best = new PriorityQueue<>(Math.min(keep + 1, 1024), ORDER.reversed());
        long total = 0;
        long scanned = 0;
        boolean truncated = false;
        outer:
        for (AxiomType<?> type : types) {
            for (OWLAxiom axiom : ontology.getAxioms(type)) {
                // At the scan budget: stop, report what was seen, and mark the listing as cut.
                if (scanned >= maxScan) {
                    truncated = true;
                    break outer;
                }
                scanned++;
                // Trivial axioms and rule artifacts are scanned but never counted or listed.
                if (InferredAxiomPresenter.isTrivial(axiom) || structure.isArtifact(axiom)) {
                    continue;
                }
                String text = InferredAxiomPresenter.readable(axiom, wording);
                if (needle != null && !text.toLowerCase(Locale.ROOT).contains(needle)
                        && !axiom.toString().toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                // total counts every match, not only the kept ones. When the scan is truncated, it
                // covers only what was scanned.
                total++;
                Candidate candidate = new Candidate(type.getName(), text, axiom);
                if (best.size() < keep) {
                    best.add(candidate);
                } else if (ORDER.compare(candidate, best.peek()) < 0) {
                    best.poll();
                    best.add(candidate);
                }
            }
        }

        List<Candidate> sorted = new ArrayList<>(best);
        sorted.sort(ORDER);
        // When fewer candidates survive than the page start, the page comes back empty instead of
        // failing. The slice never exceeds pageSize, because the heap holds at most keep entries.
        int from = Math.min(pageIndex * pageSize, sorted.size());
        List<InferredAxiom> items = new ArrayList<>();
        for (Candidate candidate : sorted.subList(from, sorted.size())) {
            items.add(InferredAxiomPresenter.format(candidate.axiom(), wording));
        }
        return new Page(total, pageIndex, pageSize, truncated, scanned, maxScan, items);
    }

}
