/*
 * Double-dispatch target for interactions, with one visit overload for each concrete interaction
 * kind that accept calls on.
 */
package edu.cmu.oli.question;

public interface InteractionVisitor {
	public void visit(ImageHotspotInteraction interaction);
	public void visit(MultipleChoiceInteraction interaction);
	public void visit(NumericInteraction interaction); 
	public void visit(OrderingInteraction interaction);
	public void visit(TextInteraction interaction);
}
