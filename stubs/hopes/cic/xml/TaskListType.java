/*
 * Stand-in for the CIC model's XML binding: the algorithm file's <tasks> element.
 */
package hopes.cic.xml;

import java.util.ArrayList;
import java.util.List;

public class TaskListType {
	private List<TaskType> mTask = new ArrayList<TaskType>();

	/** The task elements in file order. */
	public List<TaskType> getTask() {
		return mTask;
	}
}
