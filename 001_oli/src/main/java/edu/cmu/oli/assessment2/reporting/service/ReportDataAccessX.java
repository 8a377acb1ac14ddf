package edu.cmu.oli.assessment2.reporting.service;

import edu.cmu.oli.assessment2.reporting.data.IdentifiedData;
import edu.cmu.oli.assessment2.reporting.data.PerformanceData;
import edu.cmu.oli.assessment2.reporting.data.PerformanceSort;
import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.dashboard.data.ActivityResultCriteria;

import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

/**
 * Remote reporting API; every query narrows its results with the given activity criteria.
 */
@Remote
public interface ReportDataAccessX {
    
    /**
     * @param criteria activity filter criteria
     * @return aggregated performance data matching <code>criteria</code>
     */
    PerformanceData getPerformance(ActivityResultCriteria criteria);
    
    /**
     * @param criteria activity filter criteria
     * @return activity performance data matching <code>criteria</code>
     */
    Map<String, PerformanceData> getPerformanceByActivity(ActivityResultCriteria criteria);
    
    /**
     * @param criteria activity filter criteria
     * @param order ordering criteria
     * @param limit result set limit
     * @return activity performance data matching <code>criteria</code>,
     * ordered by <code>order</code>, limited to <code>limit</code> items
     */
    List<IdentifiedData<PerformanceData>> getPerformanceByActivity(
        ActivityResultCriteria criteria,
        PerformanceSort order,
        Integer limit
    );
    
    /**
     * @param criteria activity filter criteria
     * @param grain the segment grain size
     * @param deep whether to include data of nested segments
     * @return segment performance data matching <code>criteria</code>
     */
    Map<String, PerformanceData> getPerformanceBySegment(ActivityResultCriteria criteria, GrainSize grain, boolean deep);
    
    /**
     * @param criteria activity filter criteria
     * @return user performance data matching <code>criteria</code>
     */
    Map<String, PerformanceData> getPerformanceByUser(ActivityResultCriteria criteria);
    
    /**
     * @param criteria activity filter criteria
     * @return question performance data matching <code>criteria</code>.
     */
    Map<Long, PerformanceData> getPerformanceByQuestion(ActivityResultCriteria criteria);

}
