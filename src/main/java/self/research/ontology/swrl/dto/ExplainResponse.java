package self.research.ontology.swrl.dto;

import java.util.List;
import java.util.Map;

/**
 * The conclusion being explained, its status, each rule justification found for it, and free-text
 * notes.
 */
public record ExplainResponse(String conclusion, String status, List<Justification> justifications, List<String> notes) {

    /** One rule behind the conclusion, with its variable bindings and premises. */
    public record Justification(String ruleName, String ruleText, Map<String, String> bindings, List<Premise> premises) {}

    public record Premise(String kind, String text) {}
}
