package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Represents the runtime and UI options for an assessment.
 */
@Entity
@Table(name = "assessment_options")
public class AssessmentOptions implements Serializable {
   @Id
   @GeneratedValue
   private Long id;

   /**
    * The maximum number of user attempts allowed. -1 indicates no limit. null
    * indicates that the instructor has not set this option (for the current
    * instance).
    */
   @Column(name = "max_attempts")
   private Integer maxAttempts = -1;

   /**
    * The mechanism used to select the final submission's score from all
    * scores.
    */
   @Enumerated(EnumType.STRING)
   @Column(name = "scoring_model", nullable = false, length = 25)
   private ScoringModel scoringModel = ScoringModel.LAST;

   /**
    * The password for the assessment (done "in the clear").
    */
   @Column(name = "password")
   private String password;

   /**
    * Controls whether or not a user can "open" an assessment that is NOT
    * currently available.
    */
   @Column(name = "late_start", nullable = false)
   private boolean lateStart = false;

   /**
    * The time limit to complete the assessment. Measured in minutes. null
    * indicates no time limit.
    */
   @Column(name = "time_limit")
   private Integer timeLimit;

   /**
    * The grace period that allow for students with full credit for time lateness
    * when submitting their assignments. Measured in minutes. zero indicates no
    * grace period.
    */
   @Column(name = "grace_period", nullable = false)
   private int gracePeriod = 3;

   /**
    * Indicates whether the submission should be recorded or not. Used only if
    * the time limit on the assessment is exceeded and/or the assessment closes.
    */
   @Enumerated(EnumType.STRING)
   @Column(name = "late_mode", nullable = false, length = 25)
   private LateSubmissionMode lateMode = LateSubmissionMode.ACCEPT_UNSCORED;

   /**
    * The method of chunking for the assessment. i.e., how question are "packed"
    * onto a page. The "default" method is null.
    */
   @Enumerated(EnumType.STRING)
   @Column(name = "chunking_method", length = 25)
   private ChunkingMethod chunkingMethod;

   /**
    * Never null; setNavigation throws on null, and hashCode calls navigation.hashCode() directly.
    */
   @Enumerated(EnumType.STRING)
   @Column(name = "navigation", nullable = false, length = 25)
   private Navigation navigation = Navigation.OPEN;

   /**
    * Turns the review feature on or off. Defaults to on.
    */
   @Column(name = "enable_review", nullable = false)
   private boolean enableReview = true;

   /**
    * Turns the hints on or off. Defaults to on.
    */
   @Column(name = "enable_hints", nullable = false)
   private boolean enableHints = true;

   /**
    * Controls whether the student's ability to leave the assessment is
    * restricted before the submission.
    */
   @Column(name = "lockdown", nullable = false)
   private boolean lockdown = false;

   /**
    * The feedback mode.
    */
   @Enumerated(EnumType.STRING)
   @Column(name = "feedback_mode", nullable = false, length = 25)
   private FeedbackMode feedbackMode = FeedbackMode.AFTER_DEADLINE;

   /**
    * Creates a new instance with OLI default values for all fields.
    */
   public AssessmentOptions() {
   }

   /**
    * Creates a new instance by copying the fields from the supplied object.
    * @param other to be copied
    */
   public AssessmentOptions(AssessmentOptions other) {
      // Copies through the setters, so the same null checks apply; a source holding null for
      // scoringModel, lateMode, navigation or feedbackMode makes this throw. The id is not copied,
      // so the copy counts as a new entity.
      if (other == null) {
         throw new NullPointerException("'other' cannot be null");
      }

      setMaxAttempts(other.getMaxAttempts());
      setScoringModel(other.getScoringModel());
      setPassword(other.getPassword());
      setLateStart(other.getLateStart());
      setTimeLimit(other.getTimeLimit());
      setGracePeriod(other.getGracePeriod());
      setLateMode(other.getLateMode());
      setChunkingMethod(other.getChunkingMethod());
      setNavigation(other.getNavigation());
      setEnableHints(other.getEnableHints());
      setLockdown(other.getLockdown());
      setEnableReview(other.getEnableReview());
      setFeedbackMode(other.getFeedbackMode());
   }

   /**
    * @return the unique (database) identifier of the current (persisted)
    * instance
    */
   public Long getId() {
      return id;
   }

   /**
    * Indicates if the current instance specifies a maximum number of time to
    * attempt the activity, or if the activity can be attempted an unlimited
    * number of times.
    * @return true if there is a specific number of times the activity can be
    * attempted, or false if this instance specifies unlimited attempts
    */
   public boolean hasMaxAttempts() {
      // Both null and -1 count as no limit.
      return (maxAttempts != null) && (maxAttempts.intValue() != -1);
   }

   /**
    * @return the maximum number of user attempts, <code>null</code> if unlimited
    */
   public Integer getMaxAttempts() {
      return maxAttempts;
   }

