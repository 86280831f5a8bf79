package self.research.ontology.swrl.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDeclarationAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNaryClassAxiom;
import org.semanticweb.owlapi.model.OWLNaryPropertyAxiom;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.parameters.Imports;

import self.research.ontology.swrl.model.InferredAxiom;

/**
 * Separates the <em>answer</em> to a reasoning run (the conclusions it introduced) from the
 * <em>structure</em> it references, and drops the noise that carries no meaning.
 *
 * <p><strong>Conclusion</strong> — an axiom that asserts something about specific named things: a type,
 * or a relationship between things (see {@link #isAssertion}). <strong>Structure</strong> — everything
 * else: declarations, subclass/equivalence/disjointness axioms, property domains/ranges, sub-properties.
 * Conclusions are ordered ahead of structure so that a display cap keeps answers rather than schema.
 */
final class InferredAxiomPresenter {

    /**
     * @param ordered          what the reasoner derived, noise removed, conclusions first, capped to
     *                         the requested limit
     * @param conclusions      all conclusions found, before any cap
     * @param conclusionCount  conclusions before any display cap
     * @param structureCount   structural axioms before any display cap
     * @param omittedTrivial   noise removed
     * @param truncated        whether the cap dropped any axiom
     */
    record Presented(List<OWLAxiom> ordered, Set<OWLAxiom> conclusions,
                     int conclusionCount, int structureCount, int omittedTrivial, boolean truncated) {
    }

    private InferredAxiomPresenter() {
    }

    /** The asserted ABox, stripped of annotations so inferred and stated facts compare equal. */
    static Set<OWLAxiom> assertionsOf(OWLOntology ontology) {
        // Annotations are stripped so membership tests compare logical content only.
        Set<OWLAxiom> out = new HashSet<>();
        for (OWLAxiom axiom : ontology.getABoxAxioms(Imports.INCLUDED)) {
            out.add(axiom.getAxiomWithoutAnnotations());
        }
        return out;
    }

    /**
     * Drops trivial axioms and conclusions that repeat an asserted fact, then caps the result: up to
     * ten times {@code limit} conclusions are kept, and structure only fills what room remains under
     * {@code limit}.
     */
    static Presented present(Set<OWLAxiom> inferred, Set<OWLAxiom> asserted, int limit) {
        List<OWLAxiom> conclusions = new ArrayList<>();
        List<OWLAxiom> structure = new ArrayList<>();
        int trivial = 0;
        // Trivial axioms are counted; conclusions that repeat an asserted fact are dropped without
        // being counted anywhere. Structure is never checked against the asserted set.
        for (OWLAxiom axiom : inferred) {
            if (isTrivial(axiom)) {
                trivial++;
            } else if (isAssertion(axiom)) {
                if (!asserted.contains(axiom.getAxiomWithoutAnnotations())) {
                    conclusions.add(axiom);
                }
            } else {
                structure.add(axiom);
            }
        }
        // Type name, then text, gives the same order on every run regardless of the set's
        // iteration order.
        Comparator<OWLAxiom> order = Comparator.comparing((OWLAxiom axiom) -> axiom.getAxiomType().getName())
                .thenComparing(Object::toString);
        conclusions.sort(order);
        structure.sort(order);
        // The conclusion cap is ten times the limit, so the result can exceed the limit: with
        // limit 20, up to 200 conclusions are kept. A limit of zero or less still allows 10.
        int conclusionCap = Math.max(limit, 1) * 10;
        List<OWLAxiom> keptConclusions = conclusions.size() > conclusionCap
                ? new ArrayList<>(conclusions.subList(0, conclusionCap)) : conclusions;
        // Structure only fills leftover room: limit 20 with 12 kept conclusions leaves 8 structure
        // slots; 20 or more conclusions leave none.
        int structureRoom = Math.max(limit - keptConclusions.size(), 0);
        List<OWLAxiom> keptStructure = structure.size() > structureRoom
                ? new ArrayList<>(structure.subList(0, structureRoom)) : structure;
        boolean truncated = keptConclusions.size() < conclusions.size() || keptStructure.size() < structure.size();
        List<OWLAxiom> kept = new ArrayList<>(keptConclusions);
        kept.addAll(keptStructure);
        // The conclusion set and both counts are taken before capping, so they can exceed what the
        // ordered list shows.
        return new Presented(kept, new HashSet<>(conclusions), conclusions.size(), structure.size(),
                trivial, truncated);
    }

