/*
 * Checks InferredAxiomPresenter, which turns a set of inferred axioms into an ordered, capped list
 * against the asserted axioms. Asserted axioms drop out, and trivial or schema-noise axioms are
 * counted rather than shown. present lists new conclusions before structure, while presentNew
 * shows only what is not already asserted.
 */
package self.research.ontology.swrl.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;

class InferredAxiomPresenterTest {

    private static final String NS = "http://example.org/p#";
    private final OWLDataFactory f = OWLManager.getOWLDataFactory();
    private final OWLClass person = f.getOWLClass(IRI.create(NS + "Person"));
    private final OWLClass adult = f.getOWLClass(IRI.create(NS + "Adult"));
    private final OWLNamedIndividual alice = f.getOWLNamedIndividual(IRI.create(NS + "alice"));
    private final OWLNamedIndividual bob = f.getOWLNamedIndividual(IRI.create(NS + "bob"));
    /**
     * An individual under this IRI is counted with structure by present, as the blankKnows results
     * below show.
     */
    private final OWLNamedIndividual blank = f.getOWLNamedIndividual(IRI.create("urn:ontocode:blank:1"));

    private final OWLAxiom aliceAdult = f.getOWLClassAssertionAxiom(adult, alice);
    private final OWLAxiom bobAdult = f.getOWLClassAssertionAxiom(adult, bob);
    private final OWLAxiom alicePerson = f.getOWLClassAssertionAxiom(person, alice);
    private final OWLAxiom adultIsPerson = f.getOWLSubClassOfAxiom(adult, person);
    private final OWLAxiom blankKnows = f.getOWLObjectPropertyAssertionAxiom(
            f.getOWLObjectProperty(IRI.create(NS + "knows")), blank, bob);

    private Set<OWLAxiom> inferred(OWLAxiom... more) {
        Set<OWLAxiom> all = new HashSet<>(List.of(aliceAdult, bobAdult, alicePerson, adultIsPerson, blankKnows,
                f.getOWLClassAssertionAxiom(f.getOWLThing(), alice), f.getOWLSameIndividualAxiom(alice, alice)));
        all.addAll(List.of(more));
        return all;
    }

    @Test
    void presentPutsNewConclusionsAheadOfStructure() {
        InferredAxiomPresenter.Presented all = InferredAxiomPresenter.present(inferred(), Set.of(alicePerson), 10);
        // alicePerson is asserted and left out. The two new Adult assertions come first, then the
        // two structure axioms.
        assertThat(all.ordered()).containsExactly(aliceAdult, bobAdult, blankKnows, adultIsPerson);
        assertThat(all.conclusionCount()).isEqualTo(2);
        assertThat(all.structureCount()).isEqualTo(2);
        assertThat(all.omittedTrivial()).isEqualTo(2);
        assertThat(all.truncated()).isFalse();

        // A limit of 3 cuts the list after the conclusions and the first structure axiom.
        InferredAxiomPresenter.Presented capped = InferredAxiomPresenter.present(inferred(), Set.of(alicePerson), 3);
        assertThat(capped.ordered()).containsExactly(aliceAdult, bobAdult, blankKnows);
        assertThat(capped.truncated()).isTrue();

        Set<OWLAxiom> many = new HashSet<>();
        for (int i = 0; i < 12; i++)
            many.add(f.getOWLClassAssertionAxiom(adult, f.getOWLNamedIndividual(IRI.create(NS + "i" + i))));
        // A limit of 0 yields 10 items, while all 12 conclusions are still returned.
        InferredAxiomPresenter.Presented tenfold = InferredAxiomPresenter.present(many, Set.of(), 0);
        assertThat(tenfold.ordered()).hasSize(10);
        assertThat(tenfold.conclusions()).hasSize(12);
        assertThat(tenfold.truncated()).isTrue();
    }

    @Test
    void presentNewLeavesOutWhatExistsAndSchemaNoise() {
        Set<OWLAxiom> inferred = inferred(
                f.getOWLDeclarationAxiom(adult),
                f.getOWLSubClassOfAxiom(adult, f.getOWLThing()),
                f.getOWLEquivalentClassesAxiom(person, f.getOWLObjectIntersectionOf(person, f.getOWLThing())),
                f.getOWLObjectPropertyDomainAxiom(f.getOWLObjectProperty(IRI.create(NS + "knows")), f.getOWLThing()));
        // Besides the two trivial axioms, the declaration, the subclass of owl:Thing, the
        // equivalence with an intersection with owl:Thing, and the owl:Thing domain all count as
        // noise, 6 in all. The asserted axioms are dropped without being counted.
        InferredAxiomPresenter.Presented added =
                InferredAxiomPresenter.presentNew(inferred, Set.of(alicePerson, adultIsPerson), 10);
        assertThat(added.ordered()).containsExactly(aliceAdult, bobAdult, blankKnows);
        assertThat(added.omittedTrivial()).isEqualTo(6);
        assertThat(added.truncated()).isFalse();

        InferredAxiomPresenter.Presented one = InferredAxiomPresenter.presentNew(inferred, Set.of(), 1);
        assertThat(one.ordered()).containsExactly(aliceAdult);
        // The count covers all three new axioms, including blankKnows, even though only one is
        // shown.
        assertThat(one.conclusionCount()).isEqualTo(3);
        assertThat(one.truncated()).isTrue();
    }
}
