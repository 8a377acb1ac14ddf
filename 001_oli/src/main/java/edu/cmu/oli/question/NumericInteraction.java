/*
 * Defines a persisted numeric interaction whose input is checked by its notation and then parsed
 * as a BigDecimal. Match patterns parse into matchers. A null pattern gives NoResponseMatcher, and
 * "*" or any pattern containing "@@" gives AnyResponseMatcher. A "#n" suffix adds a precision
 * check, a bracketed pair gives an interval, and any other text is an optional inequality operator
 * followed by a number.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;

@Entity
@PrimaryKeyJoinColumn(name = "numeric_interaction_id")
@Table(name = "numeric_interaction")
public class NumericInteraction extends Interaction<BigDecimal> implements
		Serializable {

	@SuppressWarnings("unused")
	private static final Logger log = Logger
			.getLogger(NumericInteraction.class);

	@Enumerated(EnumType.STRING)
	@Column(name = "size", nullable = false, length = 25)
	private InputSize size = InputSize.MEDIUM;

	@Enumerated(EnumType.STRING)
	@Column(name = "notation", nullable = false, length = 25)
	private NumericNotation notation = NumericNotation.AUTOMATIC;

	/**
	 * Default constructor needed to support Hibernate (the JPA
	 * implementation used by this application).
	 */
	protected NumericInteraction() {
		// empty
	}

	/**
	 * Constructs an interaction.
	 */
	public NumericInteraction(Question question, String interactionId) {
		setQuestion(question);
		setInteractionId(interactionId);
	}

	/**
	 * Returns the size of this interaction.
	 * 
	 * @return An <code>InputSize</code> value.
	 * @see #setSize(InputSize)
	 */
	public InputSize getSize() {
		return size;
	}

	/**
	 * Sets the size of this interaction.
	 * 
	 * @see #getSize()
	 */
	public void setSize(InputSize size) {
		if (size == null) {
			throw new NullPointerException("'size' cannot be null");
		}
		this.size = size;
	}

	/**
	 * Returns the notation of this interaction.
	 * 
	 * @return A <code>NumericNotation</code> value.
	 * @see #setNotation(NumericNotation)
	 */
	public NumericNotation getNotation() {
		return notation;
	}

	/**
	 * Sets the notation of this interaction.
	 * 
	 * @param notation
	 * @see #getNotation()
	 */
	public void setNotation(NumericNotation notation) {
		if (notation == null) {
			throw new NullPointerException("'notation' cannot be null");
		}
		this.notation = notation;
	}

	// Interaction

	@Override
	public void accept(InteractionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void validateInputValue(String input) throws InputFormatException {
		// Delegates validation to the notation, so the accepted input forms depend on the selected
		// NumericNotation.
		notation.validateInputValue(input);
	}

	@Override
	public BigDecimal parseInputValue(String input)
			throws InputFormatException {
		// Validation runs first, so notation rules reject input before BigDecimal parsing is
		// tried. Surrounding whitespace is trimmed, so " 2.50 " gives 2.50.
		validateInputValue(input);
		if (input == null) {
			return null;
		} else {
			try {
				return new BigDecimal(input.trim());
			} catch (NumberFormatException e) {
				String message = "oli.assessment2.input.invalid.number";
				throw new InputFormatException(message, e);
			}
		}
	}

	@Override
	public void validateMatchPattern(String pattern)
			throws PatternFormatException {
		// parse method includes full validation
		parseMatchPattern(pattern);
	}

	@Override
	public ResponseMatcher<? super BigDecimal> parseMatchPattern(String pattern)
			throws PatternFormatException {
		if (pattern == null) {
			return NoResponseMatcher.getInstance();
		} else if ("*".equals(pattern)) {
			return AnyResponseMatcher.getInstance();
		} else if (pattern.contains("@@")) {
			return AnyResponseMatcher.getInstance();
		} else {
			// The precision suffix is checked first, so a value or interval can come before it. In
			// "3.14#3" the number 3 becomes the precision and "3.14" is parsed recursively into an
			// equality matcher, and the two are combined.
			int index = pattern.indexOf("#");
			if (index >= 0) {
				int num;
				try {
					num = Integer.parseInt(pattern.substring(index + 1));
				} catch (NumberFormatException e) {
					String message = "invalid precision: " + pattern;
					throw new PatternFormatException(message, e);
				}
				PrecisionMatcher p = new PrecisionMatcher(num);
				// A pattern that starts with "#", such as "#2", checks only precision.
				if (index == 0) {
					return p;
				} else {
					ResponseMatcher<? super BigDecimal> m = parseMatchPattern(pattern
							.substring(0, index));
					return new CompositeMatcher<BigDecimal>(m, p);
				}
			} else {
				int length = pattern.length();
				char c = pattern.charAt(0);
				char d = pattern.charAt(length - 1);
				// The bracket shape decides open or closed ends: "[1,5)" includes 1 and excludes
				// 5. An empty side leaves that end unbounded, so "(,10]" means at most 10.
				if (((c == '(') || (c == '['))
						&& ((d == ')') || (d == ']'))) {
					IntervalMatcher m = new IntervalMatcher<BigDecimal>();
					int comma = pattern.indexOf(",");
					String lhs = pattern.substring(1, comma).trim();
					if (!"".equals(lhs)) {
						try {
							m.setLowerBound(new BigDecimal(lhs));
						} catch (NumberFormatException e) {
							String message = "invalid lower bound: " + pattern;
							throw new PatternFormatException(message, e);
						}
					}
					m.setLowerBoundOpen(c == '(');
					String rhs = pattern.substring(comma + 1, length - 1)
							.trim();
					if (!"".equals(rhs)) {
						try {
							m.setUpperBound(new BigDecimal(rhs));
						} catch (NumberFormatException e) {
							String message = "invalid upper bound: " + pattern;
							throw new PatternFormatException(message, e);
						}
					}
					m.setUpperBoundOpen(d == ')');
					return m;
				} else {
					int k = 0;
					// The operator prefix ends at the first digit, sign or point. ">= 5" yields
					// ">=", while "-3" has no prefix and defaults to EQ.
					while (k < length) {
						if (isNumericCharacter(pattern.charAt(k))) {
							break;
						}
						k++;
					}
					InequalityOperator operator = InequalityOperator.EQ;
					if (k > 0) {
						String op = pattern.substring(0, k).trim();
						operator = InequalityOperator.findBySymbol(op);
						if (operator == null) {
							String message = "unknown inequality operator: "
									+ pattern + " in question: "
									+ getQuestion().getQuestionId();
							throw new PatternFormatException(message);
						}
					}
					BigDecimal bound;
					String arg = pattern.substring(k).trim();
					try {
						bound = new BigDecimal(arg);
					} catch (NumberFormatException e) {
						String message = "invalid match pattern: " + pattern;
						throw new PatternFormatException(message, e);
					}
					return new InequalityMatcher<BigDecimal>(operator, bound);
				}
			}
		}
	}

	/**
	 * The letter 'e' is not included, so a scan that reaches it before any digit treats it as part
	 * of the operator.
	 */
	private static boolean isNumericCharacter(char c) {
		return Character.isDigit(c) || (c == '+') || (c == '-') || (c == '.');
	}
}
