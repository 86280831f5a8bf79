/*
 * Turns OWL axioms into short English sentences for display, such as "Person is a kind of Agent"
 * or "hasParent is transitive". An instance is made with or without a prefix manager taken from
 * the ontology's document format, and `name` uses it to shorten IRIs. `sentence` first tries the
 * hand-worded forms in `known` and its `characteristic` tail; a null from them means "not
 * handled", and the lazily built Manchester renderer words the axiom instead. A final regex pass
 * cuts any IRI still in angle brackets down to its local name.
 */
package self.research.ontology.swrl.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.formats.PrefixDocumentFormat;
import org.semanticweb.owlapi.manchestersyntax.renderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLAsymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLDeclarationAxiom;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointUnionAxiom;
import org.semanticweb.owlapi.model.OWLDocumentFormat;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalDataPropertyAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLHasKeyAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLIrreflexiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNegativeDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLNegativeObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLPropertyExpression;
import org.semanticweb.owlapi.model.OWLReflexiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.OWLSubAnnotationPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubPropertyChainOfAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.PrefixManager;
import org.semanticweb.owlapi.util.ShortFormProvider;

/**
 * Words OWL axioms as short readable sentences, shortening IRIs to prefixed or local
 * names and falling back to the Manchester renderer for anything not worded by hand.
 */
final class AxiomWording {

    /** Prefixes for the well-known W3C vocabularies. */
    private static final Map<String, String> WELL_KNOWN = Map.of(
            "http://www.w3.org/2002/07/owl#", "owl:",
            "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:",
            "http://www.w3.org/2000/01/rdf-schema#", "rdfs:",
            "http://www.w3.org/2001/XMLSchema#", "xsd:");

    /** Longest literal text kept before it is clipped. */
    private static final int MAX_TEXT = 120;

    /** IRI prefix marking an individual that stands in for a blank node. */
    private static final String PLACEHOLDER = "urn:ontocode:blank:";

    /**
     * Null for the plain wording; otherwise consulted by `name` after the well-known W3C prefixes
     * and before the local-name fallback.
     */
    private final PrefixManager prefixes;
    /**
     * Built on first use by `renderer()` and then reused by every later call on this instance; it
     * is never reset.
     */
    private ManchesterOWLSyntaxOWLObjectRendererImpl renderer;

    /**
     * Private so that instances come only from `plain()` and `of(...)`.
     */
    private AxiomWording(PrefixManager prefixes) {
        this.prefixes = prefixes;
    }

    /** Wording without any document prefixes. */
    static AxiomWording plain() {
        // A null prefix manager makes `name` skip straight from the well-known prefixes to the
        // local-name cut.
        return new AxiomWording(null);
    }

    /**
     * Wording that uses the prefixes declared by the ontology's document format, when
     * that format has any; otherwise the plain wording.
     */
    static AxiomWording of(OWLOntology ontology) {
        // Any runtime failure while looking up the manager or its format is swallowed, so the
        // caller still gets a working wording, just without declared prefixes.
        try {
            OWLDocumentFormat format = ontology.getOWLOntologyManager().getOntologyFormat(ontology);
            // Only prefix-aware formats can shorten IRIs; any other format, or none, drops through
            // to `plain()`.
            if (format instanceof PrefixDocumentFormat prefixed) {
                return new AxiomWording(prefixed);
            }
        } catch (RuntimeException ignored) {
        }
        // Reached both when the format lacks prefixes and when the lookup threw.
        return plain();
    }

    /**
     * Shortens an IRI: well-known prefixes first, then declared prefixes, else the part
     * after the last '#' or '/', or the full IRI when there is none.
     */
    String name(IRI iri) {
        // Works on the full string form, so every check below is a plain text prefix or character
        // search.
        String full = iri.toString();
        // The four namespaces do not share a prefix, so at most one entry can match and the map's
        // iteration order does not change the result.
        for (Map.Entry<String, String> known : WELL_KNOWN.entrySet()) {
            if (full.startsWith(known.getKey())) {
                return known.getValue() + full.substring(known.getKey().length());
            }
        }
        if (prefixes != null) {
            // `getPrefixIRI` gives a prefixed name such as "ex:Person" or ":Person" for a declared
            // prefix, and null when no declared prefix covers the IRI.
            String prefix = prefixes.getPrefixIRI(iri);
            if (prefix != null && !prefix.isEmpty()) {
                // A default-prefix form like ":Person" loses its leading colon and becomes
                // "Person"; a named one like "ex:Person" stays whole.
                return prefix.startsWith(":") ? prefix.substring(1) : prefix;
            }
        }
        int cut = Math.max(full.lastIndexOf('#'), full.lastIndexOf('/'));
        return cut >= 0 && cut < full.length() - 1 ? full.substring(cut + 1) : full;
    }

