/*
 * Callbacks for each concrete pool entry kind, reached through PoolEntry.accept.
 */
package edu.cmu.oli.question;

public interface PoolEntryVisitor {
	
  public void visit(PooledSection section);
  public void visit(PooledQuestion question);
}
