/*
 * Checks that BuiltInCatalog exposes the built-in libraries in a fixed order under their prefixes,
 * including the added names. An unknown prefix is reported as not a library and yields no names
 * rather than an error.
 */
package self.research.ontology.swrl.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class BuiltInCatalogTest {

    @Test
    void listsTheRegisteredLibrariesWithTheAddedNames() {
        // containsExactly also fixes the order of the libraries.
        assertThat(BuiltInCatalog.registered().keySet())
                .containsExactly("swrlb", "swrlm", "swrlx", "temporal", "sqwrl", "tbox", "abox", "rbox");
        assertThat(BuiltInCatalog.namesIn("swrlb")).contains("add", "subtractDateTimesYieldingDayTimeDuration");
        assertThat(BuiltInCatalog.namesIn("sqwrl")).contains("count", "countDistinct");
        assertThat(BuiltInCatalog.isLibraryPrefix("temporal")).isTrue();
        assertThat(BuiltInCatalog.isLibraryPrefix("nope")).isFalse();
        assertThat(BuiltInCatalog.namesIn("nope")).isEmpty();
    }
}
