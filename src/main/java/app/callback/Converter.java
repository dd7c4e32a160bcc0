package app.callback;

import http.Request;
import http.Response;

public interface Converter {
	
		/**
		 * Turns one request into its response; each implementation decides how the request maps to
		 * a reply.
		 */
		Response convert( Request request);
	
}
