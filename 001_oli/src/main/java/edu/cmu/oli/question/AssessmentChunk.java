package edu.cmu.oli.question;

import java.io.Serializable;

/**
 * Represents a chunk of the assessment.
 */
public class AssessmentChunk implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Null when the next item is a question that gets a page of its own; hashCode and equals both
    * allow for this.
    */
   public final Page page;

   /** The page number. */
   public final int n;

   /** The total number of chunks. */
   public final int m;

   /**
    * Creates a new immutable object.
    * @param page a page, can be null
    * @param number page number
    * @param totalChunks the total number of chunks
    */
   public AssessmentChunk(Page page, int number, int totalChunks) {
      this.page = page;
      this.n = number;
      this.m = totalChunks;
   }

   /**
    * @return the page to be presented. If not null, then all the
    * {@link Sequenceable}s leading to this chunk are in this page; otherwise,
    * the next {@link Sequenceable} to be rendered is a {@link Question} --
    * which should be rendered by itself on a new page
    */
   public Page getPage() {
      return page;
   }

   /**
    * @return the page number
    */
   public int getNumber() {
      return n;
   }

   /**
    * @return the total number of chunks
    */
   public int getTotalChunks() {
      return m;
   }

   @Override
   public int hashCode() {
      // Folds page, n and m in that order with multiplier 7, e.g. null page, n=2, m=5 gives
      // ((1*7+0)*7+2)*7+5 = 362.
      int hs = 1;
      hs = hs * 7 + ((page == null) ? 0 : page.hashCode());
      hs = hs * 7 + n;
      hs = hs * 7 + m;

      return hs;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (!(obj instanceof AssessmentChunk)) {
         return false;
      }

      AssessmentChunk other = (AssessmentChunk) obj;
      // Two chunks with null pages are equal only if n and m also match.
      if ((page == null)
            ? other.getPage() != null
            : !page.equals(other.getPage())) {
         return false;
      } else if (n != other.getNumber()) {
         return false;
      } else if (m != other.getTotalChunks()) {
         return false;
      }
      return true;
   }
}
