/*
 * A TextResponseMatcher that treats its pattern as a Java regular expression and checks whether a
 * whole response matches it. The constructor rejects a pattern that does not compile. matches
 * recompiles the pattern on every call with canonical equivalence, and adds Unicode-aware
 * case-insensitivity when the matcher is not case sensitive.
 */
package edu.cmu.oli.question;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternMatcher extends TextResponseMatcher {

  public PatternMatcher(String pattern) {
    super(pattern);
    if (!isValidPattern(pattern)) {
      throw new IllegalArgumentException("pattern not a regular expression");
    }
  }
	
  public PatternMatcher(PatternMatcher m) {
    super(m);
  }
	
  @Override
  public boolean matches(String s) {
    if (s == null) {
      return false;
    }
    final Pattern pattern = Pattern.compile(getPattern(), getFlags());
    // matches() requires the whole string to match, so the pattern "ab" fails on "xaby".
    return pattern.matcher(s).matches();
  }
	
  @Override
  public int hashCode() {
    int result = 1;
    result = 7 * result + super.hashCode();
    return result;
  }
	
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof PatternMatcher)) return false;
		
    PatternMatcher m = (PatternMatcher) o;
		
    if (!super.equals(m)) return false;
		
    return true;
  }
	
  public static boolean isValidPattern(String pattern) {
    if (pattern == null) {
      return false;
    }
    try {
      // Validation compiles with CANON_EQ only, since the case flags do not change what counts as
      // valid syntax.
      Pattern.compile(pattern, Pattern.CANON_EQ);
      return true;
    }
    catch (PatternSyntaxException e) {
    }
    return false;
  }
	
  private int getFlags() {
    int flags = Pattern.CANON_EQ;
    if (!isCaseSensitive()) {
      flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    }
    return flags;
  }
}
