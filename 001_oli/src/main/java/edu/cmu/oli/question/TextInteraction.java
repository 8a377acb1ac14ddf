package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.regex.PatternSyntaxException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * An interaction that requires a text input such as a short answer question
 * or an essay question.
 */
@Entity
@PrimaryKeyJoinColumn(name="text_interaction_id")
@Table(name="text_interaction")
public class TextInteraction extends Interaction<String> implements Serializable {
    //.......................................................
    // Property Enums
    //.......................................................

    /**
     * The question style.
     */
    public enum Style {
        /** The interaction is a text interaction */
        TEXT,
        /** The interaction is a short-answer interaction */
        SHORT_ANSWER,
        /** The interaction is an essay interaction */
        ESSAY
    }

    /**
     * The interaction style.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="`style`", nullable=false, length=25)
    private Style style = Style.TEXT;

    /** The input size. */
    @Enumerated(EnumType.STRING)
    @Column(name="size", nullable=false, length=25)
    private InputSize size = InputSize.MEDIUM;

    /** The case-sensitivity flag */
    @Column(name="case_sensitive", nullable=false)
    private boolean caseSensitive = true;

    /** 
     * The whitespace strategy applied when evaluating responses. This 
     * property affects the parsing and evaluation of student responses 
     * and the parsing and evaluation of match patterns.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="whitespace", nullable=false, length=25)
    private WhitespaceStrategy whitespace = WhitespaceStrategy.NORMALIZE;

    /**
     * Defines the response evaluation type.
     */
    public enum Evaluation {
        /** A regular expression */
        REGEX,
        /** A numeric computation */
        NUMERIC_COMPUTATION,
        /** A LaTeX expression */
        LATEX
    };

    /**
     * The style of response evaluation.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="evaluation", nullable=false, length=25)
    private Evaluation evaluation = Evaluation.REGEX;

    /**
     * Defines the style of on-screen keyboard to assign to this interaction.
     */
    public enum Keyboard {
        /** No on-screen keyboard. This is the default. */
        NONE, 
        /** A math keyboard. */
        MATH, 
        /** A chemistry keyboard. */
        CHEMISTRY
    };

    /**
     * The style of response keyboard to display on the screen.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="keyboard", nullable=false, length=25)
    private Keyboard keyboard = Keyboard.NONE;

    //.......................................................
    // Constructors
    //.......................................................

    /**
     * Constructor used by Hibernate.
     */
    protected TextInteraction() {
        /* Empty */
    }

    /**
     * Super interation constructor.
     * @param q the parent question
     * @param id the interaction instance ID
     *
     * @throws  NullPointerException if {@code q} is {@code null}
     */
    public TextInteraction(Question q, String id) {
        // The question is set before the interaction ID.
        setQuestion(q);
        setInteractionId(id);
    }

    //.......................................................
    // Methods
    //.......................................................

    public Style getStyle() {
        return this.style;
    }

    public void setStyle(Style style) {
        if (style == null) {
            throw new NullPointerException("'style' cannot be null");
        }

        this.style = style;
    }

    public InputSize getSize() {
        return this.size;
    }

    public void setSize(InputSize size) {
        if (size == null) {
            throw new NullPointerException("'size' cannot be null");
        }

        this.size = size;
    }

    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    public void setCaseSensitive(boolean sensitive) {
        this.caseSensitive = sensitive;
    }

    public WhitespaceStrategy getWhitespaceStrategy() {
        return this.whitespace;
    }

    public void setWhitespaceStrategy(WhitespaceStrategy strategy) {
        if (strategy == null) {
            throw new NullPointerException("'strategy' cannot be null");
        }

        this.whitespace = strategy;
    }

    public Evaluation getEvaluation() {
        return this.evaluation;
    }

    public void setEvaluation(Evaluation evaluation) {
        // Unlike the other setters this accepts null, even though the column is not nullable, so
        // the failure shows up at flush.
        this.evaluation = evaluation;
    }

    public Keyboard getKeyboard() {
        return this.keyboard;
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
    }

    //.......................................................
    // Interation methods
    //.......................................................
    public void accept(InteractionVisitor v) {
        v.visit(this);
    }

    /**
     * Every input is accepted, so Solution.setInputValue never rejects a value for a text
     * interaction.
     */
    public void validateInputValue(String input) {
        /* Accepts anything */
    }

    public String parseInputValue(String input) {
        // Responses are normalized with the whitespace strategy before matching.
        return getWhitespaceStrategy().apply(input);
    }

    public void validateMatchPattern(String pattern)
      throws PatternFormatException
    {
        // Plain strings and null are always valid patterns; only slash-delimited ones are compiled
        // to check them.
        if (pattern == null || !isRegularExpression(pattern)) {
            return; // is not a regular expression, accept the pattern
        }

        if (!PatternMatcher.isValidPattern(
            patternToRegularExpression(pattern))) {
            String s = "invalid regular expression: " + pattern;
            throw new PatternFormatException(s);
        }
    }

    public ResponseMatcher<? super String> parseMatchPattern(String pattern)
      throws PatternFormatException
    {
        if (pattern == null) {
            return NoResponseMatcher.getInstance();
        }

        // A lone star matches any response and is never treated as a literal.
        if ("*".equals(pattern)) {
            return AnyResponseMatcher.getInstance();
        }

        TextResponseMatcher rm = null;

        if (!isRegularExpression(pattern)) {
            rm = new StringMatcher(getWhitespaceStrategy().apply(pattern));
        } else {
            String re = patternToRegularExpression(pattern);
            try {
                rm = new PatternMatcher(re);
            } catch (IllegalArgumentException ex) {
                String s = "invalid regular expression: " + pattern;
                throw new PatternFormatException(s, ex);
            }
        }
        // Case sensitivity is taken at parse time; later changes to this interaction do not reach
        // matchers already built.
        rm.setCaseSensitive(isCaseSensitive());
        return rm;
    }

    //.......................................................
    // Internal methods
    //.......................................................
    private static boolean isRegularExpression(String pattern) {
        // A pattern is a regular expression only when it starts and ends with a slash, for example
        // "/a+b/".
        if (pattern == null) {
            return false;
        }

        int length = pattern.length();
        // A single slash is too short to be both delimiters, so "/" is matched as a literal
        // string.
        if (length < 2) {
            return false;
        }

        if (pattern.charAt(0) != '/') {
            return false;
        }

        if (pattern.charAt(length - 1) != '/') {
            return false;
        }

        return true;
    }

    /**
     * Strips the delimiters, so "/a+b/" becomes "a+b" and "//" becomes the empty expression.
     */
    private static String patternToRegularExpression(String pattern) {
        return pattern.substring(1, pattern.length() - 1);
    }
}
