package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;

/**
 * Interaction whose answer is an ordered list of choice values; choices keep their insertion order
 * through the position index column.
 */
@Entity
@PrimaryKeyJoinColumn(name = "ordering_interaction_id")
@Table(name = "ordering_interaction")
public class OrderingInteraction extends Interaction<List<String>> implements Serializable {

	@CollectionOfElements(fetch=FetchType.EAGER)
	@JoinTable(name = "ordering_interaction_choice", joinColumns = @JoinColumn(name = "interaction_id"))
	@IndexColumn(name = "position")
	private List<Choice> choices;

	@Column(name = "shuffle_choices", nullable = false)
	private boolean shuffleChoices;

	protected OrderingInteraction() {
		choices = new ArrayList<Choice>();
		shuffleChoices = true;
	}

	public OrderingInteraction(Question question, String interactionId) {
		this();
		setQuestion(question);
		setInteractionId(interactionId);
	}

	public int getNumChoices() {
		return choices.size();
	}

	public Choice getChoice(int idx) {
		return choices.get(idx);
	}

	/**
	 * Returns the first choice whose value equals the given one, or null when none matches.
	 */
	public Choice getChoice(String value) {
		if (value == null) {
			throw new NullPointerException("'value' cannot be null");
		}
		for (Choice c : choices) {
			if (value.equals(c.getValue())) {
				return c;
			}
		}
		return null;
	}

	public boolean addChoice(Choice c) {
		if (c == null) {
			throw new NullPointerException("'c' cannot be null");
		}
		// Duplicates are detected with Choice.equals, so an equal choice is refused and false is
		// returned.
		if (choices.contains(c)) {
			return false;
		}
		choices.add(c);
		return true;
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public Iterator<Choice> choices() {
		return getChoices().iterator();
	}

	public boolean getShuffleChoices() {
		return shuffleChoices;
	}

	public void setShuffleChoices(boolean b) {
		shuffleChoices = b;
	}

	/**
	 * Gets the choices of this interaction to display when the corresponding
	 * question is being presented to a user. If shuffling is enabled, the
	 * choices are arranged pseudo-randomly using the given seed.
	 * 
	 * @param seed
	 *            a seed to randomize the arrangement of the choices with
	 * @return the choices of this interaction
	 */
	@Deprecated
	public List<Choice> getChoicesForDisplay(int seed) {
		// Shuffles a copy so the stored order is unchanged; the same seed always gives the same
		// arrangement for the same choices.
		if (shuffleChoices) {
			List<Choice> l = new ArrayList<Choice>(choices.size());
			l.addAll(choices);
			Collections.shuffle(l, new Random(seed));
			return l;
		} else {
			return getChoices();
		}
	}

	/**
	 * Gets the choices of this interaction to display when the corresponding
	 * question is being presented to a user. If shuffling is enabled, the
	 * choices are arranged pseudo-randomly using the given seed.
	 * 
	 * @param seed
	 *            a seed to randomize the arrangement of the choices with
	 * @return the choices of this interaction
	 */
	@Deprecated
	public Iterator<Choice> choicesForDisplay(int seed) {
		return getChoicesForDisplay(seed).iterator();
	}

	@Override
	public void accept(InteractionVisitor v) {
		v.visit(this);
	}

	@Override
	public void validateInputValue(String value) throws InputFormatException {
		parseInputValue(value);
	}

	@Override
	public List<String> parseInputValue(String value)
			throws InputFormatException {
		// A null value means no answer and stays null, so no format error is raised.
		if (value == null) {
			return null;
		}
		return parseIdentifierList(value);
	}

	@Override
	public void validateMatchPattern(String pattern)
			throws PatternFormatException {
		if (pattern == null) {
			return;
		}
		validateWildcardPattern(pattern);
	}

	@Override
	public ResponseMatcher<? super List<String>> parseMatchPattern(
			String pattern) throws PatternFormatException {
		// A null pattern matches no response, and a lone "*" matches any response; both skip
		// choice validation.
		if (pattern == null) {
			return NoResponseMatcher.getInstance();
		}
		if ("*".equals(pattern)) {
			return AnyResponseMatcher.getInstance();
		}
		validateWildcardPattern(pattern);
		return new WildcardMatcher(pattern);
	}

	//
	// implementation details
	//
	
	/**
	 * Parses a comma separated list of choice values, optionally given as
	 * value=ordinal pairs (ordinals starting at one), into an ordered list.
	 */
	private List<String> parseIdentifierList(String str) throws InputFormatException {
		// Builds the answer by position. Without "=", entry i goes to slot i. With "=", "b=1,a=2"
		// over choices a and b gives [b, a].
		int nc = getNumChoices();
		String[] sa = new String[nc];
		// A single "=" anywhere switches every entry to value=ordinal form; an entry without one
		// then fails the syntax check.
		boolean hasOrdinals = str.contains("=");
		String[] strs = str.split(",");
		for (int i = 0, len = strs.length; i < len; ++i) {
			String s = strs[i];
			int idx = i;
			if (hasOrdinals) {
				String[] strs2 = strs[i].split("=");
				if (strs2.length != 2) {
					throw new InputFormatException("oli.assessment2.input.invalid.syntax");
				}
				s = strs2[0];
				try {
					idx = Integer.parseInt(strs2[1].trim()) - 1;
				} catch (NumberFormatException e) {
					throw new InputFormatException("oli.assessment2.input.invalid.ordinal", e);
				}
				if (idx < 0 || idx >= nc) {
					throw new InputFormatException("oli.assessment2.input.invalid.ordinal");
				}
			}
			if (getChoice(s.trim()) == null) {
				throw new InputFormatException("oli.assessment2.input.invalid.selection");
			}
			if (idx >= nc) {
				throw new InputFormatException("oli.assessment2.input.duplicate.selection");
			}
			// Two entries may not claim the same position.
			if (sa[idx] != null) {
				throw new InputFormatException("oli.assessment2.input.duplicate.ordinal");
			}
			sa[idx] = s.trim();
		}
		List<String> l = new ArrayList<String>(strs.length);
		// Empty slots are skipped, so a partial ordering becomes a shorter list; a value repeated
		// at different positions is refused.
		for (String s : sa) {
			if (s == null) {
				continue;
			}
			if (l.contains(s)) {
				throw new InputFormatException("oli.assessment2.input.duplicate.selection");
			}
			l.add(s);
		}
		return l;
	}
	
	/**
	 * Each comma-separated part must be a wildcard operator or the value of an existing choice.
	 */
	private void validateWildcardPattern(String pattern)
			throws PatternFormatException {
		String[] strs = pattern.split(",");
		for (String s : strs) {
			s = s.trim();
			if (WildcardMatcher.isWildcardOperator(s)
					|| getChoice(s) != null) {
				continue;
			}
			throw new PatternFormatException("pattern contains invalid choice: "
					+ pattern);
		}
	}
}