    private ManchesterOWLSyntaxOWLObjectRendererImpl renderer() {
        if (renderer == null) {
            renderer = new ManchesterOWLSyntaxOWLObjectRendererImpl();
            // Routing short forms through `name` makes fallback renderings use the same shortened
            // names as the hand-worded sentences.
            renderer.setShortFormProvider(new ShortFormProvider() {
                @Override
                public String getShortForm(OWLEntity entity) {
                    return name(entity.getIRI());
                }

                // Required by the interface; nothing is held here that needs releasing.
                @Override
                public void dispose() {
                }
            });
        }
        return renderer;
    }

    /** Individual speech: named individuals by name, blank-node stand-ins and anonymous ones by label. */
    private String individual(OWLIndividual individual) {
        // Named individuals whose IRI starts with the placeholder prefix all print the same fixed
        // label, so their placeholder IRIs never appear in a sentence.
        if (individual.isNamed()) {
            IRI iri = individual.asOWLNamedIndividual().getIRI();
            return iri.toString().startsWith(PLACEHOLDER) ? "_:anonymous" : name(iri);
        }
        // A true anonymous individual has no IRI, so its node ID string is shown as is.
        return individual.toStringID();
    }

    /** Describes a class position, parenthesising compound expressions. */
    private String operand(OWLClassExpression expression) {
        // Named classes print as their short name with no brackets.
        if (!expression.isAnonymous()) {
            return name(expression.asOWLClass().getIRI());
        }
        // Compound expressions are rendered, collapsed to single spaces and wrapped in
        // parentheses, so "A is a kind of (B and C)" stays unambiguous when placed beside other
        // words.
        return "(" + renderer().render(expression).replaceAll("\\s+", " ").trim() + ")";
    }

    /** Flattens whitespace and caps long text. */
    private static String clip(String value) {
        String flat = value.replaceAll("\\s+", " ").trim();
        // Example: a 200-character comment is cut to its first 120 characters plus "...", 123
        // characters in total; text of 120 or fewer is returned flattened but whole.
        return flat.length() > MAX_TEXT ? flat.substring(0, MAX_TEXT) + "..." : flat;
    }

    /** Describes a literal: numbers and booleans bare, strings quoted, other types with a short datatype name. */
    private String literal(OWLLiteral literal) {
        String datatype = literal.getDatatype().getIRI().toString();
        // Checked first, so a language-tagged literal always prints as quoted text plus "@" and
        // its tag, whatever its datatype.
        if (literal.hasLang()) {
            return "\"" + clip(literal.getLiteral()) + "\"@" + literal.getLang();
        }
        // Matching is by IRI ending, so any datatype whose IRI ends with one of these fragments
        // counts. "#int" and "#integer" are separate tests because neither string ends with the
        // other.
        if (datatype.endsWith("#integer") || datatype.endsWith("#decimal") || datatype.endsWith("#double")
                || datatype.endsWith("#float") || datatype.endsWith("#int") || datatype.endsWith("#long")
                || datatype.endsWith("#boolean")) {
            // Numbers and booleans print bare and unclipped, e.g. an xsd:integer 42 shows as 42.
            return literal.getLiteral();
        }
        // Strings and plain literals are quoted with no datatype suffix.
        if (datatype.endsWith("#string") || datatype.endsWith("PlainLiteral")) {
            return "\"" + clip(literal.getLiteral()) + "\"";
        }
        // Every other datatype keeps its name after "^^", shortened by `name`; e.g. an xsd:anyURI
        // value prints as "..."^^xsd:anyURI.
        return "\"" + clip(literal.getLiteral()) + "\"^^" + name(literal.getDatatype().getIRI());
    }

