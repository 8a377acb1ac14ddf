/*
 * An AssessmentActivityException subtype that only forwards a bundle key and a MessageBundle to
 * its parent.
 */
package edu.cmu.oli.question;

public class PastDeadlineException extends AssessmentActivityException {

  public PastDeadlineException( String bundleKey, MessageBundle messageBundle ){
    super( bundleKey, messageBundle );
  }  
  

}
