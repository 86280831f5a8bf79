package self.research.ontology.swrl.service;

/**
 * Pure sizing math for the ontology-size bound — no IO, unit-testable.
 *
 * <p>The bound is derived from the available heap and the number of concurrent workers.
 */
final class OntologyBudget {

    /** Default heap cost per loaded axiom, in bytes. */
    static final long DEFAULT_BYTES_PER_AXIOM = 6_000L;

    /** Default bytes of raw ontology text per axiom. */
    static final long DEFAULT_TEXT_BYTES_PER_AXIOM = 1_000L;

    /** Default fraction of the heap the loaded ontology may claim. */
    static final double DEFAULT_HEAP_FRACTION = 0.5;

    /** The smallest derived bound ever returned. */
    private static final long FLOOR_AXIOMS = 1_000L;

    private OntologyBudget() {
    }

    /**
     * Max axioms one materialization may load.
     *
     * @param configured        a positive value wins outright; zero or less means derive the bound
     * @param maxMemory         max heap in bytes
     * @param heapFraction      share of max heap the ontology may claim
     * @param workers           concurrent reasoning slots (divides: N slots share one heap)
     * @param bytesPerAxiom     heap cost per loaded axiom
     */
    static long maxAxioms(long configured, long maxMemory, double heapFraction, int workers,
                          long bytesPerAxiom) {
        if (configured > 0) {
            return configured;
        }
        // A fraction outside (0, 1] falls back to 0.5 rather than failing.
        double fraction = heapFraction > 0.0 && heapFraction <= 1.0 ? heapFraction : DEFAULT_HEAP_FRACTION;
        long perAxiom = Math.max(1L, bytesPerAxiom);
        // Example: an 8,000,000,000-byte heap at 0.5 split across 4 workers is a
        // 1,000,000,000-byte share. At 6,000 bytes per axiom that allows 166,666 axioms. Zero or
        // negative workers count as one.
        long share = (long) ((maxMemory * fraction) / Math.max(1, workers));
        return Math.max(FLOOR_AXIOMS, share / perAxiom);
    }

    /**
     * Max bytes of raw ontology text, derived from the axiom bound at the given bytes-per-axiom scale;
     * saturated so the product cannot overflow.
     */
    static long maxTextBytes(long maxAxioms, long textBytesPerAxiom) {
        long perAxiom = Math.max(1L, textBytesPerAxiom);
        // 166,666 axioms at 1,000 bytes each gives 166,666,000 bytes. Products that would pass
        // Long.MAX_VALUE return Long.MAX_VALUE.
        return maxAxioms > Long.MAX_VALUE / perAxiom ? Long.MAX_VALUE : maxAxioms * perAxiom;
    }
}
