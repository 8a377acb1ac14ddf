package edu.cmu.oli.question;

/**
 * {@code Poolable} is a super-type of classes having objects that may be stored
 * in a pool.
 * <p>
 * Note the narrow distinction between the term, {@code poolable}, that names
 * this interface and the term, {@code pooled}, that names transient, persistent
 * classes that may be added to a pool. {@code Poolable} classes provide access
 * to the types of objects that may be stored in a pool, {@code Pooled} classes
 * allow these objects to be assembled into a pool.
 * </p>
 */
public interface Poolable extends Sequenceable {

}