    /**
     * Returns one axiom as a sentence, worded by hand for the axiom types known here,
     * otherwise by the Manchester renderer, with any bracketed IRI cut to its local name.
     */
    String sentence(OWLAxiom axiom) {
        // Null from `known` means the axiom type is not worded by hand, or a property in it is
        // anonymous.
        String text = known(axiom);
        if (text == null) {
            try {
                // Renderer output can span lines, so whitespace is collapsed to keep each sentence
                // on one line.
                text = renderer().render(axiom).replaceAll("\\s+", " ").trim();
            } catch (RuntimeException ignored) {
                // If rendering itself throws, the axiom's own string form is used so a sentence is
                // still returned.
                text = axiom.toString();
            }
        }
        // Reduce any remaining <...> IRI to its local name.
        return ANGLE_IRI.matcher(text).replaceAll("$1");
    }

    private static final Pattern ANGLE_IRI =
            Pattern.compile("<[^<>\\s]*[#/:]([^#/:<>\\s]+)>");

    /**
     * An if-chain tried in order; the first type that matches decides the wording, and anything
     * unmatched goes on to `characteristic`, which returns null in turn.
     */
    private String known(OWLAxiom axiom) {
        if (axiom instanceof OWLClassAssertionAxiom) {
            OWLClassAssertionAxiom assertion = (OWLClassAssertionAxiom) axiom;
            return individual(assertion.getIndividual()) + " is a " + operand(assertion.getClassExpression());
        }
        if (axiom instanceof OWLObjectPropertyAssertionAxiom) {
            OWLObjectPropertyAssertionAxiom assertion = (OWLObjectPropertyAssertionAxiom) axiom;
            // An anonymous object property here is an inverse, so it is worded through its named
            // property, e.g. "inverse hasParent".
            String property = assertion.getProperty().isAnonymous()
                    ? "inverse " + name(assertion.getProperty().getNamedProperty().getIRI())
                    : name(assertion.getProperty().asOWLObjectProperty().getIRI());
            return individual(assertion.getSubject()) + " " + property + " " + individual(assertion.getObject());
        }
        if (axiom instanceof OWLDataPropertyAssertionAxiom) {
            OWLDataPropertyAssertionAxiom assertion = (OWLDataPropertyAssertionAxiom) axiom;
            if (assertion.getProperty().isAnonymous()) {
                // Null hands this axiom to the renderer in `sentence`.
                return null;
            }
            return individual(assertion.getSubject()) + " " + name(assertion.getProperty().asOWLDataProperty().getIRI())
                    + " " + literal(assertion.getObject());
        }
        if (axiom instanceof OWLSubClassOfAxiom) {
            OWLSubClassOfAxiom subsumption = (OWLSubClassOfAxiom) axiom;
            return operand(subsumption.getSubClass()) + " is a kind of " + operand(subsumption.getSuperClass());
        }
        if (axiom instanceof OWLEquivalentClassesAxiom) {
            OWLEquivalentClassesAxiom equivalence = (OWLEquivalentClassesAxiom) axiom;
            // Keeps the list order, so three classes read "A is the same as B is the same as C".
            return joined(equivalence.getClassExpressionsAsList(), " is the same as ");
        }
        if (axiom instanceof OWLDisjointClassesAxiom) {
            OWLDisjointClassesAxiom disjoint = (OWLDisjointClassesAxiom) axiom;
            // Example: "Cat and Dog cannot overlap".
            return joined(disjoint.getClassExpressionsAsList(), " and ") + " cannot overlap";
        }
        if (axiom instanceof OWLObjectPropertyDomainAxiom) {
            OWLObjectPropertyDomainAxiom domain = (OWLObjectPropertyDomainAxiom) axiom;
            // Only named properties are worded by hand; an inverse property here returns null and
            // goes to the renderer, and the same holds for the range and data-domain cases below.
            return domain.getProperty().isAnonymous() ? null
                    : name(domain.getProperty().asOWLObjectProperty().getIRI()) + " applies to " + operand(domain.getDomain());
        }
        if (axiom instanceof OWLObjectPropertyRangeAxiom) {
            OWLObjectPropertyRangeAxiom range = (OWLObjectPropertyRangeAxiom) axiom;
            return range.getProperty().isAnonymous() ? null
                    : name(range.getProperty().asOWLObjectProperty().getIRI()) + " points to " + operand(range.getRange());
        }
        if (axiom instanceof OWLDataPropertyDomainAxiom) {
            OWLDataPropertyDomainAxiom domain = (OWLDataPropertyDomainAxiom) axiom;
            return domain.getProperty().isAnonymous() ? null
                    : name(domain.getProperty().asOWLDataProperty().getIRI()) + " applies to " + operand(domain.getDomain());
        }
        if (axiom instanceof OWLSubObjectPropertyOfAxiom) {
            OWLSubObjectPropertyOfAxiom subsumption = (OWLSubObjectPropertyOfAxiom) axiom;
            // Either side being anonymous sends the whole axiom to the renderer rather than
            // wording only part of it.
            return subsumption.getSubProperty().isAnonymous() || subsumption.getSuperProperty().isAnonymous() ? null
                    : name(subsumption.getSubProperty().asOWLObjectProperty().getIRI()) + " is a kind of "
                            + name(subsumption.getSuperProperty().asOWLObjectProperty().getIRI());
        }
        if (axiom instanceof OWLSubDataPropertyOfAxiom) {
            OWLSubDataPropertyOfAxiom subsumption = (OWLSubDataPropertyOfAxiom) axiom;
            return subsumption.getSubProperty().isAnonymous() || subsumption.getSuperProperty().isAnonymous() ? null
                    : name(subsumption.getSubProperty().asOWLDataProperty().getIRI()) + " is a kind of "
                            + name(subsumption.getSuperProperty().asOWLDataProperty().getIRI());
        }
        if (axiom instanceof OWLAnnotationAssertionAxiom) {
            OWLAnnotationAssertionAxiom annotation = (OWLAnnotationAssertionAxiom) axiom;
            // IRI subjects are shortened; an anonymous subject gets the fixed label.
            String subject = annotation.getSubject() instanceof IRI
                    ? name((IRI) annotation.getSubject()) : "_:anonymous";
            return subject + " has " + annotationProperty(annotation.getProperty().getIRI())
                    + " " + annotationValue(annotation.getValue());
        }
        if (axiom instanceof OWLInverseObjectPropertiesAxiom) {
            OWLInverseObjectPropertiesAxiom inverses = (OWLInverseObjectPropertiesAxiom) axiom;
            // Unlike the domain and range cases, `property` words inverses itself, so nothing here
            // returns null.
            return property(inverses.getFirstProperty()) + " is the inverse of "
                    + property(inverses.getSecondProperty());
        }
        if (axiom instanceof OWLDataPropertyRangeAxiom) {
            OWLDataPropertyRangeAxiom range = (OWLDataPropertyRangeAxiom) axiom;
            return property(range.getProperty()) + " holds " + range(range.getRange());
        }
        if (axiom instanceof OWLDifferentIndividualsAxiom) {
            OWLDifferentIndividualsAxiom different = (OWLDifferentIndividualsAxiom) axiom;
            // Example: "a, b, c are different from each other".
            return different.getIndividualsAsList().stream().map(this::individual)
                    .collect(Collectors.joining(", ")) + " are different from each other";
        }
        if (axiom instanceof OWLSameIndividualAxiom) {
            OWLSameIndividualAxiom same = (OWLSameIndividualAxiom) axiom;
            // The separator repeats between every pair: "a is the same as b is the same as c".
            return same.getIndividualsAsList().stream().map(this::individual)
                    .collect(Collectors.joining(" is the same as "));
        }
        if (axiom instanceof OWLNegativeObjectPropertyAssertionAxiom) {
            OWLNegativeObjectPropertyAssertionAxiom negative = (OWLNegativeObjectPropertyAssertionAxiom) axiom;
            return individual(negative.getSubject()) + " does not " + property(negative.getProperty())
                    + " " + individual(negative.getObject());
        }
        if (axiom instanceof OWLNegativeDataPropertyAssertionAxiom) {
            OWLNegativeDataPropertyAssertionAxiom negative = (OWLNegativeDataPropertyAssertionAxiom) axiom;
            return individual(negative.getSubject()) + " does not have " + property(negative.getProperty())
                    + " " + literal(negative.getObject());
        }
        if (axiom instanceof OWLHasKeyAxiom) {
            OWLHasKeyAxiom key = (OWLHasKeyAxiom) axiom;
            // Key properties are sorted by their worded text, e.g. "Person is identified by email
            // and id".
            return operand(key.getClassExpression()) + " is identified by "
                    + properties(key.getPropertyExpressions(), " and ");
        }
        if (axiom instanceof OWLDisjointUnionAxiom) {
            OWLDisjointUnionAxiom union = (OWLDisjointUnionAxiom) axiom;
            return name(union.getOWLClass().getIRI()) + " is exactly one of "
                    + union.getClassExpressions().stream().map(this::operand).sorted()
                            .collect(Collectors.joining(", "));
        }
        if (axiom instanceof OWLEquivalentObjectPropertiesAxiom) {
            return properties(((OWLEquivalentObjectPropertiesAxiom) axiom).getProperties(), " is the same as ");
        }
        if (axiom instanceof OWLEquivalentDataPropertiesAxiom) {
            return properties(((OWLEquivalentDataPropertiesAxiom) axiom).getProperties(), " is the same as ");
        }
        if (axiom instanceof OWLDisjointObjectPropertiesAxiom) {
            return properties(((OWLDisjointObjectPropertiesAxiom) axiom).getProperties(), " and ")
                    + " cannot overlap";
        }
        if (axiom instanceof OWLDisjointDataPropertiesAxiom) {
            return properties(((OWLDisjointDataPropertiesAxiom) axiom).getProperties(), " and ")
                    + " cannot overlap";
        }
        if (axiom instanceof OWLSubPropertyChainOfAxiom) {
            OWLSubPropertyChainOfAxiom chain = (OWLSubPropertyChainOfAxiom) axiom;
            // Chain order is kept because it carries meaning: "hasParent then hasBrother implies
            // hasUncle".
            String steps = chain.getPropertyChain().stream().map(this::property)
                    .collect(Collectors.joining(" then "));
            return steps + " implies " + property(chain.getSuperProperty());
        }
        if (axiom instanceof OWLSubAnnotationPropertyOfAxiom) {
            OWLSubAnnotationPropertyOfAxiom subsumption = (OWLSubAnnotationPropertyOfAxiom) axiom;
            return name(subsumption.getSubProperty().getIRI()) + " is a kind of "
                    + name(subsumption.getSuperProperty().getIRI());
        }
        if (axiom instanceof OWLAnnotationPropertyDomainAxiom) {
            OWLAnnotationPropertyDomainAxiom domain = (OWLAnnotationPropertyDomainAxiom) axiom;
            // Annotation property domains and ranges are IRIs, not class expressions, so `name` is
            // used directly.
            return name(domain.getProperty().getIRI()) + " applies to " + name(domain.getDomain());
        }
        if (axiom instanceof OWLAnnotationPropertyRangeAxiom) {
            OWLAnnotationPropertyRangeAxiom range = (OWLAnnotationPropertyRangeAxiom) axiom;
            return name(range.getProperty().getIRI()) + " points to " + name(range.getRange());
        }
        if (axiom instanceof OWLDeclarationAxiom) {
            // The entity kind (class, property, individual) is not named in the sentence.
            return name(((OWLDeclarationAxiom) axiom).getEntity().getIRI()) + " is declared";
        }
        // Last resort in the chain; a null from it makes `sentence` fall back to the renderer.
        return characteristic(axiom);
    }

