/*
 * Signals that an ontology is above the rule engine's axiom limit and keeps that limit for
 * callers; the message formats it with grouping commas in the root locale, e.g. 1500000 as
 * "1,500,000".
 */
package self.research.ontology.swrl.service;

import java.util.Locale;

public class OntologyTooLargeException extends RuntimeException {

  private final long limitAxioms;

  public OntologyTooLargeException(long limitAxioms) {
    super(
        "This ontology is too large for the rule engine on this server (the limit is about "
            + String.format(Locale.ROOT, "%,d", limitAxioms)
            + " axioms). Split it into smaller ontologies or ask an administrator to give the rule engine more memory.");
    this.limitAxioms = limitAxioms;
  }

  public long getLimitAxioms() {
    return limitAxioms;
  }
}
