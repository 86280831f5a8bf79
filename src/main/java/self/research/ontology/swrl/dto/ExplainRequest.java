/*
 * Carries four strings naming a statement's subject, predicate, object and object literal.
 */
package self.research.ontology.swrl.dto;

public record ExplainRequest(String subject, String predicate, String object, String objectLiteral) {}
