package edu.cmu.oli.question;

/**
 * The selection scope. Each scope defines the scope of the selection history
 * used on each selection.
 */
public enum SelectionScope {
    // the selection history used is the user/section
    SECTION,
    // the selection history used is the resource version/user/section
    RESOURCE
}
