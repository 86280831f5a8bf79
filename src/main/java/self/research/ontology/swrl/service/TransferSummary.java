package self.research.ontology.swrl.service;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.parameters.Imports;

import self.research.ontology.swrl.model.SkippedRule;

/**
 * Summary of a rule transfer: how many rules are exported, which are skipped and why, and the
 * declaration and axiom counts of the ontology.
 */
public record TransferSummary(
        int rulesExported,
        int classDeclarations,
        int individualDeclarations,
        int objectPropertyDeclarations,
        int dataPropertyDeclarations,
        long totalAxioms,
        List<SkippedRule> skippedRules,
        /** Wall time spent computing this summary. */
        long elapsedMs
) {

    public static final String QUERY_REASON =
            "This is a SQWRL query. It is not run as a rule.";

    public static final String DISABLED_REASON = "This rule is disabled.";

    /**
     * Counts the rules that are exported and the rules that are skipped, computed on the given
     * ontology: SQWRL queries and disabled rules are skipped, every other rule is exported.
     */
    public static TransferSummary of(OWLOntology ontology) {
        // nanoTime is monotonic, so clock adjustments during the run do not skew the elapsed
        // figure.
        long started = System.nanoTime();
        int exported = 0;
        List<SkippedRule> skipped = new ArrayList<>();
        for (OntologyRules.Entry entry : OntologyRules.collect(ontology, true)) {
            // The query check comes first, so a disabled SQWRL query is reported with the query
            // reason only. Every rule gets at most one reason.
            if (entry.query()) {
                skipped.add(new SkippedRule(entry.name(), QUERY_REASON));
                continue;
            }
            if (!entry.enabled()) {
                skipped.add(new SkippedRule(entry.name(), DISABLED_REASON));
                continue;
            }
            exported++;
        }
        // Built-in entities such as owl:Thing are excluded. Individuals are counted unfiltered,
        // and imports are included everywhere.
        int classes = (int) ontology.getClassesInSignature(Imports.INCLUDED).stream()
                .filter(c -> !c.isBuiltIn()).count();
        int individuals = ontology.getIndividualsInSignature(Imports.INCLUDED).size();
        int objectProperties = (int) ontology.getObjectPropertiesInSignature(Imports.INCLUDED).stream()
                .filter(p -> !p.isBuiltIn()).count();
        int dataProperties = (int) ontology.getDataPropertiesInSignature(Imports.INCLUDED).stream()
                .filter(p -> !p.isBuiltIn()).count();
        // All axioms except the SWRL rules themselves.
        long total = ontology.getAxiomCount(Imports.INCLUDED)
                - ontology.getAxiomCount(AxiomType.SWRL_RULE, Imports.INCLUDED);
        // Integer division truncates, e.g. 1.9 ms is reported as 1.
        long elapsed = (System.nanoTime() - started) / 1_000_000;
        return new TransferSummary(exported, classes, individuals,
                objectProperties, dataProperties, total, skipped, elapsed);
    }
}
