// Replacement for an async HTTP library's response handler: both callbacks run on the main looper.
package com.net.http.async;

public class HttpResponseHandler {

	/** Any HTTP answer, whatever its status code. */
	public void onSuccess(int statusCode, String content) {
	}

	/** The request failed before an answer came (I/O error). */
	public void onFailure(Throwable error, String content) {
	}
}