    /**
     * Like {@link #present}, but answers "what does this reasoning <em>add</em> to what already exists":
     * any axiom already in {@code existing} is dropped, along with schema noise and top/bottom
     * subclasses. Conclusions come first, then structure, and the whole list is capped at {@code limit}.
     */
    static Presented presentNew(Set<OWLAxiom> inferred, Set<OWLAxiom> existing, int limit) {
        List<OWLAxiom> conclusions = new ArrayList<>();
        List<OWLAxiom> structure = new ArrayList<>();
        int trivial = 0;
        for (OWLAxiom axiom : inferred) {
            // This filter is wider than isTrivial: top and bottom subclasses and schema noise are
            // also counted as trivial here.
            if (isTrivialSame(axiom) || isThingAssertion(axiom)
                    || isTopOrBottomSubclass(axiom) || isSchemaNoise(axiom)) {
                trivial++;
            } else if (!existing.contains(axiom.getAxiomWithoutAnnotations())) {
                (isAssertion(axiom) ? conclusions : structure).add(axiom);
            }
        }
        Comparator<OWLAxiom> order = Comparator.comparing((OWLAxiom axiom) -> axiom.getAxiomType().getName())
                .thenComparing(Object::toString);
        conclusions.sort(order);
        structure.sort(order);
        List<OWLAxiom> kept = new ArrayList<>(conclusions);
        kept.addAll(structure);
        // Unlike present, the limit applies to the whole list, conclusions included.
        boolean truncated = kept.size() > limit;
        if (truncated) {
            kept = new ArrayList<>(kept.subList(0, Math.max(limit, 0)));
        }
        return new Presented(kept, new HashSet<>(conclusions), conclusions.size(), structure.size(),
                trivial, truncated);
    }

    /** No new meaning in any reading: declarations, single-operand schema, and vacuous property schema. */
    private static boolean isSchemaNoise(OWLAxiom axiom) {
        if (axiom instanceof OWLDeclarationAxiom) {
            return true;
        }
        if (axiom instanceof OWLNaryClassAxiom naryClass) {
            // An equivalence or disjointness over a single class expression relates nothing.
            return naryClass.getClassExpressions().size() < 2;
        }
        if (axiom instanceof OWLNaryPropertyAxiom<?> naryProperty) {
            // Equivalent / disjoint properties with at most one expression relate nothing.
            return naryProperty.getProperties().size() < 2;
        }
        if (axiom instanceof OWLSubObjectPropertyOfAxiom subObject) {
            // A property declared a sub-property of itself carries no information.
            return subObject.getSubProperty().equals(subObject.getSuperProperty());
        }
        if (axiom instanceof OWLSubDataPropertyOfAxiom subData) {
            return subData.getSubProperty().equals(subData.getSuperProperty());
        }
        if (axiom instanceof OWLObjectPropertyDomainAxiom domainAxiom) {
            return domainAxiom.getDomain().isOWLThing();
        }
        if (axiom instanceof OWLObjectPropertyRangeAxiom rangeAxiom) {
            return rangeAxiom.getRange().isOWLThing();
        }
        if (axiom instanceof OWLDataPropertyDomainAxiom dataDomainAxiom) {
            return dataDomainAxiom.getDomain().isOWLThing();
        }
        return false;
    }

    /**
     * Subclasses of owl:Thing, subclasses from owl:Nothing, and subclass or equivalence axioms between
     * spellings of the same class expression.
     */
    private static boolean isTopOrBottomSubclass(OWLAxiom axiom) {
        if (axiom instanceof OWLSubClassOfAxiom sub) {
            // An axiom such as P ⊑ (P ⊓ owl:Thing) has the same self form on both sides and counts
            // as noise.
            return sub.getSuperClass().isOWLThing() || sub.getSubClass().isOWLNothing()
                    || selfForm(sub.getSubClass()).equals(selfForm(sub.getSuperClass()));
        }
        if (axiom instanceof OWLEquivalentClassesAxiom eq) {
            // A class equivalent to itself in another syntax: ((P ⊓ owl:Thing) ≡ P).
            Set<OWLClassExpression> forms = new HashSet<>();
            for (OWLClassExpression expression : eq.getClassExpressions()) {
                forms.add(selfForm(expression));
            }
            // All expressions collapsing to one form means the axiom only restates a single class.
            return forms.size() < 2;
        }
        return false;
    }

    /** The expression under its own name: ({@code P ⊓ owl:Thing} reads as {@code P}). */
    private static OWLClassExpression selfForm(OWLClassExpression expression) {
        if (expression instanceof OWLObjectIntersectionOf intersection) {
            // The set also merges repeated operands. Only the single-survivor case is rewritten: P
            // ⊓ Q ⊓ owl:Thing is returned unchanged, not as P ⊓ Q.
            Set<OWLClassExpression> operands = new HashSet<>();
            for (OWLClassExpression operand : intersection.getOperands()) {
                if (!operand.isOWLThing()) {
                    operands.add(operand);
                }
            }
            if (operands.size() == 1) {
                return operands.iterator().next();
            }
        }
        return expression;
    }

    /**
     * A conclusion asserts something about specific named things: a type, or a relationship between
     * them. Anything else is structure.
     *
     * <p>Assertions about placeholder individuals (blank-node IRIs) are not conclusions.
     */
    private static boolean isAssertion(OWLAxiom axiom) {
        if (axiom instanceof OWLClassAssertionAxiom classAssertion) {
            // Only class assertions require a named individual and a named class; object and data
            // assertions are screened only by the placeholder text.
            return classAssertion.getIndividual().isNamed()
                    && !classAssertion.getClassExpression().isAnonymous()
                    && !placeholder(classAssertion.getIndividual().toString());
        }
        if (axiom instanceof OWLObjectPropertyAssertionAxiom objectAssertion) {
            return !placeholder(objectAssertion.getSubject().toString())
                    && !placeholder(objectAssertion.getObject().toString());
        }
        if (axiom instanceof OWLDataPropertyAssertionAxiom dataAssertion) {
            return !placeholder(dataAssertion.getSubject().toString());
        }
        return false;
    }