   /**
    * Sets the maximum number of user attempts.
    * @param maxAttempts the number of allowed attempts at the activity, or
    * <code>null</code> to indicate that the activity can be attempted an
    * unlimited number of times.
    */
   public void setMaxAttempts(Integer maxAttempts) {
      this.maxAttempts = maxAttempts;
   }

   /**
    * Gets the enumerated value specifying how the resulting grade should be
    * computed when the activity is attempted multiple times.
    * @return the scoring model
    */
   public ScoringModel getScoringModel() {
      return scoringModel;
   }

   /**
    * Sets the scoring model. This value must not be <code>null</code>.
    * @param scoringModel the assessment scoring model
    */
   public void setScoringModel(ScoringModel scoringModel) {
      // Kept non-null because hashCode and the column mapping both assume a value.
      if (scoringModel == null) {
         throw new NullPointerException("'scoringModel' cannot be null");
      }

      this.scoringModel = scoringModel;
   }

   /**
    * Indicates if password-protection has been specified for the associated activity.
    * @return true if password protection has been specified, or false if the
    * same activity is not password protected.
    */
   public boolean hasPassword() {
      return (password != null);
   }

   /**
    * Gets the password used to protect an activity.
    * @return the password, or <code>null</code> for no password
    */
   public String getPassword() {
      return password;
   }

   /**
    * Sets the password used to protect the activity.
    * @param password the password, or <code>null</code> if the activity is not
    * password protected.
    */
   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Specifies if the activity where this option is assignd may be launched
    * before the designated "open" time.
    * @return false if the activity is launched only at the designated "open"
    * time specified by the current activity instance; true if it may be
    * launched before that time
    */
   public boolean getLateStart() {
      return lateStart;
   }

   /**
    * Sets the late start property for the current activity.
    * @param lateStart true if access before to the activity should not be
    * delayed until the specified open time; false if the activity should not be
    * launched until the specified open time
    */
   public void setLateStart(boolean lateStart) {
      this.lateStart = lateStart;
   }

   /**
    * Indicates if the current assessment instance specifies a particular
    * time limit, which if not null, is in minutes.
    *
    * @return true if this instance specifies an absolute time limit, or false
    * if this instance specifies an open-ended activity, and the activity will
    * not have a specified time limit
    */
   public boolean hasTimeLimit() {
      return (timeLimit != null);
   }

   /**
    * Gets the time limit for an assessment, which if not null, is in minutes.
    * @return the time limit, or <code>null</code> if there is no time limit on
    * the activity
    */
   public Integer getTimeLimit() {
      return timeLimit;
   }

   /**
    * Sets the time limit for the activity, which if not null, is in minutes.
    * @param timeLimit the time limit in minutes, or <code>null</code> if there
    * is no time limit on the activity's duration (i.e., open-ended)
    */
   public void setTimeLimit(Integer timeLimit) {
      this.timeLimit = timeLimit;
   }

   /**
    * Indicates the grace period for submitting late work, if any, in minutes.
    * @return the grace period used to accept "late" submissions, which can be
    * zero if "late" submissions are not accepted and submissions must be in
    * by the specified submission deadline, if any
    */
   public int getGracePeriod() {
      return gracePeriod;
   }

   /**
    * Sets the grace period for accepting late submissions to an assessment.
    * @param gracePeriod the grace period in minutes, if any
    * @throws IllegalArgumentException if the specified grace period is negative
    */
   public void setGracePeriod(int gracePeriod) {
      // Zero is allowed and means no grace period; only negative values are refused.
      if (gracePeriod < 0) {
         throw new IllegalArgumentException("grace period cannot be less than zero");
      }

      this.gracePeriod = gracePeriod;
   }

   /**
    * Indicates the way to handle a late submission.
    * @return the late submission mode
    */
   public LateSubmissionMode getLateMode() {
      return lateMode;
   }

   /**
    * Sets the assessment item's late submission mode.
    * @param lateMode the late mode
    */
   public void setLateMode(LateSubmissionMode lateMode) {
      if (lateMode == null) {
         throw new NullPointerException("'lateMode' cannot be null");
      }

      this.lateMode = lateMode;
   }

   /**
    * Can be null.
    *
    * @return the method of chunking for this assessment to use
    */
   public ChunkingMethod getChunkingMethod() {
      return chunkingMethod;
   }

   public void setChunkingMethod(ChunkingMethod chunkingMethod) {
      this.chunkingMethod = chunkingMethod;
   }

   public Navigation getNavigation() {
      return navigation;
   }

   public void setNavigation(Navigation navigation) {
      if (navigation == null) {
         throw new NullPointerException("'navigation' cannot be null");
      }

      this.navigation = navigation;
   }

   public boolean getEnableHints() {
      return enableHints;
   }

