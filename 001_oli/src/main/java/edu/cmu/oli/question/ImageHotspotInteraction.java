/*
 * Image hotspot question whose responses are sets of hotspot values. Hotspots are kept in an
 * ordered list, and parsing of both student input and match patterns looks each comma-separated
 * item up in that list. Hotspots must therefore be added before inputs or patterns are validated,
 * or every item is rejected. A match pattern becomes one of four matchers: no-response,
 * any-response, a set-operator comparison, or exact set equality.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;

@Entity
@PrimaryKeyJoinColumn(name = "image_hotspot_interaction_id")
@Table(name = "image_hotspot_interaction")
public class ImageHotspotInteraction extends Interaction<Set<String>> implements Serializable {

    @Embedded
    private Image image;

    /**
     * Held as embedded values in the hotspot table and loaded eagerly, with the position column
     * preserving list order.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @JoinTable(name = "hotspot",
        joinColumns = @JoinColumn(name = "interaction_id")
    )
    @IndexColumn(name = "position")
    private List<Hotspot> hotspots = new ArrayList<Hotspot>();

    /**
     * Stored for callers; parseInputValue accepts several selected values whatever this flag says.
     */
    @Column(name = "multiple_select", nullable = false)
    private boolean multipleSelect = false;

    protected ImageHotspotInteraction() {
        // for hibernate support only
    }

    /**
     * The question and id go through inherited setters; the image is required and checked by
     * setImage.
     */
    public ImageHotspotInteraction(Question question, String interactionId,
            Image image) {
        setQuestion(question);
        setInteractionId(interactionId);
        setImage(image);
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        if (image == null) {
            String message = "'image' cannot be null";
            throw new NullPointerException(message);
        }
        this.image = image;
    }

    public String getImagePath() {
        return image.getPath();
    }

    public int getImageHeight() {
        return image.getHeight();
    }

    public int getImageWidth() {
        return image.getWidth();
    }

    public boolean hasHotspots() {
        return !hotspots.isEmpty();
    }

    public int getNumHotspots() {
        return hotspots.size();
    }

    public Hotspot getHotspot(int index) {
        return hotspots.get(index);
    }

    /**
     * Linear scan returning the first hotspot with this value, or null when none matches.
     */
    public Hotspot getHotspot(String value) {
        if (value == null) {
            String message = "'value' cannot be null";
            throw new NullPointerException(message);
        }
        for (Hotspot hp : hotspots) {
            if (value.equals(hp.getValue())) {
                return hp;
            }
        }
        return null;
    }

    /**
     * Duplicates are judged by Hotspot.equals, across all four fields. A second hotspot with the
     * same value but different coordinates is still added, and lookup by value then returns the
     * earlier one.
     */
    public boolean addHotspot(Hotspot c) {
        if (c == null) {
            String message = "'c' cannot be null";
            throw new NullPointerException(message);
        }
        if (hotspots.contains(c)) {
            return false;
        }
        hotspots.add(c);
        return true;
    }

    /**
     * Returns the live list, so changes made through it bypass the duplicate check in addHotspot.
     */
    public List<Hotspot> getHotspots() {
        return hotspots;
    }

    public Iterator<Hotspot> hotspots() {
        return getHotspots().iterator();
    }

    public boolean getMultipleSelect() {
        return multipleSelect;
    }

    public void setMultipleSelect(boolean value) {
        this.multipleSelect = value;
    }

    @Override
    public void accept(InteractionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void validateInputValue(String inputValue)
            throws InputFormatException {
        parseInputValue(inputValue);
    }

    /**
     * Null and empty input both mean no response and yield null. Otherwise "h1, h2, h1" becomes
     * the set {h1, h2}, provided both values name existing hotspots.
     */
    @Override
    public Set<String> parseInputValue(String inputValue)
            throws InputFormatException {
        if (inputValue == null) {
            return null;
        }
        if ("".equals(inputValue)) {
            return null;
        }
        return parseIdentifierSet(inputValue);
    }

    @Override
    public void validateMatchPattern(String pattern)
            throws PatternFormatException {
        parseMatchPattern(pattern);
    }

    /**
     * Null gives the no-response matcher and "*" the any-response matcher. "op{h1,h2}" uses the
     * operator text before the brace; any other text is read as a plain list that must equal the
     * response set exactly.
     */
    @Override
    public ResponseMatcher<? super Set<String>> parseMatchPattern(
            String pattern) throws PatternFormatException {
        if (pattern == null) {
            return NoResponseMatcher.getInstance();
        }
        if ("*".equals(pattern)) {
            return AnyResponseMatcher.getInstance();
        }
        final int leftPos = pattern.indexOf("{");
        final int length = pattern.length();
        // The brace must come after at least one character and the pattern must end in "}". "{h1}"
        // has its brace at position 0, so it falls through to plain-list parsing, where "{h1}" is
        // no hotspot value and the pattern is rejected.
        if (leftPos > 0 && pattern.charAt(length - 1) == '}') {
            BinarySetOperator sc = BinarySetOperator.findBySymbol(pattern
                    .substring(0, leftPos).trim());
            if (sc == null) {
                String message = "unknown set operator: " + pattern;
                throw new PatternFormatException(message);
            }
            // The text between the braces is parsed like an input list. An empty body such as
            // "op{}" splits to a single empty item, which never matches a hotspot, so it is
            // rejected.
            String sbody = pattern.substring(leftPos + 1, length - 1);
            Set<String> temp;
            try {
                temp = parseIdentifierSet(sbody);
            } catch (InputFormatException ex) {
                String message = "invalid match pattern: " + pattern;
                throw new PatternFormatException(message, ex);
            }
            return new SetMatcher<String>(sc, temp);
        }
        Set<String> temp;
        try {
            temp = parseIdentifierSet(pattern);
        } catch (InputFormatException ex) {
            String message = "invalid match pattern: " + pattern;
            throw new PatternFormatException(message, ex);
        }
        return new EqualityMatcher<Set<String>>(temp);
    }

    /**
     * Splits on commas, trims each item and requires it to name an existing hotspot; duplicates
     * collapse in the set. The exception carries a message key rather than readable text.
     */
    private Set<String> parseIdentifierSet(String str)
            throws InputFormatException {
        final Set<String> result = new HashSet<String>();
        final String[] items = str.split(",");
        for (String item : items) {
            final String v = item.trim();
            final Hotspot h = getHotspot(v);
            if (h == null) {
                throw new InputFormatException(
                        "oli.assessment2.input.invalid.selection");
            }
            result.add(v);
        }
        return result;
    }
}
