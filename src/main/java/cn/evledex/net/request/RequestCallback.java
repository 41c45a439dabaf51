package cn.evledex.net.request;

/**
 * callback to notify the observer when the request is finished.
 * 
 */
public interface RequestCallback {
	
	/**
	 * Called from RequestTask.execute on the thread running the task, after success or an
	 * IOException.
	 */
	public void onResult(Request request);
}
