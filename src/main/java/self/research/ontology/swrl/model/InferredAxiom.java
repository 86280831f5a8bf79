package self.research.ontology.swrl.model;

/**
 * One axiom as shown to a reader: its type, its raw and readable text, and, for assertions
 * between named individuals, its subject, predicate and object.
 */
public record InferredAxiom(
        String axiomType,
        String axiom,
        String readable,
        String subjectIri,
        String predicateIri,
        String objectIri,
        String objectLiteral,
        String literalDatatypeIri,
        String literalLangTag) {
}
