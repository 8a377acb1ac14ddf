package edu.cmu.oli.question;

import edu.cmu.oli.syllabus.model.Activity;

import javax.ejb.Remote;

/**
 * Business interface for remote access to manage assessment options.
 */
@Remote
public interface AssessmentOptionsService {

   /**
    * Determines the maximum number of attempts possible for the activity.
    *
    * @param activity for which the maximum number of attempts possible is to be
    * resolved
    * @return an integer count of possible attempts
    */
   public Integer getMaxAttemptsPossible(Activity activity);

   /**
    * Determines the maximum number of attempts permitted for the activity.
    *
    * @param activity for which the maximum number of attempts permitted is to be
    * resolved
    * @return an integer count of permitted attempts
    */
   public Integer getMaxAttemptsPermitted(Activity activity);
    
   /**
    * Obtains the effective assessment options of the specified <code>Activity</code>.
    *
    * @param activity for which the effective assessment options are to be resolved
    * @return the effective assessment options
    */
   public AssessmentOptions resolveAssessmentOptions(final Activity activity);

   /**
    * Obtains the effective assessment options of the specified <code>Activity</code>,
    * given that the current user attempted the activity.
    *
    * @param activity for which the effective assessment options are to be resolved
    * @param userGuid the GUID for the current user, possibly <code>null</code> if
    * no user context is available (e.g., access by an instructor, the user has
    * not yet logged in, or no user-specific information is available)
    * @return the effective assessment options
    */
   public AssessmentOptions resolveAssessmentOptions(final Activity activity,
                                                     final String userGuid);
   
   /**
    * Determine number of attempts permitted for the activity.
    *
    * @param activityGuid the activity for which the number of attempts should
    * be determined
    * @return an {@link AttemptsAvailable} instance reflecting the number of
    * attempts permitted
    */
   public AttemptsAvailable getAttemptsAvailable(String activityGuid);
   
   /**
    * Determine number of attempts permitted for the activity.
    *
    * @param activity for which the number of attempts should be determined
    * @return an {@link AttemptsAvailable} instance reflecting the number of
    * attempts permitted
    */
   public AttemptsAvailable getAttemptsAvailable(Activity activity);
   
   /**
    * Gets default assessment options for an activity for the installation; these
    * are not section specific.
    *
    * @param activityGuid for which assessment options should be resolved
    * @return an instance of {@link AssessmentOptions} reflecting the
    * (activity-specific) values
    */
   public AssessmentOptions getActivityDefaults(String activityGuid);
   
   /**
    * Sets activity defaults.
    *
    * @param activityGuid for which assessment options should be set
    * @param defaults assessment options
    */
   public void setActivityDefaults(String activityGuid,
                                   AssessmentOptions defaults);
   
   /**
    * Gets default assessment options for a particular context.
    *
    * @param sectionGuid the section for which assessment options should be
    * resolved
    * @param activityGuid for which assessment options should be resolved
    * @param recursive recursion flag for the lookup
    * @return the section's default assessment options
    */
   public AssessmentOptions getSectionDefaults(String sectionGuid,
                                               String activityGuid,
                                               boolean recursive);
   
   /**
    * Sets default assessment options for a particular context.
    *
    * @param sectionGuid the section for which the assessment options should be
    * resolved
    * @param activityGuid for which assessment options should be resolved
    * @param recursive indicates if the same settings should be recursively
    * applied to all activities in the parts and pages in the current section
    * @param defaults assessment options to set for the current section
    */
   public void setSectionDefaults(String sectionGuid,
                                  String activityGuid,
                                  boolean recursive,
                                  AssessmentOptions defaults);
   
   /**
    * Records that a particular user, within a section, for a particular activity
    * is to have their assessment options "customized".
    * <p>
    * This process has two steps: (1) if no record exists, "copy" all assessment
    * settings for the server, or current section; (2) referring a user's
    * assessment to use the custom assessment options for the current activity.
    *
    * @param sectionGuid in which assessment options should be resolved
    * @param activityGuid for which assessment options should be resolved
    * @param userGuid for which assessment options should be resolved
    */
   public void setUserOptions(String sectionGuid,
                              String activityGuid,
                              String userGuid);
   
   /**
    * Unassociates a previously established set of user assesment options from
    * the current the specified user.
    *
    * @param sectionGuid in which custom assessment options should be dropped
    * @param userGuid for which custom assessment options should be deleted
    */
   public void removeUserOptions(String sectionGuid, String userGuid);
   
   /**
    * Retrieves user assessment options for an activity, within a particular
    * section, for a particular user, or <code>null</code> if no options have
    * been defined. This value is used by
    * {@link #resolveAssessmentOptions(edu.cmu.oli.syllabus.model.Activity, String) }
    * to resolve a specific user's assessment options.
    *
    * @param sectionGuid the current section GUID
    * @param userGuid the GUID used to customize the assessment
    * @return the user assessment options (an instance of
    * {@link UserAssessmentOptions}), or <code>null</code> if no user
    * assessment, or if there are no customized options
    */
   public UserAssessmentOptions getUserAssessmentOptions(String sectionGuid, String userGuid);
}
