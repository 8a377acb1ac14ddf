/*
 * A no-op PoolEntryVisitor, so subclasses override only the overload they need.
 */
package edu.cmu.oli.question;

public class PoolEntryVisitorAdapter implements PoolEntryVisitor {
	
  @Override
  public void visit(PooledSection section) {
    // Does nothing
  }
	
  @Override
  public void visit(PooledQuestion question) {
    // Does nothing
  }
}
