/*
 * Builds, once per ontology, the set of anonymous individuals that SWRL-vocabulary assertions
 * mention, then answers per axiom whether it is rule structure. The static of() does three passes
 * over class, object-property and data-property assertions to fill the set. isArtifact() then
 * reuses the same vocabulary test and also flags any assertion touching a collected individual, so
 * assertions about rule nodes count even when their class or property is outside the namespaces. A
 * RuleStructure holds no reference to the ontology and does not change after construction.
 */
package self.research.ontology.swrl.service;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Identifies assertion axioms that belong to serialised SWRL rule structure: assertions that use a
 * class or property from the RDF, SWRL, SWRL built-in or SWRLA namespaces, and assertions about the
 * anonymous individuals that such vocabulary assertions mention.
 */
final class RuleStructure {

    /**
     * Matched as IRI string prefixes, so any term under one of these namespaces counts.
     */
    private static final String[] NAMESPACES = {
            "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
            "http://www.w3.org/2003/11/swrl#",
            "http://www.w3.org/2003/11/swrlb#",
            "http://swrl.stanford.edu/ontologies/3.3/swrla.owl#"
    };

    /**
     * Anonymous individuals named by vocabulary assertions; isArtifact() uses it as a lookup set.
     */
    private final Set<OWLIndividual> anonymous;

    private RuleStructure(Set<OWLIndividual> anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * With an empty set, only assertions that use vocabulary terms themselves are flagged.
     */
    static RuleStructure none() {
        return new RuleStructure(Set.of());
    }

    static RuleStructure of(OWLOntology ontology) {
        Set<OWLIndividual> found = new HashSet<>();
        for (OWLClassAssertionAxiom axiom : ontology.getAxioms(AxiomType.CLASS_ASSERTION)) {
            // The named-class check must come first because asOWLClass is only valid on a named
            // class expression.
            if (!axiom.getClassExpression().isAnonymous()
                    && vocabulary(axiom.getClassExpression().asOWLClass().getIRI())
                    && !axiom.getIndividual().isNamed()) {
                found.add(axiom.getIndividual());
            }
        }
        for (OWLObjectPropertyAssertionAxiom axiom : ontology.getAxioms(AxiomType.OBJECT_PROPERTY_ASSERTION)) {
            if (!axiom.getProperty().isAnonymous()
                    && vocabulary(axiom.getProperty().asOWLObjectProperty().getIRI())) {
                addAnonymous(found, axiom.getSubject());
                // Both ends are checked, since either end of a vocabulary property may be an
                // anonymous rule node.
                addAnonymous(found, axiom.getObject());
            }
        }
        for (OWLDataPropertyAssertionAxiom axiom : ontology.getAxioms(AxiomType.DATA_PROPERTY_ASSERTION)) {
            if (!axiom.getProperty().isAnonymous()
                    && vocabulary(axiom.getProperty().asOWLDataProperty().getIRI())) {
                // Only the subject is checked, because the object of a data assertion is a
                // literal.
                addAnonymous(found, axiom.getSubject());
            }
        }
        return found.isEmpty() ? none() : new RuleStructure(found);
    }

    private static void addAnonymous(Set<OWLIndividual> into, OWLIndividual individual) {
        if (!individual.isNamed()) {
            into.add(individual);
        }
    }

    /**
     * For example, an IRI in the swrl namespace ending in Imp starts with the second prefix and
     * returns true.
     */
    static boolean vocabulary(IRI iri) {
        String text = iri.toString();
        for (String namespace : NAMESPACES) {
            if (text.startsWith(namespace)) {
                return true;
            }
        }
        return false;
    }

    /** {@code true} when the axiom is part of the serialised rule structure. */
    boolean isArtifact(OWLAxiom axiom) {
        if (axiom instanceof OWLClassAssertionAxiom classAxiom) {
            if (!classAxiom.getClassExpression().isAnonymous()
                    && vocabulary(classAxiom.getClassExpression().asOWLClass().getIRI())) {
                return true;
            }
            // A named class outside the namespaces still counts if its individual was collected by
            // of().
            return anonymous.contains(classAxiom.getIndividual());
        }
        if (axiom instanceof OWLObjectPropertyAssertionAxiom objectAxiom) {
            if (!objectAxiom.getProperty().isAnonymous()
                    && vocabulary(objectAxiom.getProperty().asOWLObjectProperty().getIRI())) {
                return true;
            }
            return anonymous.contains(objectAxiom.getSubject()) || anonymous.contains(objectAxiom.getObject());
        }
        if (axiom instanceof OWLDataPropertyAssertionAxiom dataAxiom) {
            if (!dataAxiom.getProperty().isAnonymous()
                    && vocabulary(dataAxiom.getProperty().asOWLDataProperty().getIRI())) {
                return true;
            }
            return anonymous.contains(dataAxiom.getSubject());
        }
        // Axioms of any other type are never treated as rule structure.
        return false;
    }
}
