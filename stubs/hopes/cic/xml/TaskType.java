/*
 * Stand-in for the CIC model's XML binding: one <task> element of the algorithm file.
 */
package hopes.cic.xml;

public class TaskType {
	private String mName;
	private String mTaskType;

	TaskType(String name, String taskType) {
		mName = name;
		mTaskType = taskType;
	}

	public String getName() {
		return mName;
	}

	public String getTaskType() {
		return mTaskType;
	}
}
