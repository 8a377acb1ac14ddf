/*
 * Holds five flags for an item's capabilities and derives their effective values in the getters.
 * Standalone, inline and scored each require item, and sequenced requires standalone, so turning
 * item off disables every capability. Setters store raw values without these dependencies, and
 * toString prints the raw fields, so printed output can differ from what the getters report.
 */
package edu.cmu.oli.content.tools.builder;

public class Capabilities {
    /**
     * By default every flag is true except inline.
     */
    private boolean item = true;
    private boolean standalone = true;
    private boolean inline = false;
    private boolean sequenced = true;
    private boolean scored = true;

    public Capabilities() {

    }

    /**
     * Copies the raw fields, so the copy's getters give the same results as the source's.
     */
    public Capabilities(Capabilities capabilities) {
        this.item = capabilities.item;
        this.standalone = capabilities.standalone;
        this.inline = capabilities.inline;
        this.sequenced = capabilities.sequenced;
        this.scored = capabilities. scored;
    }

    public boolean isItem() {
        return item;
    }

    public void setItem(boolean item) {
        this.item = item;
    }

    public boolean isStandalone() {
        // Example: item=false with standalone=true gives false.
        return isItem() && standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public boolean isLink() {
        // Link capability is the same as standalone capability.
        return isStandalone();
    }

    public boolean isInline() {
        return isItem() && inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public boolean isSequenced() {
        // This also needs item: with item=true, standalone=false and sequenced=true the result is
        // false.
        return isStandalone() && sequenced;
    }

    public void setSequenced(boolean sequenced) {
        this.sequenced = sequenced;
    }

    public boolean isScored() {
        return isItem() && scored;
    }

    public void setScored(boolean scored) {
        this.scored = scored;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Capabilities");
        builder.append("{");
        builder.append("item=").append(item);
        builder.append(", ").append("standalone=").append(standalone);
        builder.append(", ").append("inline=").append(inline);
        builder.append(", ").append("sequenced=").append(sequenced);
        builder.append(", ").append("scored=").append(scored);
        builder.append("}");
        return builder.toString();
    }
}
