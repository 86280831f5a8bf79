/*
 * Checks the XSD date, time and duration built-ins by deriving one value from a single rule atom
 * with Rules.derive, or by testing a single atom with Rules.holds. Each derive call binds ?r and
 * yields the lexical form of the result, and each refused input surfaces as an exception whose
 * stack trace carries the message. The tests cover building values, duration arithmetic,
 * differences and shifts across time zones and month ends, and unit-based comparisons between
 * dates.
 */
package self.research.ontology.swrl.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static self.research.ontology.swrl.builtin.Rules.derive;
import static self.research.ontology.swrl.builtin.Rules.holds;

import org.junit.jupiter.api.Test;

class XsdValuesTest {

    @Test
    void constructorsBuildCheckedValues() throws Exception {
        // The leap day 2024-02-29 is accepted, and the zone argument is appended verbatim to the
        // lexical date.
        assertThat(derive("swrlb:date(?r, 2024, 2, 29, \"+05:30\")")).containsExactly("2024-02-29+05:30");
        // Hour 9 and minute 5 are zero-padded to two digits, while the fractional seconds 7.25
        // keep their fraction as "07.25".
        assertThat(derive("swrlb:time(?r, 9, 5, 7.25, \"Z\")")).containsExactly("09:05:07.25Z");
        assertThat(derive("swrlb:dateTime(?r, 2024, 12, 31, 23, 59, 0, \"-08:00\")"))
                .containsExactly("2024-12-31T23:59:00-08:00");
        // February never has a 30th, so the date is refused, and the message names the impossible
        // day.
        assertThatThrownBy(() -> derive("swrlb:date(?r, 2023, 2, 30, \"\")"))
                .hasStackTraceContaining("30 February 2023 does not exist");
        assertThatThrownBy(() -> derive("swrlb:time(?r, 25, 0, 0, \"\")"))
                .hasStackTraceContaining("hour 25 is out of range");
    }

    @Test
    void yearMonthAndDayTimeDurationArithmetic() throws Exception {
        // 18 months plus 7 months is 25 months, which is normalised to two years and one month.
        assertThat(derive("swrlb:addYearMonthDurations(?r, \"P1Y6M\", \"P7M\")")).containsExactly("P2Y1M");
        // 12 minus 15 months is -3 months, so the sign goes in front of the P.
        assertThat(derive("swrlb:subtractYearMonthDurations(?r, \"P1Y\", \"P1Y3M\")")).containsExactly("-P3M");
        // 24 months times 1.3 is 31.2 months, which comes out as the whole 31 months (P2Y7M).
        assertThat(derive("swrlb:multiplyYearMonthDuration(?r, \"P2Y\", 1.3)")).containsExactly("P2Y7M");
        // 13 months divided by 2 is 6.5, which comes out as 7 months, so the half goes up.
        assertThat(derive("swrlb:divideYearMonthDuration(?r, \"P1Y1M\", 2)")).containsExactly("P7M");
        // 26 h (93600 s) minus 10800.5 s leaves 82799.5 s, which is 22 h 59 min 59.5 s.
        assertThat(derive("swrlb:subtractDayTimeDurations(?r, \"P1DT2H\", \"PT3H0.5S\")"))
                .containsExactly("PT22H59M59.5S");
        // 90 s times 1.5 is 135 s, which is 2 min 15 s.
        assertThat(derive("swrlb:multiplyDayTimeDuration(?r, \"PT1M30S\", 1.5)")).containsExactly("PT2M15S");
        // 24 h divided by 3 is 8 h, and the result is written in hours rather than as a fraction
        // of a day.
        assertThat(derive("swrlb:divideDayTimeDuration(?r, \"P1D\", 3)")).containsExactly("PT8H");
        // A year-month operation refuses an operand that carries a day or time part.
        assertThatThrownBy(() -> derive("swrlb:addYearMonthDurations(?r, \"P1Y2D\", \"P1M\")"))
                .hasStackTraceContaining("has days or time in it");
        // "PT" with no component after the T is not a valid duration.
        assertThatThrownBy(() -> derive("swrlb:subtractDayTimeDurations(?r, \"PT\", \"P1D\")"))
                .hasStackTraceContaining("'PT' is not a duration");
    }

