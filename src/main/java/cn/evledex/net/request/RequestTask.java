/*
 * Runs prepare then doRequest, routes IOException to handleError, and notifies the listener
 * afterward either way; other exceptions skip notification.
 */
package cn.evledex.net.request;

import java.io.IOException;

public abstract class RequestTask {

	protected Request request;

	public RequestTask(Request request) {
		this.request = request;
	}

	public final void execute() {
		try {
			request.prepare();
			doRequest();
		} catch (IOException e) {
			handleError(e);
		}
		request.notifyListener();
	}

	protected abstract void handleError(IOException e);

	protected abstract void doRequest() throws IOException;
}
