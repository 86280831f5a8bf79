/*
 * Rewrites literals inside one ontology in place, using its manager. apply turns untagged plain
 * literals into xsd:string literals in positive and negative data property assertions, in SWRL
 * built-in arguments and in the value argument of data property atoms. numbersAsDouble turns exact
 * numeric literals in data property assertions into double literals. needsDoubleNumbers checks
 * whether a query's text uses sqwrl sum, avg or median, which decides when that conversion
 * applies. Both rewrites first collect the old axioms and their replacements, then remove and add
 * them in bulk. Language-tagged literals are never changed.
 */
package self.research.ontology.swrl.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNegativeDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLDArgument;
import org.semanticweb.owlapi.model.SWRLDataPropertyAtom;
import org.semanticweb.owlapi.model.SWRLLiteralArgument;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.vocab.OWL2Datatype;

final class PlainLiteralNormalizer {

  private PlainLiteralNormalizer() {}

  /**
   * Matches "sqwrl:sum(", "sqwrl:avg (" or "sqwrl:median(", allowing whitespace before the
   * parenthesis.
   */
  private static final Pattern DOUBLE_ONLY_AGGREGATE =
      Pattern.compile("sqwrl:(sum|avg|median)\\s*\\(");

  /**
   * xsd:double is absent, so literals already typed as double are left alone.
   */
  private static final Set<OWL2Datatype> EXACT_NUMBERS =
      Set.of(
          OWL2Datatype.XSD_INTEGER,
          OWL2Datatype.XSD_INT,
          OWL2Datatype.XSD_LONG,
          OWL2Datatype.XSD_SHORT,
          OWL2Datatype.XSD_BYTE,
          OWL2Datatype.XSD_DECIMAL,
          OWL2Datatype.XSD_FLOAT,
          OWL2Datatype.XSD_NON_NEGATIVE_INTEGER,
          OWL2Datatype.XSD_POSITIVE_INTEGER,
          OWL2Datatype.XSD_NON_POSITIVE_INTEGER,
          OWL2Datatype.XSD_NEGATIVE_INTEGER,
          OWL2Datatype.XSD_UNSIGNED_INT,
          OWL2Datatype.XSD_UNSIGNED_LONG,
          OWL2Datatype.XSD_UNSIGNED_SHORT,
          OWL2Datatype.XSD_UNSIGNED_BYTE);

  /**
   * The returned count is the number of rewritten assertion axioms plus the number of rewritten
   * rules.
   */
  static int apply(OWLOntology ontology) {
    OWLOntologyManager manager = ontology.getOWLOntologyManager();
    OWLDataFactory df = manager.getOWLDataFactory();
    int changed = 0;

    // Changes are gathered first and applied after both loops, so the ontology is not modified
    // while its axioms are being iterated.
    Set<OWLAxiom> stale = new HashSet<>();
    Set<OWLAxiom> typed = new HashSet<>();
    for (OWLDataPropertyAssertionAxiom axiom :
        ontology.getAxioms(AxiomType.DATA_PROPERTY_ASSERTION)) {
      if (isPlain(axiom.getObject())) {
        stale.add(axiom);
        typed.add(
            df.getOWLDataPropertyAssertionAxiom(
                axiom.getProperty(), axiom.getSubject(), typed(df, axiom.getObject()), axiom.getAnnotations()));
      }
    }
    for (OWLNegativeDataPropertyAssertionAxiom axiom :
        ontology.getAxioms(AxiomType.NEGATIVE_DATA_PROPERTY_ASSERTION)) {
      if (isPlain(axiom.getObject())) {
        stale.add(axiom);
        typed.add(
            df.getOWLNegativeDataPropertyAssertionAxiom(
                axiom.getProperty(), axiom.getSubject(), typed(df, axiom.getObject()), axiom.getAnnotations()));
      }
    }
    if (!stale.isEmpty()) {
      manager.removeAxioms(ontology, stale);
      manager.addAxioms(ontology, typed);
      changed += stale.size();
    }

    // The rules are copied into a list because the loop removes and adds rule axioms.
    List<SWRLRule> rules = new ArrayList<>(ontology.getAxioms(AxiomType.SWRL_RULE));
    for (SWRLRule rule : rules) {

      Set<SWRLAtom> body = retype(df, rule.getBody());
      Set<SWRLAtom> head = retype(df, rule.getHead());
      // retype returns null for a side that needed no change, so a rule with nothing to change
      // stays untouched.
      if (body == null && head == null) {
        continue;
      }
      manager.removeAxiom(ontology, rule);
      manager.addAxiom(
          ontology,
          df.getSWRLRule(
              body != null ? body : rule.getBody(),
              head != null ? head : rule.getHead(),
              rule.getAnnotations()));
      // Counts one per rule, however many of its atoms changed.
      changed++;
    }
    return changed;
  }

