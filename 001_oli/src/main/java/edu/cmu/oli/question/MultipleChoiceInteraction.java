/*
 * Defines a persisted choice question interaction that keeps its choices as an ordered list, with
 * the list position stored in a position column, along with a style and flags for multiple
 * selection, labelling and shuffling. Learner input is a comma-separated list of choice values and
 * parses into a set of those values. Every value must match an existing choice. Match patterns
 * parse into matchers: null matches no response, "*" matches any response, "op{a,b}" becomes a set
 * comparison, and any other text is compared for set equality. formatMatchPattern turns a pattern
 * into display text by mapping each choice's list position to a resource bundle label.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;

@Entity
@PrimaryKeyJoinColumn(name = "multiple_choice_interaction_id")
@Table(name = "multiple_choice_interaction")
public class MultipleChoiceInteraction extends Interaction<Set<String>>
		implements Serializable {
	/**
	 * Display strings are read from a bundle named after this class, including the per-position
	 * "labelN" keys used by parseChoiceLabels.
	 */
	private static final ResourceBundle labels = ResourceBundle
			.getBundle(MultipleChoiceInteraction.class.getName());

	public enum Style {
		MULTIPLE_CHOICE, FILL_IN_THE_BLANK
	};

	@Enumerated(EnumType.STRING)
	@Column(name = "`style`", nullable = false, length = 25)
	private Style style = Style.MULTIPLE_CHOICE;

	/**
	 * The list index of each choice is its stored position, and parseChoiceLabels uses that same
	 * index to pick a label key.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@JoinTable(name = "multiple_choice_interaction_choice", joinColumns = @JoinColumn(name = "interaction_id"))
	@IndexColumn(name = "position")
	private List<Choice> choices = new ArrayList<Choice>();

	@Column(name = "multiple_select", nullable = false)
	private boolean multipleSelect = false;

	@Column(name = "label_choices", nullable = false)
	private boolean labelChoices = true;

	@Column(name = "shuffle_choices", nullable = false)
	private boolean shuffleChoices = true;

	/**
	 * Default constructor needed to support Hibernate (the JPA
	 * implementation used by this application).
	 */
	protected MultipleChoiceInteraction() {
		// empty
	}

	/**
	 * Constructs an interaction.
	 */
	public MultipleChoiceInteraction(Question question, String interactionId) {
		setQuestion(question);
		setInteractionId(interactionId);
	}

	/**
	 * Returns the style of this interaction.
	 * 
	 * @return A <code>Style</code> value.
	 * @see #setStyle(Style)
	 */
	public Style getStyle() {
		return style;
	}

	/**
	 * Sets the style of this interaction.
	 * 
	 * @see #getStyle()
	 */
	public void setStyle(Style style) {
		if (style == null) {
			throw new NullPointerException("'style' cannot be null");
		}
		this.style = style;
	}

	public boolean hasChoices() {
		return !(choices.isEmpty());
	}

	public int getNumChoices() {
		return choices.size();
	}

	public Choice getChoice(int index) {
		return choices.get(index);
	}

	public Choice getChoice(String value) {
		if (value == null) {
			throw new NullPointerException("'value' cannot be null");
		}
		for (Choice choice : choices) {
			if (value.equals(choice.getValue())) {
				return choice;
			}
		}
		return null;
	}

	/**
	 * Duplicates are detected with the Choice's own equals, and a duplicate leaves the list
	 * unchanged and returns false.
	 */
	public boolean addChoice(Choice c) {
		if (c == null) {
			throw new NullPointerException("'c' cannot be null");
		}
		if (choices.contains(c)) {
			return false;
		} else {
			choices.add(c);
			return true;
		}
	}

	/**
	 * Returns the live persisted list rather than a copy, so changes made through it alter this
	 * interaction's choices.
	 */
	public List<Choice> getChoices() {
		return choices;
	}

	public Iterator<Choice> choices() {
		return getChoices().iterator();
	}

	public boolean getMultipleSelect() {
		return multipleSelect;
	}

	public void setMultipleSelect(boolean multipleSelect) {
		this.multipleSelect = multipleSelect;
	}

	public boolean getLabelChoices() {
		return labelChoices;
	}

	public void setLabelChoices(boolean labelChoices) {
		this.labelChoices = labelChoices;
	}

	public boolean getShuffleChoices() {
		return shuffleChoices;
	}

	public void setShuffleChoices(boolean shuffleChoices) {
		this.shuffleChoices = shuffleChoices;
	}

	/**
	 * With shuffling on, it returns a shuffled copy seeded by the caller, so the same seed always
	 * gives the same order. Otherwise it returns the live list itself.
	 */
	@Deprecated
	public List<Choice> getChoicesForDisplay(int seed) {
		List<Choice> list;
		if (shuffleChoices) {
			list = new ArrayList<Choice>(choices.size());
			list.addAll(choices);
			Collections.shuffle(list, new Random(seed));
		} else {
			list = getChoices();
		}
		return list;
	}

	@Deprecated
	public Iterator<Choice> choicesForDisplay(int seed) {
		return getChoicesForDisplay(seed).iterator();
	}

	// Interaction

	@Override
	public void accept(InteractionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void validateInputValue(String input) throws InputFormatException {
		// parse method fully validates value
		parseInputValue(input);
	}

	@Override
	public Set<String> parseInputValue(String input)
			throws InputFormatException {
		// An empty string counts as no response, so it yields the same null as a missing input and
		// matches NoResponseMatcher.
		if (input == null) {
			return null;
		} else if ("".equals(input)) {
			return null;
		} else {
			return parseIdentifierSet(input);
		}
	}

	@Override
	public void validateMatchPattern(String pattern)
			throws PatternFormatException {
		// parse method fully validates value
		parseMatchPattern(pattern);
	}

	@Override
	public ResponseMatcher<? super Set<String>> parseMatchPattern(
			String pattern) throws PatternFormatException {
		ResponseMatcher<? super Set<String>> matcher;
		if (pattern == null) {
			matcher = NoResponseMatcher.getInstance();
		} else if ("*".equals(pattern)) {
			matcher = AnyResponseMatcher.getInstance();
		} else {
			int index1 = pattern.indexOf("{");
			int length = pattern.length();
			// The brace must come after at least one character. "{a}" has the brace at index 0, so
			// it falls through and is read as a plain identifier list.
			if ((index1 > 0) && ((pattern.charAt(length - 1) == '}'))) {
				String op = pattern.substring(0, index1).trim();
				BinarySetOperator operator = BinarySetOperator
						.findBySymbol(op);
				if (operator != null) {
					Set<String> identifiers;
					String list = pattern.substring(index1 + 1, length - 1);
					try {
						// An unknown choice inside the braces is rethrown as a pattern error so
						// that callers only have to handle PatternFormatException.
						identifiers = parseIdentifierSet(list);
					} catch (InputFormatException e) {
						String message = "invalid match pattern, no such choice: "
								+ pattern;
						throw new PatternFormatException(message, e);
					}
					matcher = new SetMatcher<String>(operator, identifiers);
				} else {
					String message = "invalid match pattern, unknown set operator: "
							+ pattern;
					throw new PatternFormatException(message);
				}
			} else {
				Set<String> identifiers;
				try {
					identifiers = parseIdentifierSet(pattern);
				} catch (InputFormatException e) {
					String message = "invalid match pattern, no such choice: "
							+ pattern;
					throw new PatternFormatException(message, e);
				}
				// A bare list such as "a,b" matches only a response whose selected set is exactly
				// {a, b}.
				matcher = new EqualityMatcher<Set<String>>(identifiers);
			}
		}
		return matcher;
	}

	@Override
	public String formatMatchPattern(String pattern) {
		if (pattern == null) {
			return labels.getString("noResponse");
		} else if ("*".equals(pattern)) {
			return pattern;
		} else {
			BinarySetOperator operator;
			String valueList;
			int index1 = pattern.indexOf("{");
			int length = pattern.length();
			// The same shape test as parseMatchPattern is used, and a bare list is treated as the
			// EQ operator so that both kinds of pattern share one formatting path.
			if ((index1 > 0) && ((pattern.charAt(length - 1) == '}'))) {
				String op = pattern.substring(0, index1).trim();
				operator = BinarySetOperator.findBySymbol(op);
				valueList = pattern.substring(index1 + 1, length - 1);
			} else {
				operator = BinarySetOperator.EQ;
				valueList = pattern;
			}
			String[] choices = parseChoiceLabels(valueList);
			// A single choice compared for equality shows just its label. For example, pattern
			// "b", where b is the second choice, shows the "label1" text.
			if ((choices.length == 1) && (operator == BinarySetOperator.EQ)) {
				return choices[0];
			} else {
				StringBuilder b = new StringBuilder();
				// Other patterns render as the operator's bundle text, a space, and then the
				// braced labels, with the comma entry appended after every label, the last one
				// included.
				b.append(labels.getString(operator.name()));
				b.append(' ');
				b.append(labels.getString("leftBrace"));
				for (String choice : choices) {
					b.append(choice).append(labels.getString("comma"));
				}
				b.append(labels.getString("rightBrace"));
				return b.toString();
			}
		}
	}

	/**
	 * Values are split on commas and trimmed. With choices a, b and c, "a, b" gives {a, b}, while
	 * "a,d" throws InputFormatException with the message key shown.
	 */
	private Set<String> parseIdentifierSet(String value)
			throws InputFormatException {
		Set<String> set = new HashSet<String>();
		for (String s : value.split(",")) {
			String identifier = s.trim();
			if (getChoice(identifier) != null) {
				set.add(identifier);
			} else {
				String message = "oli.assessment2.input.invalid.selection";
				throw new InputFormatException(message);
			}
		}
		return set;
	}

	/**
	 * Each value maps to the bundle key "label" plus its choice position. The value at position 2
	 * looks up "label2", and a missing key gives "XX".
	 */
	private String[] parseChoiceLabels(String value) {
		String[] values = value.split(",");
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String identifier = values[i].trim();
			for (int j = 0; j < choices.size(); j++) {
				if (identifier.equals(choices.get(j).getValue())) {
					try {
						labels[i] = MultipleChoiceInteraction.labels.getString("label" + j);
					} catch (Exception e) {
						labels[i] = "XX";
					}
					break;
				}
			}
		}
		// Sorting makes the displayed order independent of the order in which values appear in the
		// pattern.
		if (labels.length > 1) {
			Arrays.sort(labels);
		}
		return labels;
	}
}