    private static boolean realName(OWLIndividual individual) {
        // Checked before asOWLNamedIndividual is called, which needs a named individual.
        return individual.isNamed() && !placeholder(individual.asOWLNamedIndividual().getIRI().toString());
    }

    private static boolean placeholder(String text) {
        // A plain substring test on the rendered text, so it matches the placeholder prefix
        // anywhere, including inside a longer IRI.
        return text.contains("urn:ontocode:blank:");
    }

    static boolean isTrivial(OWLAxiom axiom) {
        return isTrivialSame(axiom) || isThingAssertion(axiom);
    }

    /** The plain wording of an axiom, with placeholder individuals blocked out. */
    static String readable(OWLAxiom axiom) {
        return readable(axiom, AxiomWording.plain());
    }

    /** The axiom in the given wording, with placeholder individuals blocked out. */
    static String readable(OWLAxiom axiom, AxiomWording wording) {
        return withoutBlankNodeIris(wording.sentence(axiom));
    }

    /** Placeholder IRIs that stand for anonymous individuals. */
    private static final Pattern BLANK_NODE = Pattern.compile("<urn:ontocode:blank:[^>]*>");

    private static String withoutBlankNodeIris(String text) {
        // Every placeholder becomes the same token, so distinct placeholder individuals read alike
        // in the output.
        return BLANK_NODE.matcher(text).replaceAll("_:anonymous");
    }

    static InferredAxiom format(OWLAxiom axiom) {
        return format(axiom, AxiomWording.plain());
    }

    static InferredAxiom format(OWLAxiom axiom, AxiomWording wording) {
        String subjectIri = null;
        String predicateIri = null;
        String objectIri = null;
        String objectLiteral = null;
        String literalDatatypeIri = null;
        String literalLangTag = null;

        // Structured fields expose only the three spo-grade axioms, and only between named
        // individuals — anything else surfaces as the raw string alone.
        if (axiom instanceof OWLClassAssertionAxiom classAssertion) {
            OWLIndividual individual = classAssertion.getIndividual();
            OWLClassExpression classExpr = classAssertion.getClassExpression();
            if (realName(individual) && !classExpr.isAnonymous()) {
                subjectIri = individual.asOWLNamedIndividual().getIRI().toString();
                predicateIri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
                // asOWLClass is reached only after the class expression was checked as not
                // anonymous.
                objectIri = classExpr.asOWLClass().getIRI().toString();
            }
        } else if (axiom instanceof OWLObjectPropertyAssertionAxiom objectAssertion) {
            OWLIndividual subject = objectAssertion.getSubject();
            OWLIndividual object = objectAssertion.getObject();
            if (realName(subject) && realName(object) && !objectAssertion.getProperty().isAnonymous()) {
                subjectIri = subject.asOWLNamedIndividual().getIRI().toString();
                predicateIri = objectAssertion.getProperty().asOWLObjectProperty().getIRI().toString();
                objectIri = object.asOWLNamedIndividual().getIRI().toString();
            }
        } else if (axiom instanceof OWLDataPropertyAssertionAxiom dataAssertion) {
            OWLIndividual subject = dataAssertion.getSubject();
            if (realName(subject) && !dataAssertion.getProperty().isAnonymous()) {
                subjectIri = subject.asOWLNamedIndividual().getIRI().toString();
                predicateIri = dataAssertion.getProperty().asOWLDataProperty().getIRI().toString();
                OWLLiteral literal = dataAssertion.getObject();
                // Lexical form only; the datatype and language tag go in separate fields, and the
                // tag is null when the literal has none.
                objectLiteral = literal.getLiteral();
                literalDatatypeIri = literal.getDatatype().getIRI().toString();
                literalLangTag = literal.hasLang() ? literal.getLang() : null;
            }
        }

        // The raw string is also scrubbed of placeholder IRIs, not only the readable wording.
        return new InferredAxiom(axiom.getAxiomType().getName(), withoutBlankNodeIris(axiom.toString()),
                readable(axiom, wording),
                subjectIri, predicateIri, objectIri, objectLiteral, literalDatatypeIri, literalLangTag);
    }

    private static boolean isThingAssertion(OWLAxiom axiom) {
        return axiom instanceof OWLClassAssertionAxiom classAssertion
                && !classAssertion.getClassExpression().isAnonymous()
                && classAssertion.getClassExpression().isOWLThing();
    }

    private static boolean isTrivialSame(OWLAxiom axiom) {
        // Duplicates collapse in the set, so sameAs(a, a) and a single-individual axiom both count
        // as trivial.
        return axiom instanceof OWLSameIndividualAxiom same
                && new HashSet<>(same.getIndividuals()).size() < 2;
    }
}
