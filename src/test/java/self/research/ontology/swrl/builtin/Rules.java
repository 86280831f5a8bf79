package self.research.ontology.swrl.builtin;

import java.util.List;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.swrlapi.core.SWRLRuleEngine;

/** Runs one rule on a small ontology with the corrected built-in libraries installed. */
final class Rules {

    static final String NS = "http://example.org/test#";

    private Rules() {
    }

    /** A new ontology whose individual item is a C. */
    static OWLOntology ontology() throws OWLOntologyCreationException {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        OWLOntology ontology = manager.createOntology(IRI.create("http://example.org/test"));
        OWLDataFactory factory = manager.getOWLDataFactory();
        RDFXMLDocumentFormat format = new RDFXMLDocumentFormat();
        format.setDefaultPrefix(NS);
        manager.setOntologyFormat(ontology, format);
        manager.addAxiom(ontology, factory.getOWLDeclarationAxiom(factory.getOWLClass(IRI.create(NS + "C"))));
        manager.addAxiom(ontology, factory.getOWLDeclarationAxiom(individual(factory, "item")));
        manager.addAxiom(ontology, factory.getOWLClassAssertionAxiom(
                factory.getOWLClass(IRI.create(NS + "C")), individual(factory, "item")));
        manager.addAxiom(ontology, factory.getOWLDeclarationAxiom(factory.getOWLDataProperty(IRI.create(NS + "out"))));
        return ontology;
    }

    static OWLNamedIndividual individual(OWLDataFactory factory, String name) {
        return factory.getOWLNamedIndividual(IRI.create(NS + name));
    }

    /**
     * Runs {@code C(?x) ^ body -> out(?x, ?r)} and gives the lexical forms of item's out values,
     * sorted; a body that binds no ?r may name another head.
     */
    static List<String> derive(String body) throws Exception {
        return run(body, "out(?x, ?r)");
    }

    static List<String> run(String body, String head) throws Exception {
        OWLOntology ontology = ontology();
        SWRLRuleEngine engine = BuiltInLibraries.createRuleEngine(ontology);
        engine.createSWRLRule("r", "C(?x) ^ " + body + " -> " + head);
        engine.infer();
        OWLDataFactory factory = ontology.getOWLOntologyManager().getOWLDataFactory();
        return ontology.getDataPropertyAssertionAxioms(individual(factory, "item")).stream()
                .map(a -> a.getObject().getLiteral()).sorted().collect(Collectors.toList());
    }
}
