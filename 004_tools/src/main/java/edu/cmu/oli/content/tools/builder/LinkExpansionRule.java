package edu.cmu.oli.content.tools.builder;

/**
 * Link expansion rule.
 * 
 */
public enum LinkExpansionRule {

    /**
     * Always expand a link.
     */
    ALWAYS,
    
    /**
     * Never expand a link.
     */
    NEVER,
    
    /**
     * Expand on the first use of the link.
     */
    FIRST_USE_ONLY,

    /**
     * Expand heuristically.
     */
    HEURISTIC,
    
    /**
     * Expands on the first use of the link in each module.
     */
    MODULAR;
}
