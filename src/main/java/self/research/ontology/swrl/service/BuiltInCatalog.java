package self.research.ontology.swrl.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.swrlapi.builtins.AbstractSWRLBuiltInLibrary;

import self.research.ontology.swrl.builtin.BuiltInLibraries;

/**
 * The built-in libraries this service registers, keyed by prefix.
 */
final class BuiltInCatalog {

    /**
     * Loaded once at class initialisation. Keys follow the order of BuiltInLibraries.libraries(),
     * names are sorted, and both levels are unmodifiable. A repeated prefix keeps its first
     * position but takes the later library's names.
     */
    private static final Map<String, Set<String>> REGISTERED = load();

    private BuiltInCatalog() {
    }

    private static Map<String, Set<String>> load() {
        Map<String, Set<String>> libraries = new LinkedHashMap<String, Set<String>>();
        for (AbstractSWRLBuiltInLibrary library : BuiltInLibraries.libraries()) {
            libraries.put(library.getPrefix(),
                    Collections.unmodifiableSet(new TreeSet<String>(library.getBuiltInNames())));
        }
        return Collections.unmodifiableMap(libraries);
    }

    /** Every registered library, prefix to its built-in names. */
    static Map<String, Set<String>> registered() {
        return REGISTERED;
    }

    /** Whether a library prefix is registered here. */
    static boolean isLibraryPrefix(String prefix) {
        return REGISTERED.containsKey(prefix);
    }

    /** The builtin names a library prefix covers, or empty when unregistered. */
    static Set<String> namesIn(String prefix) {
        // Unknown prefixes get an immutable empty set, never null.
        return REGISTERED.getOrDefault(prefix, Set.of());
    }
}
