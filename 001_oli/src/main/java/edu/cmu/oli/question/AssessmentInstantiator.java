package edu.cmu.oli.question;

import edu.cmu.oli.content.service.NoSuchResourceException;
import edu.cmu.oli.syllabus.model.Activity;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

/**
 * Builds a particular instance of an {@link Assessment}.
 */
@Remote
public interface AssessmentInstantiator {
   /**
    * Sets the instructor-driven pool assignment
    * @param assessmentResource a resource entry
    * @throws RemoteException
    */
   void setAssessmentResource(AssessmentResource assessmentResource)
                                                      throws RemoteException;
   /**
    * Gets the instructor-driven pool assignment
    * @return the instructor-driven pool assignment
    * @throws RemoteException
    */
   AssessmentResource getAssessmentResource() throws RemoteException;

   /**
    * Sets the containing activity.
    * @param activity a containing activity.
    * @throws RemoteException
    */
   void setActivity(Activity activity) throws RemoteException;

   /**
    * Gets the containing activity.
    * @return the containing activity
    * @throws RemoteException
    */
   Activity getActivity() throws RemoteException;

   /**
    * Gets the GUID of the section the current activity belongs to.
    * @return the section to which the current activity belongs
    * @throws RemoteException
    */
   String getSectionGuid() throws RemoteException;

   /**
    * Gets the GUID of the resource this current activity's presenting.
    * @return the current activity's resource
    * @throws RemoteException
    */
   String getResourceGuid() throws RemoteException;

   /**
    * Sets the user's GUID.
    * @param userGuid the user's GUID
    * @throws RemoteException
    */
   void setUserGuid(String userGuid) throws RemoteException;

   /**
    * Gets the user's GUID.
    * @return the user's GUID
    * @throws RemoteException
    */
   String getUserGuid() throws RemoteException;

   /**
    * Sets the timestamp of the most recent attempt used to render our parts.
    * null if this is a first-time attempt.
    * @param ts the timestamp of the most recent attempt, or null
    * @throws RemoteException
    */
   void setTimestamp(Date ts) throws RemoteException;

   /**
    * @return the timestamp of the most recent attempt used to render our parts.
    * null if this is a first-time attempt.
    * @throws RemoteException
    */
   Date getTimestamp() throws RemoteException;

   /**
    * Runs the resolution logic to generate an {@link Assessment}.
    * @return an {@link Assessment}
    * @throws RemoteException
    */
   Assessment getAssessmentInstance() throws PoolExhaustedException,RemoteException;
   
   /**
    * To get Assessment Aspects of Activity
    * @param activity the activity whose assessment aspects are wanted
    * @return the assessment aspects of the activity
    */
   public AssessmentAspectsInfo getAssessementAspects(Activity activity) throws NoSuchResourceException;

   /**
    * Destroys a stateful session bean.
    * @throws RemoteException
    */
   void destory() throws RemoteException;
   
   /**
    *To populate the potential Assessment Ids which can be present in the Pool
    *@param poolId the pool identifier
    *@return assessment ids grouped by pool
    */
   public Map<String,List<String>> poolsToAssessements(String poolId) ;

}
