/*
 * Holds an immutable pair of attempt counts, recommended and maximum, either of which may be null.
 * resolveRecommended falls back to the maximum when no recommendation is set. equals and hashCode
 * cover both fields and treat null values safely.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

public class AttemptsAvailable implements Serializable {
  private static final long serialVersionUID = 1L;
  
  private final Integer recommended;
  private final Integer maxPossible;
  
  public AttemptsAvailable(Integer recommended, Integer maxPossible) {
    this.maxPossible = maxPossible;
    this.recommended = recommended;
  }
  
  public Integer getRecommended() {
    return recommended;
  }
  
  public Integer getMaxPossible() {
    return maxPossible;
  }
  
  /**
   * For example, (2, 3) gives 2, (null, 3) gives 3, and (null, null) gives null.
   */
  public Integer resolveRecommended() {
    return recommended == null ? maxPossible : recommended;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("[");
    builder.append("recommended=").append(recommended).append(",");
    builder.append("maxPossible=").append(maxPossible).append("]");
    return builder.toString();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AttemptsAvailable other = (AttemptsAvailable) obj;
    // The reference test covers identical objects and the case where both are null. Otherwise a
    // null on this side, or unequal values, means the objects differ.
    if (this.recommended != other.recommended && 
        (this.recommended == null || !this.recommended.equals(other.recommended))) {
      return false;
    }
    if (this.maxPossible != other.maxPossible &&
        (this.maxPossible == null || !this.maxPossible.equals(other.maxPossible))) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // A null field contributes 0 to the hash.
    hash = 29 * hash + (this.recommended != null ? this.recommended.hashCode() : 0);
    hash = 29 * hash + (this.maxPossible != null ? this.maxPossible.hashCode() : 0);
    return hash;
  }
}
