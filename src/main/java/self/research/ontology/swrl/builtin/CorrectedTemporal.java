/*
 * Answers the ten swrlt duration comparisons itself when a call has exactly four arguments and the
 * first two are literals. It parses both literals as date or dateTime values, counts the whole
 * units of the named granularity between them, and compares that count with the required duration
 * as a BigDecimal. Each override maps the sign of that one comparison onto its own operator, so a
 * negated built-in is the opposite test rather than a second calculation. Any call that fails the
 * four-argument literal test goes to the library's own implementation.
 */
package self.research.ontology.swrl.builtin;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

import org.swrlapi.builtins.arguments.SWRLBuiltInArgument;
import org.swrlapi.builtins.temporal.SWRLBuiltInLibraryImpl;
import org.swrlapi.exceptions.SWRLBuiltInException;

/**
 * Overrides the duration {@code swrlt} built-ins. When both operands are
 * literals they are parsed as {@code date} or {@code dateTime} values and
 * compared on a common UTC timeline; all other cases delegate to the library.
 */
public class CorrectedTemporal extends SWRLBuiltInLibraryImpl {

    /** True iff there are exactly four arguments and the first two are literals. */
    private boolean literalOperands(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return arguments.size() == 4
                && isArgumentALiteral(0, arguments)
                && isArgumentALiteral(1, arguments);
    }

    /**
     * Maps {@code swrlt}'s duration units, singular or plural, onto the JDK's
     * units.
     */
    private ChronoUnit unit(String granularity) throws SWRLBuiltInException {
        // Case and surrounding spaces are ignored, and one trailing s is dropped, so "Days",
        // "days" and " DAY " all become "day", and "Milliseconds" becomes "millisecond".
        String name = granularity.trim().toLowerCase(Locale.ROOT);
        if (name.endsWith("s"))
            name = name.substring(0, name.length() - 1);

        return switch (name) {
            case "year" -> ChronoUnit.YEARS;
            case "month" -> ChronoUnit.MONTHS;
            case "day" -> ChronoUnit.DAYS;
            case "hour" -> ChronoUnit.HOURS;
            case "minute" -> ChronoUnit.MINUTES;
            case "second" -> ChronoUnit.SECONDS;
            case "millisecond" -> ChronoUnit.MILLIS;
            // The message quotes the granularity as the caller wrote it, not the normalised name.
            default -> throw new SWRLBuiltInException("'" + granularity
                    + "' is not a unit of time; use Years, Months, Days, Hours, Minutes, Seconds or Milliseconds");
        };
    }

    /**
     * @return the comparison of |end - start| in the given unit against the
     *         required duration, done on decimals rather than doubles.
     */
    private int compare(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        // Runs before any parsing, so an unbound argument in any of the four positions fails here.
        checkForUnboundArguments(arguments);

        try {
            XsdValues.DateTime start = XsdValues.parseDateOrDateTime(
                    getArgumentAsAnOWLLiteral(0, arguments).getLiteral());
            XsdValues.DateTime end = XsdValues.parseDateOrDateTime(
                    getArgumentAsAnOWLLiteral(1, arguments).getLiteral());
            BigDecimal required = getArgumentAsADecimal(2, arguments);

            // between counts only whole units and drops the remainder, and the absolute value
            // makes the order of the two dates irrelevant; from 2020-01-01 to 2020-01-03T12:00:00
            // in Days gives 2, whichever comes first.
            long actual = Math.abs(unit(getArgumentAsAString(3, arguments)).between(start.utc(), end.utc()));
            // BigDecimal.compareTo ignores scale, so a count of 2 against a required 2.0 gives 0,
            // while against 2.5 it gives a negative result and durationLessThan holds.
            return BigDecimal.valueOf(actual).compareTo(required);
        } catch (IllegalArgumentException e) {
            // Parse failures reach the rule engine as a built-in exception carrying the same
            // message.
            throw new SWRLBuiltInException(e.getMessage());
        }
    }

    @Override
    public boolean durationLessThan(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) < 0 : super.durationLessThan(arguments);
    }

    @Override
    public boolean durationLessThanOrEqualTo(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) <= 0 : super.durationLessThanOrEqualTo(arguments);
    }

    @Override
    public boolean durationEqualTo(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) == 0 : super.durationEqualTo(arguments);
    }

    @Override
    public boolean durationGreaterThan(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) > 0 : super.durationGreaterThan(arguments);
    }

    @Override
    public boolean durationGreaterThanOrEqualTo(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) >= 0 : super.durationGreaterThanOrEqualTo(arguments);
    }

    @Override
    public boolean notDurationLessThan(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        // Each negated form uses the complementary comparison: not-less-than means at least equal,
        // so a count of 2 against a required 2 succeeds here.
        return literalOperands(arguments) ? compare(arguments) >= 0 : super.notDurationLessThan(arguments);
    }

    @Override
    public boolean notDurationLessThanOrEqualTo(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) > 0 : super.notDurationLessThanOrEqualTo(arguments);
    }

    @Override
    public boolean notDurationEqualTo(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) != 0 : super.notDurationEqualTo(arguments);
    }

    @Override
    public boolean notDurationGreaterThan(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) <= 0 : super.notDurationGreaterThan(arguments);
    }

    @Override
    public boolean notDurationGreaterThanOrEqualTo(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        return literalOperands(arguments) ? compare(arguments) < 0 : super.notDurationGreaterThanOrEqualTo(arguments);
    }
}
