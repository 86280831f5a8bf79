/*
 * Extends the SWRLAPI SQWRL library so that its built-in names also include countDistinct.
 */
package self.research.ontology.swrl.builtin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.swrlapi.builtins.sqwrl.SWRLBuiltInLibraryImpl;

/** SQWRL functions with an added countDistinct built-in. */
public class CorrectedSqwrl extends SWRLBuiltInLibraryImpl {

    /**
     * Keeps the inherited names first and countDistinct last, with no duplicates.
     */
    private final Set<String> names = new LinkedHashSet<>();

    public CorrectedSqwrl() {
        names.addAll(super.getBuiltInNames());
        names.add("countDistinct");
    }

    @Override
    public Set<String> getBuiltInNames() { return names; }
}
