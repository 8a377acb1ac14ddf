package edu.cmu.oli.question;

import java.util.regex.Pattern;

/**
 * The notation a numeric interaction accepts. Each constant carries the regular expression that
 * a response must match (also sent to the page for checking as the student types) and the message
 * shown when it does not.
 */
public enum NumericNotation {

    /** Plain decimal numbers or scientific notation, e.g. "-2", ".5", "3.1e-2". */
    AUTOMATIC("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?\\s*$",
            "Enter a number, such as 12, -0.5 or 3.1e-2."),

    /** Plain decimal numbers only, e.g. "-2", ".5", "10.25". */
    DECIMAL("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)\\s*$",
            "Enter a decimal number, such as 12 or -0.5."),

    /** Scientific notation only: a mantissa and an exponent, e.g. "3.1e-2". */
    SCIENTIFIC("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)[eE][-+]?\\d+\\s*$",
            "Enter a number in scientific notation, such as 3.1e-2.");

    private final String pattern;
    private final Pattern compiled;
    private final String errorMessage;

    private NumericNotation(String pattern, String errorMessage) {
        this.pattern = pattern;
        // Compiled once when the constant is built, so validation does not recompile per call.
        this.compiled = Pattern.compile(pattern);
        this.errorMessage = errorMessage;
    }

    public String getPattern() {
        return pattern;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * A null input means no response and passes; any other input must match the pattern.
     */
    public void validateInputValue(String input) throws InputFormatException {
        // An empty string is not null and fails every notation, since each pattern needs at least
        // one digit.
        if (input == null) {
            return;
        }
        // matches() requires the whole input to fit; the \s* at each end lets " 12 " pass while
        // "12abc" fails.
        if (!compiled.matcher(input).matches()) {
            throw new InputFormatException("oli.assessment2.input.invalid.number");
        }
    }
}