    @Test
    void differencesAcrossZones() throws Exception {
        // 2024-02-28 at +02:00 starts at 2024-02-27T22:00Z, and 2024 has a 29 February. That
        // leaves 2 h to midnight plus two whole days, so the result is P2DT2H.
        assertThat(derive("swrlb:subtractDates(?r, \"2024-03-01Z\", \"2024-02-28+02:00\")"))
                .containsExactly("P2DT2H");
        // 10:00+01:00 is 09:00 UTC, which is 90 minutes before 10:30Z, so the difference is
        // negative.
        assertThat(derive("swrlb:subtractTimes(?r, \"10:00:00+01:00\", \"10:30:00Z\")"))
                .containsExactly("-PT1H30M");
        // 20:00 at -05:00 on 31 December is 01:00Z on 1 January, one hour after the first operand.
        assertThat(derive("swrlb:subtractDateTimesYieldingDayTimeDuration(?r, "
                + "\"2024-01-01T00:00:00Z\", \"2023-12-31T20:00:00-05:00\")")).containsExactly("-PT1H");
        // The second operand is 2023-01-30T23:00Z. Adding 14 months reaches 2024-03-30T23:00Z, and
        // the remaining hour is dropped because only whole months are kept.
        assertThat(derive("swrlb:subtractDateTimesYieldingYearMonthDuration(?r, "
                + "\"2024-03-31T00:00:00Z\", \"2023-01-31T01:00:00+02:00\")")).containsExactly("P1Y2M");
    }

    @Test
    void shiftsAtMonthEndAndAcrossMidnight() throws Exception {
        // 31 January plus one month clamps to 29 February because 2024 is a leap year. The clock
        // time and the +03:00 zone are kept.
        assertThat(derive("swrlb:addYearMonthDurationToDateTime(?r, \"2024-01-31T12:00:00+03:00\", \"P1M\")"))
                .containsExactly("2024-02-29T12:00:00+03:00");
        // 31 March 2024 minus 13 months would be 31 February 2023, which clamps to the 28th. A
        // zoneless input stays zoneless.
        assertThat(derive("swrlb:subtractYearMonthDurationFromDateTime(?r, \"2024-03-31T08:00:00\", \"P1Y1M\")"))
                .containsExactly("2023-02-28T08:00:00");
        // 23:30 plus 45 minutes wraps past midnight to 00:15, and the zone is kept.
        assertThat(derive("swrlb:addDayTimeDurationToTime(?r, \"23:30:00Z\", \"PT45M\")"))
                .containsExactly("00:15:00Z");
        // The whole day in P1DT30M cancels out on a clock, so only the 30 minutes move the time
        // back across midnight.
        assertThat(derive("swrlb:subtractDayTimeDurationFromTime(?r, \"00:15:00.5\", \"P1DT30M\")"))
                .containsExactly("23:45:00.5");
    }

    @Test
    void timesCompareAcrossZones() throws Exception {
        // 10:00+02:00 is 08:00 UTC, which is earlier than 09:00Z.
        assertThat(holds("swrlb:lessThan(\"10:00:00+02:00\"^^xsd:time, \"09:00:00Z\"^^xsd:time)")).isTrue();
        assertThat(holds("swrlb:greaterThan(\"10:00:00+02:00\"^^xsd:time, \"09:00:00Z\"^^xsd:time)")).isFalse();
        // 09:00+01:00 is 08:00 UTC, the same clock reading as the zoneless 08:00, and the
        // comparison holds.
        assertThat(holds("swrlb:greaterThanOrEqual(\"08:00:00\"^^xsd:time, \"09:00:00+01:00\"^^xsd:time)")).isTrue();
    }

    @Test
    void temporalDurationComparesDateLiterals() throws Exception {
        // From 2020-02-29 the fourth anniversary is 2024-02-29, one day after the end date, so 3
        // whole years have passed. The unit name is matched in its capitalised plural form.
        assertThat(holds("temporal:durationEqualTo(\"2020-02-29\", \"2024-02-28\", 3, \"Years\")")).isTrue();
        // The end date starts at 2024-01-01T23:00Z, only 23 h after the start, so the span is less
        // than one day. The unit is matched in lower-case singular.
        assertThat(holds("temporal:durationLessThan(\"2024-01-01Z\", \"2024-01-02+01:00\", 1, \"day\")")).isTrue();
        // An unknown unit name is refused with a message that quotes it.
        assertThatThrownBy(() -> holds("temporal:durationEqualTo(\"2020-01-01\", \"2024-01-01\", 4, \"Fortnights\")"))
                .hasStackTraceContaining("'Fortnights' is not a unit of time");
    }
}