  /**
   * Returns false for null text.
   */
  static boolean needsDoubleNumbers(String queryText) {
    return queryText != null && DOUBLE_ONLY_AGGREGATE.matcher(queryText).find();
  }

  static int numbersAsDouble(OWLOntology ontology) {
    OWLOntologyManager manager = ontology.getOWLOntologyManager();
    OWLDataFactory df = manager.getOWLDataFactory();
    Set<OWLAxiom> stale = new HashSet<>();
    Set<OWLAxiom> converted = new HashSet<>();
    for (OWLDataPropertyAssertionAxiom axiom :
        ontology.getAxioms(AxiomType.DATA_PROPERTY_ASSERTION)) {
      OWLLiteral lit = axiom.getObject();
      // isBuiltIn is checked first because getBuiltInDatatype is only asked for built-in
      // datatypes; custom datatypes are skipped.
      if (!lit.getDatatype().isBuiltIn()
          || !EXACT_NUMBERS.contains(lit.getDatatype().getBuiltInDatatype())) {
        continue;
      }
      try {
        // For example, "42"^^xsd:integer becomes the double literal 42.0, and the assertion keeps
        // its annotations.
        double value = Double.parseDouble(lit.getLiteral().trim());
        stale.add(axiom);
        converted.add(
            df.getOWLDataPropertyAssertionAxiom(
                axiom.getProperty(), axiom.getSubject(), df.getOWLLiteral(value), axiom.getAnnotations()));
      } catch (NumberFormatException ignored) {
        // Not parseable as a number; keep the original literal.
      }
    }
    if (!stale.isEmpty()) {
      manager.removeAxioms(ontology, stale);
      manager.addAxioms(ontology, converted);
    }
    // Counts converted positive assertions only; negative assertions and rule literals are not
    // touched here.
    return stale.size();
  }

  /**
   * Builds an ordered copy in which plain literals in built-in arguments, and in the second
   * argument of data property atoms, become xsd:string. It returns null when no atom changed, so
   * the caller can keep the original side.
   */
  private static Set<SWRLAtom> retype(OWLDataFactory df, Set<SWRLAtom> atoms) {
    boolean any = false;
    Set<SWRLAtom> result = new LinkedHashSet<>();
    for (SWRLAtom atom : atoms) {
      if (atom instanceof SWRLBuiltInAtom builtIn) {
        List<SWRLDArgument> args = new ArrayList<>();
        boolean changed = false;
        for (SWRLDArgument arg : builtIn.getArguments()) {
          if (arg instanceof SWRLLiteralArgument literal && isPlain(literal.getLiteral())) {
            args.add(df.getSWRLLiteralArgument(typed(df, literal.getLiteral())));
            changed = true;
          } else {
            args.add(arg);
          }
        }
        if (changed) {
          result.add(df.getSWRLBuiltInAtom(builtIn.getPredicate(), args));
          any = true;
          continue;
        }
      } else if (atom instanceof SWRLDataPropertyAtom dp
          && dp.getSecondArgument() instanceof SWRLLiteralArgument literal
          && isPlain(literal.getLiteral())) {
        result.add(
            df.getSWRLDataPropertyAtom(
                dp.getPredicate(),
                dp.getFirstArgument(),
                df.getSWRLLiteralArgument(typed(df, literal.getLiteral()))));
        any = true;
        continue;
      }
      result.add(atom);
    }
    return any ? result : null;
  }

  /**
   * True for rdf:PlainLiteral values that carry no language tag.
   */
  private static boolean isPlain(OWLLiteral literal) {
    return literal.isRDFPlainLiteral() && !literal.hasLang();
  }

  private static OWLLiteral typed(OWLDataFactory df, OWLLiteral literal) {
    // Keeps the lexical form and changes only the type: plain "abc" becomes "abc"^^xsd:string.
    return df.getOWLLiteral(literal.getLiteral(), OWL2Datatype.XSD_STRING);
  }
}
