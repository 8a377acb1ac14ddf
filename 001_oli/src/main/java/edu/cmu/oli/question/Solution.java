package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.MapKeyManyToMany;

/**
 * Defines a solution to a question interaction entry. A solution consists
 * of one or more input values to its parent question interactions. Each
 * question interaction in the question must have a corresponding input value.
 */
@Entity
@Table(name="solution")
public class Solution implements Serializable {
    //....................................................
    // Properties
    //....................................................    
    /**
     * The Hibernate entity ID.
     */
    @Id
    @GeneratedValue
    private Long id;

    /**
     * The solution title.
     */
    @Column(name="title")
    private String title;

    /**
     * Stores one input value per interaction, keyed by the interaction row and held as a large
     * object column.
     */
    @CollectionOfElements
    @JoinTable(name="solution_input_values",
               joinColumns=@JoinColumn(name="solution_id", nullable=false))
    @MapKeyManyToMany(joinColumns=@JoinColumn(name="interaction_id", nullable=false))
    @Lob
    @Column(name="input_value")
    private Map<Interaction, String> inputValues = new HashMap<Interaction, String>();

    //.....................................................
    // Methods
    //.....................................................

    /**
     * Gets the Hibernate entity ID.
     * @return the Hibernate entity ID
     */
    public Long getId() {
        return this.id;
    }

    /**
     * Gets the title of this solution. Solution-level titles are used
     * for labeling purposes when rendering a personalized question.
     * @return the solution title or {@code null} if the title has 
     *  not been set
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the solution. Solution-level titles are used
     * for labeling purposes when rendering a personalized question.
     * @param title the solution title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the input value for a given interaction.
     *
     * @param   i an interaction
     * @return  the response to i or {@code null} if there is no response
     * @throws  NullPointerException if {@code i} is {@code null}
     */
    public String getInputValue(Interaction i) {
        if (i == null)
            throw new NullPointerException("'i' cannot be null");

        // Returns null both when no value was set and when null was stored for this interaction.
        return inputValues.get(i);
    }

    /**
     * Sets an input value for a given interaction.
     * @param   i an interaction
     * @param   value the input value
     *
     * @throws  InputFormatException if {@code value} is not a valid input
     *  format for interaction {@code i}
     * @throws  NullPointerException if {@code i} is {@code null}
     */
    public void setInputValue(Interaction i, String value) throws InputFormatException {
        // Validation runs before the put, so an invalid value leaves the previous entry unchanged.
        if (i == null) {
            throw new NullPointerException("'i' cannot be null");
        }
        i.validateInputValue(value);
        inputValues.put(i, value);
    }

    /**
     * Gets this solution's input values.
     * 
     * @return Each entry of the map returned by this method must have an
     *  {@link Interaction} as key and the corresponding input value as value.
     */
    public Map<Interaction, String> getInputValues() {
        // Returns the live map; changes made through it skip validateInputValue.
        return inputValues;
    }

    public Iterator<Map.Entry<Interaction, String>> inputValues() {
        return getInputValues().entrySet().iterator();
    }

    //.......................................................
    // Object interface
    //.......................................................

    @Override
    public int hashCode() {
        // Only the input values take part in equality and hashing; the title and entity id are
        // ignored.
        int hash = 1;
        hash = hash * 7 + inputValues.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Solution)) {
            return false;
        }

        Solution other = (Solution) obj;
        if (!inputValues.equals(other.getInputValues())) {
            return false;
        }

        return true;
    }
}
