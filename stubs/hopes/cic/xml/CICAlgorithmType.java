/*
 * Stand-in for the CIC model's XML binding: the algorithm file's root, <CIC_Algorithm>.
 */
package hopes.cic.xml;

public class CICAlgorithmType {
	private TaskListType mTasks = new TaskListType();

	public TaskListType getTasks() {
		return mTasks;
	}
}
