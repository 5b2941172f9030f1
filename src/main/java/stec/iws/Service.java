package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for server services. A service is an HttpServlet with an
 * additional run() method, which is its entry point.
 * */

public abstract class Service extends HttpServlet {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";

	/*
	 * This is the entry point for services.
	 *
	 */
	public abstract Object run(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException;

}