    /**
     * Unlike `properties`, this does no sorting; the order of the given list is kept.
     */
    private String joined(List<OWLClassExpression> expressions, String separator) {
        return expressions.stream().map(this::operand).collect(Collectors.joining(separator));
    }

    /** Describes a property position, naming inverses explicitly. */
    private String property(OWLPropertyExpression expression) {
        if (expression instanceof OWLObjectPropertyExpression) {
            OWLObjectPropertyExpression objectProperty = (OWLObjectPropertyExpression) expression;
            // An anonymous object property expression is treated as an inverse and worded through
            // its named property.
            return objectProperty.isAnonymous()
                    ? "inverse " + name(objectProperty.getNamedProperty().getIRI())
                    : name(objectProperty.asOWLObjectProperty().getIRI());
        }
        if (expression instanceof OWLDataProperty) {
            return name(((OWLDataProperty) expression).getIRI());
        }
        // Any other kind of property expression goes to the renderer, whose output is not
        // whitespace-flattened here.
        return renderer().render(expression);
    }

    /** Lists property expressions alphabetically. */
    private String properties(Collection<? extends OWLPropertyExpression> expressions, String separator) {
        // Sorting by worded text makes equivalent, disjoint and key sentences come out in the same
        // order each time for the same properties.
        return expressions.stream().map(this::property).sorted().collect(Collectors.joining(separator));
    }

