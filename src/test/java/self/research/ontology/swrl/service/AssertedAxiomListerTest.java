/*
 * Checks AssertedAxiomLister.list, which pages through the asserted axioms of an ontology. Each
 * axiom is turned into an InferredAxiom with readable text and split-out subject, predicate and
 * object. The fixture holds five plain axioms plus a SWRL rule and the class and property
 * assertions that describe a rule's structure. The listing must leave out both the rule and that
 * structure. The tests cover the order, paging, case-insensitive search, the type filter from
 * parseType, the page-window bound, and stopping at a scan budget.
 */
package self.research.ontology.swrl.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnonymousIndividual;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import self.research.ontology.swrl.model.InferredAxiom;

class AssertedAxiomListerTest {

    private static final String NS = "http://example.org/people#";
    private static final String SWRL = "http://www.w3.org/2003/11/swrl#";

    private OWLOntology ontology;

    @BeforeEach
    void ontology() throws Exception {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        OWLDataFactory f = manager.getOWLDataFactory();
        ontology = manager.createOntology(IRI.create("http://example.org/people"));
        OWLNamedIndividual alice = f.getOWLNamedIndividual(IRI.create(NS + "alice"));
        OWLNamedIndividual bob = f.getOWLNamedIndividual(IRI.create(NS + "bob"));
        var person = f.getOWLClass(IRI.create(NS + "Person"));
        var adult = f.getOWLClass(IRI.create(NS + "Adult"));
        var age = f.getOWLDataProperty(IRI.create(NS + "age"));
        manager.addAxiom(ontology, f.getOWLSubClassOfAxiom(adult, person));
        manager.addAxiom(ontology, f.getOWLClassAssertionAxiom(person, alice));
        manager.addAxiom(ontology, f.getOWLClassAssertionAxiom(person, bob));
        manager.addAxiom(ontology, f.getOWLObjectPropertyAssertionAxiom(
                f.getOWLObjectProperty(IRI.create(NS + "knows")), alice, bob));
        // The int 30 becomes a literal typed xsd:integer, which the age test below checks.
        manager.addAxiom(ontology, f.getOWLDataPropertyAssertionAxiom(age, alice, 30));
        // A rule, and the structure of a rule that was read back as plain assertions.
        var x = f.getSWRLVariable(IRI.create(NS + "x"));
        manager.addAxiom(ontology, f.getSWRLRule(Set.of(f.getSWRLClassAtom(person, x)),
                Set.of(f.getSWRLClassAtom(adult, x))));
        // An Imp individual linked by swrl:body to an atom mimics a rule that was read back as
        // plain triples. Even the atom's Person assertion must not be listed.
        OWLAnonymousIndividual imp = f.getOWLAnonymousIndividual();
        OWLAnonymousIndividual atom = f.getOWLAnonymousIndividual();
        manager.addAxiom(ontology, f.getOWLClassAssertionAxiom(f.getOWLClass(IRI.create(SWRL + "Imp")), imp));
        manager.addAxiom(ontology, f.getOWLObjectPropertyAssertionAxiom(
                f.getOWLObjectProperty(IRI.create(SWRL + "body")), imp, atom));
        manager.addAxiom(ontology, f.getOWLClassAssertionAxiom(person, atom));
    }

    private AssertedAxiomLister.Page list(String search, AxiomType<?> only, int page, int size) {
        // Every call here uses the default scan budget, so only the window and filter limits are
        // exercised.
        return AssertedAxiomLister.list(ontology, search, only, page, size, AssertedAxiomLister.DEFAULT_MAX_SCAN);
    }

    @Test
    void listsByTypeThenTextLeavingOutRuleStructure() {
        AssertedAxiomLister.Page page = list(null, null, 0, 10);
        // Only the five plain axioms count. The SWRL rule and the three structural assertions are
        // excluded from both the total and the items.
        assertThat(page.total()).isEqualTo(5);
        assertThat(page.truncated()).isFalse();
        // The order is by axiom type (class assertions, then data property, object property and
        // subclass axioms), then by text within a type.
        assertThat(page.items()).extracting(InferredAxiom::readable).containsExactly(
                "alice is a Person", "bob is a Person", "alice age 30", "alice knows bob", "Adult is a kind of Person");
        InferredAxiom knows = page.items().get(3);
        assertThat(knows.axiomType()).isEqualTo("ObjectPropertyAssertion");
        assertThat(knows.subjectIri()).isEqualTo(NS + "alice");
        assertThat(knows.predicateIri()).isEqualTo(NS + "knows");
        assertThat(knows.objectIri()).isEqualTo(NS + "bob");
        InferredAxiom age = page.items().get(2);
        assertThat(age.objectLiteral()).isEqualTo("30");
        assertThat(age.literalDatatypeIri()).isEqualTo("http://www.w3.org/2001/XMLSchema#integer");
    }

    @Test
    void pagesSearchesAndFiltersByType() {
        AssertedAxiomLister.Page second = list(null, null, 1, 2);
        // Page 1 of size 2 holds the third and fourth items, while the total still counts all five
        // matches.
        assertThat(second.items()).extracting(InferredAxiom::readable).containsExactly("alice age 30", "alice knows bob");
        assertThat(second.total()).isEqualTo(5);
        // The search is case-insensitive and matches the individual wherever it appears in the
        // readable text.
        assertThat(list("BOB", null, 0, 10).items()).extracting(InferredAxiom::readable)
                .containsExactly("bob is a Person", "alice knows bob");
        // parseType trims its input and ignores case.
        assertThat(list(null, AssertedAxiomLister.parseType(" subclassof "), 0, 10).items())
                .extracting(InferredAxiom::readable).containsExactly("Adult is a kind of Person");
        assertThatThrownBy(() -> AssertedAxiomLister.parseType("Frobnicate"))
                .isInstanceOf(IllegalArgumentException.class);
        // The rule type cannot be chosen as a filter, just like an unknown name.
        assertThatThrownBy(() -> AssertedAxiomLister.parseType("DLSafeRule"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void refusesAPagePastTheWindowAndStopsAtTheScanBudget() {
        // An offset of 100×200 = 20000 is refused, while 99×200 = 19800 is accepted, so the window
        // bound lies between the two. A page of Integer.MAX_VALUE is refused as well rather than
        // wrapping around.
        assertThatThrownBy(() -> list(null, null, 100, 200)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> list(null, null, Integer.MAX_VALUE, 200)).isInstanceOf(IllegalArgumentException.class);
        // A page inside the window but beyond the five matches is simply empty.
        assertThat(list(null, null, 99, 200).items()).isEmpty();
        // With a scan budget of 2, the listing stops after examining two axioms and reports that
        // it was cut short. At most those two can be returned.
        AssertedAxiomLister.Page cut = AssertedAxiomLister.list(ontology, null, AxiomType.CLASS_ASSERTION, 0, 10, 2);
        assertThat(cut.truncated()).isTrue();
        assertThat(cut.scanned()).isEqualTo(2);
        assertThat(cut.items().size()).isLessThanOrEqualTo(2);
    }
}
