package self.research.ontology.swrl.builtin;

import java.util.List;
import java.util.Optional;

import org.nfunk.jep.JEP;
import org.swrlapi.builtins.arguments.SWRLBuiltInArgument;
import org.swrlapi.builtins.swrlm.SWRLBuiltInLibraryImpl;
import org.swrlapi.exceptions.SWRLBuiltInException;

/**
 * Extends the SWRLAPI {@code swrlm} built-in library: {@code swrlm:log} snaps
 * results that are integers up to floating-point error, and {@code swrlm:eval}
 * evaluates a formula with JEP.
 */
public class CorrectedSwrlm extends SWRLBuiltInLibraryImpl {

    /** Lazily created evaluator, discarded on reset. */
    private JEP jep;

    @Override
    public void reset() {
        super.reset();
        jep = null;
    }

    /**
     * Override of {@code swrlm:log}: the logarithm is computed at the requested
     * base and snapped to an integer when it is exact up to floating-point error.
     *
     * @param arguments the result, the number and the base.
     * @return {@code true} if the logarithm could be computed.
     */
    @Override
    public boolean log(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        if (arguments.size() != 3)
            return super.log(arguments); // other arities are handled by the library
        checkForUnboundNonFirstArguments(arguments);
        checkThatArgumentIsNumeric(1, arguments);
        checkThatArgumentIsNumeric(2, arguments);

        double x = number(1, arguments);
        double base = number(2, arguments);

        if (x <= 0 || base <= 0 || base == 1)
            throw new SWRLBuiltInException("the logarithm needs a positive number and a positive base other than 1");

        double result = base == 10 ? Math.log10(x) : Math.log(x) / Math.log(base);
        if (Math.abs(result - Math.rint(result)) < 1e-12)
            result = Math.rint(result); // snap results that are integers up to rounding error

        return processResultArgument(arguments, 0, result);
    }

    /**
     * {@code swrlm:eval(result, formula, variables...)}: evaluates an arithmetic
     * formula written as a string, binding the given variables by name.
     */
    public boolean eval(List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        checkNumberOfArgumentsAtLeast(2, arguments.size());
        checkForUnboundNonFirstArguments(arguments);
        String formula = getArgumentAsAString(1, arguments);

        JEP engine = engine();
        if (arguments.size() > 2) {
            checkForUnboundArguments(
                    arguments.subList(2, arguments.size()),
                    "2nd and subsequent arguments cannot be unbound");
            checkThatAllArgumentsAreBoundVariables(
                    arguments.subList(2, arguments.size()),
                    "2nd and subsequent arguments should be variables");
            for (int i = 2; i < arguments.size(); i++) {
                Optional<String> name = arguments.get(i).getBoundVariableName();
                if (name.isPresent())
                    engine.addVariable(name.get(), number(i, arguments));
            }
        }

        engine.parseExpression(formula);
        if (engine.hasError())
            throw new SWRLBuiltInException("the formula is not valid: " + engine.getErrorInfo());

        double value = engine.getValue();
        if (engine.hasError())
            throw new SWRLBuiltInException("the formula could not be calculated: " + engine.getErrorInfo());

        return processResultArgument(arguments, 0, value);
    }

    private double number(int i, List<SWRLBuiltInArgument> arguments) throws SWRLBuiltInException {
        checkThatArgumentIsNumeric(i, arguments);
        return Double.parseDouble(getArgumentAsAnOWLLiteral(i, arguments).getLiteral().trim());
    }

    private JEP engine() {
        if (jep == null) {
            jep = new JEP();
            jep.addStandardFunctions();
            jep.addStandardConstants();
            jep.setImplicitMul(true);
        }
        return jep;
    }
}
