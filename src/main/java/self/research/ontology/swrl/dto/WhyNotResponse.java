package self.research.ontology.swrl.dto;

import java.util.List;
import java.util.Map;

/**
 * Why one individual is not in a rule's conclusion: the result, the variable bindings and a report
 * for each atom.
 */
public record WhyNotResponse(
        String ruleName,
        String individual,
        String result,
        String summary,
        Map<String, String> bindings,
        List<AtomReport> atoms,
        String scope,
        List<String> notes) {

    /** One atom of the rule with its status and a detail text. */
    public record AtomReport(String text, String status, String detail) {}
}
