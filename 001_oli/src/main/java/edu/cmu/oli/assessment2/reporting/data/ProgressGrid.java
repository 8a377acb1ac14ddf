/*
 * Holds a report grid of activities against users, with a progress record for each
 * activity-and-user cell. The records are kept in a map keyed by ResultRefX. Lookups for cells
 * that were never set return a fresh empty ProgressData.
 */
package edu.cmu.oli.assessment2.reporting.data;

import edu.cmu.oli.assessment2.reporting.model.UserData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressGrid implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ActivityContextRefX> activities;
	private List<UserData> users;
	private Map<ResultRefX, ProgressData> progress;

	public ProgressGrid() {
		this.progress = new HashMap<ResultRefX, ProgressData>();
	}

	public ProgressGrid(int size) {
		// Doubling the expected cell count keeps the map under its default 0.75 load factor, so
		// about size entries fit without rehashing.
		this.progress = new HashMap<ResultRefX, ProgressData>(2 * size);
	}

	public List<ActivityContextRefX> getActivities() {
		return activities;
	}

	public void setActivities(List<ActivityContextRefX> activities) {
		this.activities = activities;
	}

	public List<UserData> getUsers() {
		return users;
	}

	public void setUsers(List<UserData> users) {
		this.users = users;
	}

	/**
	 * A missing cell yields a new ProgressData that is not stored, so changes to it do not reach
	 * the grid; call setProgress to record them.
	 */
	public ProgressData getProgress(ResultRefX key) {
		final ProgressData value = this.progress.get(key);
		return (value == null ? new ProgressData() : value);
	}

	/**
	 * Builds a key with a null attempt, so it finds only cells stored under a key without an
	 * attempt.
	 */
	public ProgressData getProgress(String activityGuid, String userGuid) {
		return getProgress(new ResultRefX(activityGuid, userGuid));
	}

	public void setProgress(ResultRefX key, ProgressData value) {
		this.progress.put(key, value);
	}
}
