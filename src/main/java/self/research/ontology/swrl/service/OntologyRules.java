/*
 * Gathers the SWRL rules of an ontology and its imports closure into Entry objects, then rewrites
 * the ontology so that only chosen rules stay, placed on the root under engine-facing labels.
 * collect visits the root first and then each imported ontology. It gives every rule an id, taken
 * from a ruleId annotation or from a hash, and a display name, and it tags rules from imports with
 * their source. prepare calls collect, strips all SWRL rules from the closure, and re-adds the
 * active entries to the root; drop removes one such re-added axiom. Once rules are loaded,
 * fillTexts matches rendered rules to entries by engineName, and fillFallbackTexts fills any gaps
 * with a local rendering.
 */
package self.research.ontology.swrl.service;

import com.google.common.base.Optional;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObject;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.SWRLArgument;
import org.semanticweb.owlapi.model.SWRLAtom;
import org.semanticweb.owlapi.model.SWRLBuiltInAtom;
import org.semanticweb.owlapi.model.SWRLClassAtom;
import org.semanticweb.owlapi.model.SWRLDArgument;
import org.semanticweb.owlapi.model.SWRLDataPropertyAtom;
import org.semanticweb.owlapi.model.SWRLDataRangeAtom;
import org.semanticweb.owlapi.model.SWRLDifferentIndividualsAtom;
import org.semanticweb.owlapi.model.SWRLIndividualArgument;
import org.semanticweb.owlapi.model.SWRLLiteralArgument;
import org.semanticweb.owlapi.model.SWRLObjectPropertyAtom;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.model.SWRLSameIndividualAtom;
import org.semanticweb.owlapi.model.SWRLVariable;
import org.swrlapi.core.SWRLAPIOWLOntology;
import org.swrlapi.core.SWRLAPIRule;
import org.swrlapi.core.SWRLRuleEngine;
import org.swrlapi.core.SWRLRuleRenderer;
import org.swrlapi.factory.SWRLAPIInternalFactory;

public final class OntologyRules {

  private OntologyRules() {}

  /**
   * Annotation properties in this namespace hold per-rule metadata that collect and isDisabled
   * read.
   */
  public static final String NAMESPACE = "http://ontocode.org/ns#";

  /**
   * A value of "false" or "0" (trimmed, case-insensitive for "false") disables the rule, and it
   * takes precedence over SWRLA_ENABLED.
   */
  public static final IRI ENABLED = IRI.create(NAMESPACE + "enabled");

  /**
   * Its literal is copied unchanged into Entry.category.
   */
  public static final IRI CATEGORY = IRI.create(NAMESPACE + "category");

  /**
   * When present and not blank, its trimmed value replaces the hash-derived id.
   */
  public static final IRI RULE_ID = IRI.create(NAMESPACE + "ruleId");

  /**
   * Consulted only when a rule has no ENABLED annotation.
   */
  public static final IRI SWRLA_ENABLED =
      IRI.create("http://swrl.stanford.edu/ontologies/3.3/swrla.owl#isRuleEnabled");

  /**
   * A built-in whose predicate IRI starts with this prefix marks the rule as a SQWRL query.
   */
  private static final String SQWRL_BUILT_INS = "http://sqwrl.stanford.edu/ontologies/built-ins/";

  /**
   * One collected rule. engineName equals name unless another entry in the same collect result has
   * the same name, in which case the id is appended.
   */
  public static final class Entry {

    private final String id;
    private final String name;
    private final String engineName;
    private final String comment;
    private final String category;
    private final boolean enabled;
    private final String source;
    private final SWRLRule axiom;
    private final boolean query;

    /**
     * Null until fillTexts or fillFallbackTexts sets it; the fill methods are the only writers.
     */
    private String ruleText;
    /**
     * Set to true only by fillFallbackTexts, when ruleText came from fallbackText rather than an
     * engine renderer.
     */
    private boolean textFromFallback;

    Entry(
        String id,
        String name,
        String engineName,
        String comment,
        String category,
        boolean enabled,
        String source,
        SWRLRule axiom,
        boolean query) {
      this.id = id;
      this.name = name;
      this.engineName = engineName;
      this.comment = comment;
      this.category = category;
      this.enabled = enabled;
      this.source = source;
      this.axiom = axiom;
      this.query = query;
    }

