/*
 * Base for anything placed in a sequence: it holds a position that stays -1 until placed, a
 * processed flag, and a parent link that same-package classes such as Segment set directly through
 * the field.
 */
package edu.cmu.oli.content.model.manifest;

public abstract class Sequenceable {

    private int position;
    private boolean processed;
    Sequenceable parent;


    public Sequenceable() {
        this.position = -1;
        this.processed = false;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public Sequenceable getParent() {
        return this.parent;
    }
}
