package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 * A content category, as returned by the content-category service when one is created. Callers
 * hold it without looking inside.
 */
public final class ContentCategory implements Serializable {

    /**
     * The class declares no fields, so a serialized instance carries no state.
     */
    private static final long serialVersionUID = 1L;

}