    public String id() {
      return id;
    }

    public String name() {
      return name;
    }

    public String engineName() {
      return engineName;
    }

    public String comment() {
      return comment;
    }

    public String category() {
      return category;
    }

    public boolean enabled() {
      return enabled;
    }

    public String source() {
      return source;
    }

    /**
     * collect sets source only for rules from ontologies other than the root, so root rules are
     * editable and imported ones are not.
     */
    public boolean readOnly() {
      return source != null;
    }

    public SWRLRule axiom() {
      return axiom;
    }

    public String ruleText() {
      return ruleText;
    }

    public boolean query() {
      return query;
    }

    public boolean textFromFallback() {
      return textFromFallback;
    }
  }

  /**
   * Checks the body first and then the head, comparing the predicate IRI as a string prefix.
   */
  public static boolean isSqwrlQuery(SWRLRule rule) {
    for (SWRLAtom atom : rule.getBody()) {
      if (atom instanceof SWRLBuiltInAtom builtIn
          && builtIn.getPredicate().toString().startsWith(SQWRL_BUILT_INS)) {
        return true;
      }
    }
    for (SWRLAtom atom : rule.getHead()) {
      if (atom instanceof SWRLBuiltInAtom builtIn
          && builtIn.getPredicate().toString().startsWith(SQWRL_BUILT_INS)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The own annotation wins even when it enables the rule, so ENABLED "true" with a swrla "false"
   * leaves the rule enabled. With neither annotation the rule counts as enabled.
   */
  public static boolean isDisabled(SWRLRule rule) {
    String own = annotation(rule, ENABLED);
    if (own != null) {
      return isFalse(own);
    }
    String protege = annotation(rule, SWRLA_ENABLED);
    return protege != null && isFalse(protege);
  }

  /**
   * Any other value, including "no" or an empty string, is not treated as false.
   */
  private static boolean isFalse(String value) {
    String text = value.trim();
    return "false".equalsIgnoreCase(text) || "0".equals(text);
  }

  /**
   * Hashes the rule without its annotations, so relabelling or toggling a rule keeps its id. Only
   * the first 8 digest bytes are formatted, which gives "rule-" followed by 16 hex digits.
   */
  public static String stableId(SWRLRule rule) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes =
          digest.digest(rule.getAxiomWithoutAnnotations().toString().getBytes(StandardCharsets.UTF_8));
      return "rule-" + HexFormat.of().formatHex(bytes, 0, 8);
    } catch (NoSuchAlgorithmException e) {

      // Every Java platform must support SHA-256, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the lexical form of the first annotation with this property that has a literal value.
   * Non-literal values such as IRIs are skipped, and the result is null when nothing matches.
   */
  private static String annotation(SWRLRule rule, IRI property) {
    for (OWLAnnotation annotation : rule.getAnnotations()) {
      if (property.equals(annotation.getProperty().getIRI())) {
        Optional<OWLLiteral> literal = annotation.getValue().asLiteral();
        if (literal.isPresent()) {
          return literal.get().getLiteral();
        }
      }
    }
    return null;
  }

  /**
   * Blank labels are skipped and the search moves on to the next label.
   */
  private static String label(SWRLRule rule) {
    for (OWLAnnotation annotation : rule.getAnnotations()) {
      if (annotation.getProperty().isLabel()) {
        Optional<OWLLiteral> literal = annotation.getValue().asLiteral();
        if (literal.isPresent() && !literal.get().getLiteral().isBlank()) {
          return literal.get().getLiteral();
        }
      }
    }
    return null;
  }

  /**
   * Unlike label, this returns an empty comment as it is.
   */
  private static String comment(SWRLRule rule) {
    for (OWLAnnotation annotation : rule.getAnnotations()) {
      if (annotation.getProperty().isComment()) {
        Optional<OWLLiteral> literal = annotation.getValue().asLiteral();
        if (literal.isPresent()) {
          return literal.get().getLiteral();
        }
      }
    }
    return null;
  }

  /**
   * Holds a rule until all names are known, because engineName depends on how many rules share a
   * name.
   */
  private record Raw(SWRLRule axiom, String id, String name, String source, boolean query) {}

  /**
   * Leaves out SQWRL queries.
   */
  public static List<Entry> collect(OWLOntology root) {
    return collect(root, false);
  }

  public static List<Entry> collect(OWLOntology root, boolean includeQueries) {
    // The root goes first so that its rules claim ids before imported rules do. The imports
    // closure contains the root itself, which is why the loop skips it.
    List<OWLOntology> order = new ArrayList<>();
    order.add(root);
    for (OWLOntology member : root.getImportsClosure()) {
      if (member != root) {
        order.add(member);
      }
    }

    List<Raw> raws = new ArrayList<>();
    Set<String> seenIds = new HashSet<>();
    for (OWLOntology member : order) {
      // Null marks a root rule, and readOnly relies on that.
      String source = null;
      if (member != root) {
        Optional<IRI> iri = member.getOntologyID().getOntologyIRI();
        // An ontology without an IRI is identified by its full ontology ID string.
        source = iri.isPresent() ? iri.get().toString() : member.getOntologyID().toString();
      }

      // getAxioms returns a set, so sorting by annotation-free text, then by full text, keeps the
      // entry order and the duplicate suffixes the same across runs.
      List<SWRLRule> rules = new ArrayList<>(member.getAxioms(AxiomType.SWRL_RULE));
      rules.sort(
          Comparator.comparing((SWRLRule r) -> r.getAxiomWithoutAnnotations().toString())
              .thenComparing(Object::toString));
      Set<String> seenInMember = new HashSet<>();
      for (SWRLRule rule : rules) {
        boolean query = isSqwrlQuery(rule);
        if (query && !includeQueries) {
          continue;
        }
        String explicit = annotation(rule, RULE_ID);
        String id = explicit != null && !explicit.isBlank() ? explicit.trim() : stableId(rule);
        // A repeated id within one ontology gets the first free suffix: three rules with ruleId
        // "r1" become "r1", "r1-2" and "r1-3".
        if (!seenInMember.add(id)) {
          String base = id;
          for (int copy = 2; !seenInMember.add(id = base + "-" + copy); copy++) {}
        }
        // A rule whose id was already taken in an earlier ontology is dropped rather than renamed.
        // A rule present in both the root and an import therefore appears once, as the root's
        // entry.
        if (!seenIds.add(id)) {
          continue;
        }
        String label = label(rule);
        // Without a label, the name uses the 8 hex digits right after "rule-" in the stable id,
        // for example "Rule " followed by those digits.
        String name = label != null ? label : "Rule " + stableId(rule).substring(5, 13);
        raws.add(new Raw(rule, id, name, source, query));
      }
    }

    Map<String, Integer> counts = new HashMap<>();
    raws.forEach(item -> counts.merge(item.name(), 1, Integer::sum));

    List<Entry> entries = new ArrayList<>();
    for (Raw raw : raws) {
      // Two rules labelled "Adult" with ids a and b become "Adult (a)" and "Adult (b)", which
      // keeps engine names distinct for the name lookup in fillTexts.
      String engineName =
          counts.get(raw.name()) > 1 ? raw.name() + " (" + raw.id() + ")" : raw.name();

      // Queries are always recorded as not enabled, whatever their annotations say.
      entries.add(
          new Entry(
              raw.id(),
              raw.name(),
              engineName,
              comment(raw.axiom()),
              annotation(raw.axiom(), CATEGORY),

              !raw.query() && !isDisabled(raw.axiom()),
              raw.source(),
              raw.axiom(),
              raw.query()));
    }
    return entries;
  }

  /**
   * Leaves out SQWRL queries.
   */
  public static List<Entry> prepare(OWLOntology root, Predicate<Entry> active) {
    return prepare(root, active, false);
  }

  /**
   * Changes the ontologies in place: every SWRL rule axiom in the closure is removed, including
   * those in imports, and only the entries that the predicate accepts are added back, to the root.
   * The returned list also holds the inactive entries.
   */
  public static List<Entry> prepare(
      OWLOntology root, Predicate<Entry> active, boolean includeQueries) {
    List<Entry> entries = collect(root, includeQueries);
    OWLOntologyManager manager = root.getOWLOntologyManager();
    OWLDataFactory factory = manager.getOWLDataFactory();

    // Strip every rule from the imports closure, then add back only the active ones to the root.
    for (OWLOntology member : root.getImportsClosure()) {
      // Copies the axioms so the set being removed is not the ontology's live view.
      Set<SWRLRule> present = new HashSet<>(member.getAxioms(AxiomType.SWRL_RULE));
      if (!present.isEmpty()) {
        manager.removeAxioms(member, present);
      }
    }

    for (Entry entry : entries) {
      if (!active.test(entry)) {
        continue;
      }
      // Adds the rebuilt engine form, not the original axiom, so the root's copy carries
      // engineName as its label.
      manager.addAxiom(root, engineAxiom(factory, entry));
    }
    return entries;
  }

  /**
   * Drops every original annotation, including enabled, category and ruleId, and attaches one
   * rdfs:label with engineName plus an rdfs:comment when the comment is not empty. The same entry
   * always rebuilds an equal axiom, and drop depends on that.
   */
  private static SWRLRule engineAxiom(OWLDataFactory factory, Entry entry) {
    Set<OWLAnnotation> annotations = new LinkedHashSet<>();
    annotations.add(
        factory.getOWLAnnotation(factory.getRDFSLabel(), factory.getOWLLiteral(entry.engineName())));
    if (entry.comment() != null && !entry.comment().isEmpty()) {
      annotations.add(
          factory.getOWLAnnotation(factory.getRDFSComment(), factory.getOWLLiteral(entry.comment())));
    }
    return (SWRLRule) entry.axiom().getAxiomWithoutAnnotations().getAnnotatedAxiom(annotations);
  }

  public static void drop(OWLOntology root, Entry entry) {
    OWLOntologyManager manager = root.getOWLOntologyManager();
    // Removes from the root only; it matches only if this exact engine form was added there, as
    // prepare does.
    manager.removeAxiom(root, engineAxiom(manager.getOWLDataFactory(), entry));
  }

  public static void removeAll(OWLOntology root) {
    // The predicate rejects every entry, so all rules in the closure are removed and none are
    // added back. collect still runs on the way.
    prepare(root, entry -> false);
  }

  /**
   * Builds a map from each engine rule's name to its rendering, then looks up each entry by
   * engineName. An entry with no match gets null, which replaces any earlier text. If two engine
   * rules share a name, the later one wins.
   */
  public static void fillTexts(SWRLRuleEngine engine, List<Entry> entries) {
    SWRLRuleRenderer renderer = engine.createSWRLRuleRenderer();
    Map<String, String> byName = new HashMap<>();
    for (SWRLAPIRule rule : engine.getSWRLRules()) {
      byName.put(rule.getRuleName(), renderer.renderSWRLRule(rule));
    }
    for (Entry entry : entries) {
      entry.ruleText = byName.get(entry.engineName());
    }
  }

  /**
   * Does the same as the engine overload, but builds the renderer from the ontology and the
   * SWRLAPI ontology's IRI resolver, without a rule engine.
   */
  public static void fillTexts(
      SWRLAPIOWLOntology swrlOntology,
      OWLOntology ontology,
      List<Entry> entries) {
    SWRLRuleRenderer renderer =
        SWRLAPIInternalFactory.createSWRLRuleRenderer(ontology, swrlOntology.getIRIResolver());
    Map<String, String> byName = new HashMap<>();
    for (SWRLAPIRule rule : swrlOntology.getSWRLRules()) {
      byName.put(rule.getRuleName(), renderer.renderSWRLRule(rule));
    }
    for (Entry entry : entries) {
      entry.ruleText = byName.get(entry.engineName());
    }
  }

  /**
   * Fills only null texts, for example entries that fillTexts could not match, and flags them.
   */
  public static void fillFallbackTexts(List<Entry> entries) {
    for (Entry entry : entries) {
      if (entry.ruleText == null) {
        entry.ruleText = fallbackText(entry.axiom);
        entry.textFromFallback = true;
      }
    }
  }

  /**
   * Produces text such as Person(?p) ^ hasAge(?p, ?a) ^ swrlb:greaterThan(?a, 17) -> Adult(?p),
   * with atoms in the order their sets iterate.
   */
  static String fallbackText(SWRLRule rule) {
    return atoms(rule.getBody()) + " -> " + atoms(rule.getHead());
  }

  private static String atoms(Set<SWRLAtom> atoms) {
    List<String> parts = new ArrayList<>();
    for (SWRLAtom atom : atoms) {
      parts.add(atomText(atom));
    }
    return String.join(" ^ ", parts);
  }

  private static String atomText(SWRLAtom atom) {
    if (atom instanceof SWRLClassAtom classAtom) {
      return term(classAtom.getPredicate()) + "(" + argument(classAtom.getArgument()) + ")";
    }
    if (atom instanceof SWRLObjectPropertyAtom objectProperty) {
      return term(objectProperty.getPredicate())
          + "("
          + argument(objectProperty.getFirstArgument())
          + ", "
          + argument(objectProperty.getSecondArgument())
          + ")";
    }
    if (atom instanceof SWRLDataPropertyAtom dataProperty) {
      return term(dataProperty.getPredicate())
          + "("
          + argument(dataProperty.getFirstArgument())
          + ", "
          + argument(dataProperty.getSecondArgument())
          + ")";
    }
    if (atom instanceof SWRLBuiltInAtom builtIn) {
      List<String> arguments = new ArrayList<>();
      for (SWRLDArgument argument : builtIn.getArguments()) {
        arguments.add(argument(argument));
      }
      String name = shortName(builtIn.getPredicate().toString());
      // Only built-ins in the swrlb namespace keep a "swrlb:" prefix; all other built-ins show
      // just their local name.
      String prefix = builtIn.getPredicate().toString().contains("swrlb#") ? "swrlb:" : "";
      return prefix + name + "(" + String.join(", ", arguments) + ")";
    }
    if (atom instanceof SWRLSameIndividualAtom same) {
      return "sameAs("
          + argument(same.getFirstArgument())
          + ", "
          + argument(same.getSecondArgument())
          + ")";
    }
    if (atom instanceof SWRLDifferentIndividualsAtom different) {
      return "differentFrom("
          + argument(different.getFirstArgument())
          + ", "
          + argument(different.getSecondArgument())
          + ")";
    }
    if (atom instanceof SWRLDataRangeAtom range) {
      // The data range is printed through toString and is not shortened.
      return range.getPredicate().toString() + "(" + argument(range.getArgument()) + ")";
    }

    // Any other atom kind falls back to its toString.
    return atom.toString();
  }

  private static String term(OWLObject expression) {
    if (expression instanceof OWLEntity entity) {
      return shortName(entity.getIRI().toString());
    }
    return expression.toString();
  }

  /**
   * Variables print as "?" plus their local name, and named individuals as their local name.
   * String or plain literals are quoted and other literals show their bare lexical form, so an
   * xsd:integer 17 prints as 17.
   */
  private static String argument(SWRLArgument argument) {
    if (argument instanceof SWRLVariable variable) {
      return "?" + shortName(variable.getIRI().toString());
    }
    if (argument instanceof SWRLIndividualArgument individual) {
      OWLIndividual value = individual.getIndividual();
      return value.isNamed() ? shortName(value.asOWLNamedIndividual().getIRI().toString()) : value.toString();
    }
    if (argument instanceof SWRLLiteralArgument literal) {
      OWLLiteral value = literal.getLiteral();
      return value.getDatatype().isString() || value.isRDFPlainLiteral()
          ? "\"" + value.getLiteral() + "\""
          : value.getLiteral();
    }
    return argument.toString();
  }

  private static String shortName(String iri) {
    int cut = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
    return cut >= 0 && cut < iri.length() - 1 ? iri.substring(cut + 1) : iri;
  }
}
