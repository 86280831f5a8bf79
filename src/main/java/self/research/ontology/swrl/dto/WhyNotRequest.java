package self.research.ontology.swrl.dto;

/** The individual whose non-membership in the rule's conclusion is being explained. */
public record WhyNotRequest(String individual) {}
