package edu.cmu.oli.question;

/**
 * Distinguishes standalone delivery from inline delivery.
 */
public enum DeliveryMethod {
    STANDALONE,
    INLINE
}
