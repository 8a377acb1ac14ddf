package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Represents a node in an assessment instance (whereas {@link Sequence}
 * represents a linear order of Sequenceable entries in an "unbuilt"
 * assessment.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "assessment_node")
@DiscriminatorColumn(name = "node_type",
                     discriminatorType = DiscriminatorType.STRING)
public abstract class AssessmentNode implements Serializable {
   /**
    * An assessment node may be uniquely identified (usually for use only if the
    * assessment is "saved").
    */
   @Id
   @GeneratedValue
   private Long id;

   /**
    * @return the unique identifier of an assessment node (persisted if and only
    * if the instance is persisted)
    */
   public Long getId() {
      // Null until the persistence layer assigns a generated value, so a transient node has no
      // usable id.
      return id;
   }

   /**
    * Gets a {@link Sequence} entry associated with the current instance.
    * @return an entry representing an individual {@link Question} or a selection of
    * instructor-driven pools of {@link Question}
    */
   public abstract Sequenceable getEntry();

   /**
    * Called during assessment generation.
    * @param visitor to be invoked
    */
   public abstract void accept(AssessmentNodeVisitor visitor);
}
