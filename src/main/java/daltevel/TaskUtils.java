/*
 * True only while the task's status is RUNNING, not PENDING or FINISHED.
 */
package daltevel;

import android.os.AsyncTask;

public class TaskUtils
{
	public static boolean isRunning(AsyncTask<?, ?, ?> task)
	{
		return task.getStatus() == AsyncTask.Status.RUNNING;
	}
}