    /** Describes a data range, naming plain datatypes by name and compound ranges by expression. */
    private String range(OWLDataRange range) {
        if (range instanceof OWLDatatype) {
            return name(((OWLDatatype) range).getIRI());
        }
        // Compound data ranges are parenthesised in the same way as compound class expressions in
        // `operand`.
        return "(" + renderer().render(range).replaceAll("\\s+", " ").trim() + ")";
    }

    /** The common RDFS annotation properties by plain names, others by their short name. */
    private String annotationProperty(IRI property) {
        // Matches on exact full IRIs; any other annotation property, including other rdfs terms,
        // falls to `name`, e.g. "rdfs:something".
        switch (property.toString()) {
            case "http://www.w3.org/2000/01/rdf-schema#label":
                return "label";
            case "http://www.w3.org/2000/01/rdf-schema#comment":
                return "comment";
            case "http://www.w3.org/2000/01/rdf-schema#seeAlso":
                return "see also";
            case "http://www.w3.org/2000/01/rdf-schema#isDefinedBy":
                return "is defined by";
            default:
                return name(property);
        }
    }

    /** Describes an annotation value: a name for IRIs, a literal for literals, a label for anonymous ones. */
    private String annotationValue(OWLAnnotationValue value) {
        if (value instanceof IRI) {
            return name((IRI) value);
        }
        if (value instanceof OWLLiteral) {
            return literal((OWLLiteral) value);
        }
        // Neither IRI nor literal, so it has no readable form here and gets the same fixed label
        // as anonymous individuals.
        return "_:anonymous";
    }

