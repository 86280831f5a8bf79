package self.research.ontology.swrl.builtin;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.swrlapi.core.SWRLRuleEngine;
import org.swrlapi.sqwrl.SQWRLResult;
import org.swrlapi.sqwrl.values.SQWRLResultValue;

/** Small ontologies written in Turtle, and rules and queries run on them with the corrected libraries. */
public final class Rules {

    public static final String NS = "http://example.org/test#";

    /** Individual item is a C; out is a data property. */
    private static final String ITEM = ":C a owl:Class . :out a owl:DatatypeProperty . :item a owl:NamedIndividual, :C .";

    private Rules() {
    }

    /** An ontology of the given Turtle statements, with : as the default prefix. */
    public static OWLOntology ontology(String turtle) throws OWLOntologyCreationException {
        return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new StringDocumentSource(
                "@prefix : <" + NS + "> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
                        + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
                        + "<http://example.org/test> a owl:Ontology .\n" + turtle));
    }

    /** Runs {@code C(?x) ^ body -> out(?x, ?r)}: the lexical forms of item's out values, sorted. */
    public static List<String> derive(String body) throws Exception {
        return run(body, "out(?x, ?r)").stream().map(OWLLiteral::getLiteral).sorted().toList();
    }

    /** As {@link #derive}, each value followed by ^^ and the short name of its datatype. */
    public static List<String> typed(String body) throws Exception {
        return run(body, "out(?x, ?r)").stream()
                .map(l -> l.getLiteral() + "^^" + l.getDatatype().getIRI().getShortForm()).sorted().toList();
    }

    /** Whether the body holds for item. */
    public static boolean holds(String body) throws Exception {
        return !run(body, "out(?x, \"yes\")").isEmpty();
    }

    /** Runs {@code C(?x) ^ body -> head} and gives item's data values. */
    public static List<OWLLiteral> run(String body, String head) throws Exception {
        OWLOntology ontology = ontology(ITEM);
        SWRLRuleEngine engine = BuiltInLibraries.createRuleEngine(ontology);
        engine.createSWRLRule("r", "C(?x) ^ " + body + " -> " + head);
        engine.infer();
        IRI item = IRI.create(NS + "item");
        return ontology.getAxioms(AxiomType.DATA_PROPERTY_ASSERTION).stream()
                .filter(a -> a.getSubject().isNamed() && a.getSubject().asOWLNamedIndividual().getIRI().equals(item))
                .map(a -> a.getObject()).toList();
    }

    /**
     * Runs a SQWRL query on the ontology, which keeps it as one of its rules: its rows, each value as its
     * short name or lexical form.
     */
    public static List<List<String>> query(OWLOntology ontology, String query) throws Exception {
        SQWRLResult result = BuiltInLibraries.createQueryEngine(ontology).runSQWRLQuery("q", query);
        List<List<String>> rows = new ArrayList<>();
        while (result.next()) {
            List<String> row = new ArrayList<>();
            for (SQWRLResultValue value : result.getRow())
                row.add(value.isLiteral() ? value.asLiteralResult().getValue() : value.asEntityResult().getIRI().getShortForm());
            rows.add(row);
        }
        return rows;
    }
}
