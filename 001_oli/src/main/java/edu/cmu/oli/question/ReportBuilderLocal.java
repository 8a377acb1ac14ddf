/*
 * Local EJB contract for building an ActivityReport for one user and activity within a course.
 */
package edu.cmu.oli.question;

import com.beginmind.login.model.LoginServicePrincipal;

import edu.cmu.oli.authorization.service.AuthorizationException;
import edu.cmu.oli.question.reporting.ActivityReport;

import javax.ejb.Local;

@Local
public interface ReportBuilderLocal
{
	/**
	 * The principal is passed along with the ids; an AuthorizationException is declared for
	 * refused access.
	 */
	ActivityReport buildActivityReport(
			LoginServicePrincipal principal,
			String courseId,
			String userUuid,
			Long activityId) throws AuthorizationException;
}
