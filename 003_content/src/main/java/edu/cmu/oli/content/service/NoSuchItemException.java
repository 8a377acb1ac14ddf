package edu.cmu.oli.content.service;

/**
 * Thrown when no organization item has the requested identifier.
 *
 */
public class NoSuchItemException extends ContentServiceException {

    /**
     * Constructs a {@code NoSuchItemException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public NoSuchItemException(String s) {
        // Only a message is kept, so it must name the item.
        super(s);
    }

}