    /** Words property characteristic axioms; null for any other axiom. */
    private String characteristic(OWLAxiom axiom) {
        // Each match appends a fixed adjective to the worded property, e.g. "inverse hasChild is
        // functional"; both functional forms, object and data, share the same wording.
        if (axiom instanceof OWLFunctionalObjectPropertyAxiom) {
            return property(((OWLFunctionalObjectPropertyAxiom) axiom).getProperty()) + " is functional";
        }
        if (axiom instanceof OWLInverseFunctionalObjectPropertyAxiom) {
            return property(((OWLInverseFunctionalObjectPropertyAxiom) axiom).getProperty()) + " is inverse functional";
        }
        if (axiom instanceof OWLTransitiveObjectPropertyAxiom) {
            return property(((OWLTransitiveObjectPropertyAxiom) axiom).getProperty()) + " is transitive";
        }
        if (axiom instanceof OWLSymmetricObjectPropertyAxiom) {
            return property(((OWLSymmetricObjectPropertyAxiom) axiom).getProperty()) + " is symmetric";
        }
        if (axiom instanceof OWLAsymmetricObjectPropertyAxiom) {
            return property(((OWLAsymmetricObjectPropertyAxiom) axiom).getProperty()) + " is asymmetric";
        }
        if (axiom instanceof OWLReflexiveObjectPropertyAxiom) {
            return property(((OWLReflexiveObjectPropertyAxiom) axiom).getProperty()) + " is reflexive";
        }
        if (axiom instanceof OWLIrreflexiveObjectPropertyAxiom) {
            return property(((OWLIrreflexiveObjectPropertyAxiom) axiom).getProperty()) + " is irreflexive";
        }
        if (axiom instanceof OWLFunctionalDataPropertyAxiom) {
            return property(((OWLFunctionalDataPropertyAxiom) axiom).getProperty()) + " is functional";
        }
        // No characteristic matched, so `known` returns null and `sentence` uses the renderer.
        return null;
    }
}
