/*
 * Ways of handling late work; each constant says through getPermitLateWork whether late work is
 * let in, and only DO_NOT_ACCEPT answers false.
 */
package edu.cmu.oli.question;

public enum LateSubmissionMode {

	ACCEPT_UNSCORED () {
		@Override
		public boolean getPermitLateWork() { return true; }
	},
	ACCEPT_SCORED () {
		@Override
		public boolean getPermitLateWork() { return true; }
	},
	DO_NOT_ACCEPT () {
		@Override
		public boolean getPermitLateWork() { return false; }
	},
	AUTO_SUBMIT () {
		@Override
		public boolean getPermitLateWork() { return true; }
	},
	;
	
	public abstract boolean getPermitLateWork();
}