   public void setEnableHints(boolean enableHints) {
      this.enableHints = enableHints;
   }

   public boolean getLockdown() {
      return lockdown;
   }

   public void setLockdown(boolean lockdown) {
      this.lockdown = lockdown;
   }

   public boolean getEnableReview() {
      return enableReview;
   }

   public void setEnableReview(boolean enableReview) {
      this.enableReview = enableReview;
   }

   public FeedbackMode getFeedbackMode() {
      return feedbackMode;
   }

   public void setFeedbackMode(FeedbackMode feedbackMode) {
      if (feedbackMode == null) {
         throw new NullPointerException("'feedbackMode' cannot be null");
      }

      this.feedbackMode = feedbackMode;
   }

   @Deprecated
   public boolean getSubmitOnSave() {
      // True when navigation is anything but OPEN or feedback is IMMEDIATE; it has no field of its
      // own and is not copied or compared.
      return (this.navigation != Navigation.OPEN) || (this.feedbackMode == FeedbackMode.IMMEDIATE);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("[");
      sb.append("maxAttempts=").append(maxAttempts).append(", ");
      sb.append("scoringModel=").append(scoringModel).append(", ");
      // The password appears in the output as it is stored.
      sb.append("password=").append(password).append(", ");
      sb.append("lateStart=").append(lateStart).append(", ");
      sb.append("timeLimit=").append(timeLimit).append(", ");
      sb.append("gracePeriod=").append(gracePeriod).append(", ");
      sb.append("lateMode=").append(lateMode).append(", ");
      sb.append("chunkingMethod=").append(chunkingMethod).append(", ");
      sb.append("navigation=").append(navigation).append(", ");
      sb.append("enableHints=").append(enableHints).append(", ");
      sb.append("lockdown=").append(lockdown).append(", ");
      sb.append("enableReview=").append(enableReview).append(", ");
      sb.append("feedbackMode=").append(feedbackMode).append("]");

      return sb.toString();
   }

   @Override
   public int hashCode() {
      // Nullable fields count as 0, enum and boolean fields are folded in declaration order with
      // multiplier 7, and int overflow simply wraps. Any field added to equals must be added here
      // as well.
      int hs = 1;
      hs = hs * 7 + ((maxAttempts == null) ? 0 : maxAttempts.hashCode());
      hs = hs * 7 + scoringModel.hashCode();
      hs = hs * 7 + ((password == null) ? 0 : password.hashCode());
      hs = hs * 7 + (lateStart ? 1 : 0);
      hs = hs * 7 + ((timeLimit == null) ? 0 : timeLimit.hashCode());
      hs = hs * 7 + gracePeriod;
      hs = hs * 7 + lateMode.hashCode();
      hs = hs * 7 + ((chunkingMethod == null) ? 0 : chunkingMethod.hashCode());
      hs = hs * 7 + navigation.hashCode();
      hs = hs * 7 + (enableHints ? 1 : 0);
      hs = hs * 7 + (lockdown ? 1 : 0);
      hs = hs * 7 + (enableReview ? 1 : 0);
      hs = hs * 7 + feedbackMode.hashCode();

      return hs;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (!(obj instanceof AssessmentOptions)) {
         return false;
      }

      AssessmentOptions other = (AssessmentOptions) obj;
      if (maxAttempts == null) {
         if (other.getMaxAttempts() != null) {
            return false;
         }
      } else if (!maxAttempts.equals(other.getMaxAttempts())) {
         return false;
      }

      if (scoringModel != other.getScoringModel()) {
         return false;
      }

      if (password == null) {
         if (other.getPassword() != null) {
            return false;
         }
      } else if (!password.equals(other.getPassword())) {
         return false;
      }

      if (lateStart != other.getLateStart()) {
         return false;
      }

      if (timeLimit == null) {
         if (other.getTimeLimit() != null) {
            return false;
         }
      } else if (!timeLimit.equals(other.getTimeLimit())) {
         return false;
      }

      if (gracePeriod != other.getGracePeriod()) {
         return false;
      }

      if (lateMode != other.getLateMode()) {
         return false;
      }

      // Both null counts as equal; enums are otherwise compared by identity.
      if (chunkingMethod == null) {
         if (other.getChunkingMethod() != null) {
            return false;
         }
      } else if (chunkingMethod != other.getChunkingMethod()) {
         return false;
      }

      if (navigation != other.getNavigation()) {
         return false;
      }

      if (enableHints != other.getEnableHints()) {
         return false;
      }

      if (lockdown != other.getLockdown()) {
         return false;
      }

      if (enableReview != other.getEnableReview()) {
         return false;
      }

      // This needs feedbackMode to be non-null, which setFeedbackMode ensures.
      if (!feedbackMode.equals(other.getFeedbackMode())) {
         return false;
      }

      return true;
   }
}
