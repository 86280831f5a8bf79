package self.research.ontology.swrl.service;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * Ontology-manager setup for code paths that load an ontology without needing its imports to
 * resolve.
 *
 * <p>Imports that cannot be loaded are ignored silently, and each connection attempt for an import
 * is bounded by a timeout, so an unreachable import does not stall loading indefinitely.</p>
 */
final class TolerantOntologyLoading {

    /** Bound on a single import connection attempt, in milliseconds. */
    private static final int IMPORT_CONNECTION_TIMEOUT_MS = 5_000;

    private TolerantOntologyLoading() {
    }

    /**
     * Each call returns a new manager, so ontologies loaded through it are not shared with other
     * managers.
     */
    static OWLOntologyManager manager() {
        // The loader configuration is immutable and each setter returns a new one, so the result
        // must be set back on the manager.
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        // Ignore missing imports (SILENT) and bound how long an import fetch may wait.
        manager.setOntologyLoaderConfiguration(manager.getOntologyLoaderConfiguration()
                .setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT)
                .setConnectionTimeout(IMPORT_CONNECTION_TIMEOUT_MS));
        return manager;
    }
}
