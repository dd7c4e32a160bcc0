/*
 * Turns an OkHttp request into a response, one call per request.
 */
package app.callback;

import okhttp3.Request;
import okhttp3.Response;

public interface Converter {
	
		Response convert( Request request);
	
}
