package self.research.ontology.swrl.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static self.research.ontology.swrl.builtin.Rules.derive;

import org.junit.jupiter.api.Test;

class XsdValuesTest {

    @Test
    void constructorsBuildCheckedValues() throws Exception {
        assertThat(derive("swrlb:date(?r, 2024, 2, 29, \"+05:30\")")).containsExactly("2024-02-29+05:30");
        assertThat(derive("swrlb:time(?r, 9, 5, 7.25, \"Z\")")).containsExactly("09:05:07.25Z");
        assertThat(derive("swrlb:dateTime(?r, 2024, 12, 31, 23, 59, 0, \"-08:00\")"))
                .containsExactly("2024-12-31T23:59:00-08:00");
        assertThatThrownBy(() -> derive("swrlb:date(?r, 2023, 2, 30, \"\")"))
                .hasStackTraceContaining("30 February 2023 does not exist");
        assertThatThrownBy(() -> derive("swrlb:time(?r, 25, 0, 0, \"\")"))
                .hasStackTraceContaining("hour 25 is out of range");
    }
}
