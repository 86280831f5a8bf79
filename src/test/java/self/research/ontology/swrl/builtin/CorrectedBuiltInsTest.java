/*
 * Runs single SWRL built-in calls through Rules, which wraps each body in a rule over one
 * individual. Each test checks the value derived and its datatype, or the error raised. The cases
 * cover arithmetic typing and sign rules, rounding, string functions, building and resolving web
 * addresses, logarithms and formula evaluation.
 */
package self.research.ontology.swrl.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static self.research.ontology.swrl.builtin.Rules.derive;
import static self.research.ontology.swrl.builtin.Rules.holds;
import static self.research.ontology.swrl.builtin.Rules.typed;

import org.junit.jupiter.api.Test;

class CorrectedBuiltInsTest {

    @Test
    void divideKeepsWholeIntegerQuotientsIntegers() throws Exception {
        // 6 / 3 is the whole number 2, so the result stays an integer; 7 / 2 is 3.5, which becomes
        // a decimal.
        assertThat(typed("swrlb:divide(?r, 6, 3)")).containsExactly("2^^integer");
        assertThat(typed("swrlb:divide(?r, 7, 2)")).containsExactly("3.5^^decimal");
        // A non-terminating quotient is cut to 20 fraction digits.
        assertThat(typed("swrlb:divide(?r, 1, \"3\"^^xsd:decimal)")).containsExactly("0.33333333333333333333^^decimal");
        // A decimal operand keeps the result decimal even though 10 / 0.5 = 20 is whole.
        assertThat(typed("swrlb:divide(?r, 10, 0.5)")).containsExactly("20^^decimal");
        // Dividing by zero makes the inference fail rather than derive a value.
        assertThatThrownBy(() -> derive("swrlb:divide(?r, 1, 0)")).hasStackTraceContaining("Division by zero");
    }

    @Test
    void modAndIntegerDivideFollowTheDividendsSign() throws Exception {
        // -7 = 3 × -2 + -1, so the remainder takes the dividend's sign; 7 = -3 × -2 + 1 gives 1
        // the same way.
        assertThat(typed("swrlb:mod(?r, -7, 3)")).containsExactly("-1^^integer");
        assertThat(typed("swrlb:mod(?r, 7, -3)")).containsExactly("1^^integer");
        assertThat(typed("swrlb:mod(?r, 5.5, 3)")).containsExactly("2.5^^decimal");
        // -7 / 2 = -3.5 is truncated toward zero to -3, not floored to -4.
        assertThat(typed("swrlb:integerDivide(?r, -7, 2)")).containsExactly("-3^^integer");
        // 7.5 / 2 = 3.75 truncates to 3 and is typed integer even though one input was decimal.
        assertThat(typed("swrlb:integerDivide(?r, 7.5, 2)")).containsExactly("3^^integer");
        assertThatThrownBy(() -> derive("swrlb:mod(?r, 1, 0)")).hasStackTraceContaining("Division by zero");
    }

    @Test
    void roundKeepsTheKindOfItsInput() throws Exception {
        assertThat(typed("swrlb:round(?r, 7)")).containsExactly("7^^integer");
        // Halves go toward positive infinity: 2.5 + 0.5 = 3 and -2.5 + 0.5 = -2, the same rule as
        // XsdValues.roundHalfUp.
        assertThat(typed("swrlb:round(?r, 2.5)")).containsExactly("3^^decimal");
        assertThat(typed("swrlb:round(?r, -2.5)")).containsExactly("-2^^decimal");
        assertThat(typed("swrlb:round(?r, \"2.5\"^^xsd:double)")).containsExactly("3.0^^double");
    }

    @Test
    void stringFunctions() throws Exception {
        // Start and length are rounded first: 1.5 becomes 2 and 2.6 becomes 3. That keeps
        // positions 2 ≤ p < 5 of 12345, giving 234.
        assertThat(derive("swrlb:substring(?r, \"12345\", 1.5, 2.6)")).containsExactly("234");
        // Positions count from 1; position 6 of motor car is the space, so the result keeps its
        // leading blank.
        assertThat(derive("swrlb:substring(?r, \"motor car\", 6)")).containsExactly(" car");
        assertThat(derive("swrlb:substringBefore(?r, \"tattoo\", \"attoo\")")).containsExactly("t");
        assertThat(derive("swrlb:substringBefore(?r, \"tattoo\", \"x\")")).containsExactly("");
        // The - in the map has no counterpart in ABC, so each - is deleted while a becomes A.
        assertThat(derive("swrlb:translate(?r, \"--aaa--\", \"abc-\", \"ABC\")")).containsExactly("AAA");
        assertThat(holds("swrlb:matches(\"Hello World\", \"^hello\", \"i\")")).isTrue();
        // Without the i flag the match is case-sensitive, so ^hello fails on Hello.
        assertThat(holds("swrlb:matches(\"Hello World\", \"^hello\")")).isFalse();
        assertThatThrownBy(() -> holds("swrlb:matches(\"a\", \"(\")"))
                .hasStackTraceContaining("invalid regular expression '('");
        assertThatThrownBy(() -> holds("swrlb:matches(\"a\", \"a\", \"z\")"))
                .hasStackTraceContaining("'z' is not a pattern option");
    }

    @Test
    void webAddresses() throws Exception {
        assertThat(typed("swrlb:anyURI(?r, \"http\", \"example.org\", \"8080\", \"a/b\", \"q=1\", \"top\")"))
                .containsExactly("http://example.org:8080/a/b?q=1#top^^anyURI");
        assertThat(derive("swrlb:anyURI(?r, \"https\", \"example.org\", \"/a\", \"\", \"\")"))
                .containsExactly("https://example.org/a");
        // The relative c/d replaces the last segment b of the base path.
        assertThat(derive("swrlb:resolveURI(?r, \"c/d\", \"http://example.org/a/b\")"))
                .containsExactly("http://example.org/a/c/d");
        // The base a/b has no scheme, so it cannot be resolved against.
        assertThatThrownBy(() -> derive("swrlb:resolveURI(?r, \"c\", \"a/b\")"))
                .hasStackTraceContaining("a/b is not a full web address");
    }

    @Test
    void logAndEval() throws Exception {
        // log base 10 of 1000 is 3, and the result is typed double, hence 3.0.
        assertThat(typed("swrlm:log(?r, 1000, 10)")).containsExactly("3.0^^double");
        assertThat(derive("swrlm:log(?r, 8, 2)")).containsExactly("3.0");
        assertThatThrownBy(() -> derive("swrlm:log(?r, 0, 10)"))
                .hasStackTraceContaining("the logarithm needs a positive number");
        // ?a is bound to 2 + 0 and ?b to 3 + 0, so a * b + 1 = 7, derived as the double 7.0.
        assertThat(derive("swrlb:add(?a, 2, 0) ^ swrlb:add(?b, 3, 0) ^ swrlm:eval(?r, \"a * b + 1\", ?a, ?b)"))
                .containsExactly("7.0");
        assertThatThrownBy(() -> derive("swrlm:eval(?r, \"2 +* \")")).hasStackTraceContaining("the formula is not valid");
    }
}
