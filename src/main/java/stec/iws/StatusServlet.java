package stec.iws;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusServlet extends HttpServlet {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";


	/**
	 * Responds to status request with a time value representing
	 * the number of milliseconds since the request handler started.
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {

		OutputStream out;

		// Set response content type.
		resp.setContentType("text/plain");

		// Both casts require the response to be the server's RequestHandler.
		out = resp.getOutputStream();
		((RequestHandler)resp).headersSent = true;

		// The body is the elapsed milliseconds since startTime as decimal digits in the default
		// charset, e.g. "37" followed by a newline.
		out.write(String.valueOf(System.currentTimeMillis() - ((RequestHandler)resp).startTime).getBytes());
		out.write('\n');
		out.flush();
	}


	/*
	 * Returns the service info.
	 */
	public String getServletInfo() {
		return "Examplesoft (R) iWS Web Server Version 1.0.0 01/26/99\nCopyright (C) Examplesoft 1998-1999. All rights reserved.\n\nStatusServlet";
	}

}
