package self.research.ontology.swrl.model;

/**
 * A stored rule that was left out of a reasoning pass, with the reason.
 */
public record SkippedRule(String ruleName, String reason) {}
