/*
 * One object acts as both the ServletConfig and the ServletContext of a single loaded servlet, so
 * getServletContext and getContext return the object itself. Init parameters come from the args
 * table passed in at construction. ServletManager builds that table with
 * HttpUtils.parseQueryString, so each value is a String array. Path, resource and MIME lookups go
 * through Utils.translatePath and iws.mimetypes. Servlet lookups go through iws.servletManager,
 * and every log call goes to iws.logger at level 3.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Servlet configuration and context for a loaded servlet.
 * */

class ServletContextImpl implements ServletConfig, ServletContext {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";

	// Servlet instance.
	Servlet servlet;

	// Servlet parameters.
	protected Hashtable args;


	/**
	 * Constructor.
	 */
	public ServletContextImpl(Servlet servlet,Hashtable args) {

		// The stored servlet is what getServletName, getServlet and getServlets expose.
		this.servlet = servlet;
		this.args = args;

	}


	///////////////////////////////////////////////////////////////
	// Implementation of ServletConfig interface
	///////////////////////////////////////////////////////////////

	public String getInitParameter(String name) {

		Object obj;

		obj = args.get(name);

		if (obj == null) {
			return null;
		}

		// Only the first value of a repeated name is returned, e.g. "a=1&a=2" yields "1".
		return ((String[]) obj)[0];
	}


	public Enumeration getInitParameterNames() {

		return (args.keys());
	}


	public ServletContext getServletContext() {

		return (this);

	}


	public String getServletName() {

		// The fully qualified class name serves as the servlet name.
		return servlet.getClass().getName();
	}


	///////////////////////////////////////////////////////////////
	// Implementation of ServletContext interface
	///////////////////////////////////////////////////////////////

	public Object getAttribute(String name) {

		return null;
	}


	// Servlet API 2.2 members: there is one context, no attributes and
	// no request dispatchers.

	public Enumeration getAttributeNames() {

		return new Vector().elements();
	}


	public void setAttribute(String name, Object object) {
	}


	public void removeAttribute(String name) {
	}


	public ServletContext getContext(String uripath) {

		return (this);
	}


	public int getMajorVersion() {

		return 2;
	}


	public int getMinorVersion() {

		return 0;
	}


	public URL getResource(String path) throws java.net.MalformedURLException {

		// Maps the path through getRealPath to a file on disk and converts it to a file URL.
		return new java.io.File(getRealPath(path)).toURL();
	}


	public InputStream getResourceAsStream(String path) {

		try {
			// An I/O failure while opening the stream yields null instead of an exception.
			return getResource(path).openStream();
		} catch (IOException e) {
			return null;
		}
	}


	public RequestDispatcher getRequestDispatcher(String path) {

		return null;
	}


	public RequestDispatcher getNamedDispatcher(String name) {

		return null;
	}


	/**
	 * Looks up the MIME type by file extension, "*" if there is none.
	 */
	public String getMimeType(String file) {

		String ext;
		String value = null;

		// lastIndexOf picks the last dot, so "a.tar.gz" looks up ".gz"; the key keeps its dot and
		// is lower-cased, so "Index.HTML" looks up ".html".
		int indx = file.lastIndexOf('.');

		if (indx == -1) {
			// A name without any dot uses the "*" entry of the MIME table.
			value = (String) iws.mimetypes.get("*");
		} else {
			// Get extension.
			ext = file.substring(indx).toLowerCase();

			value = (String) iws.mimetypes.get(ext);

		}

		return value;
	}

	public String getRealPath(String path) {

		try {
			path = Utils.translatePath(path);
		} catch (IOException e) {
			// A path that cannot be translated yields null.
			path = null;
		}

		return path;
	}


	public String getServerInfo() {

		return "Examplesoft-IWS/1.0";
	}


        public Servlet getServlet(String name) throws ServletException {

            try {

                // The manager returns its cached context for the lower-cased name or loads and
                // initializes a new one; any failure is rethrown with its message only.
                return(iws.servletManager.loadServlet(name)).servlet;

            } catch (Exception e) {

                throw new ServletException(e.getMessage());
            }
        }


        public Enumeration getServletNames () {

            // The names are the lower-cased file names under which ServletManager caches its
            // contexts.
            return(iws.servletManager.servletContexts.keys());
        }


        public Enumeration getServlets () {

            Vector v = new Vector();
            ServletContextImpl sc_impl;

            for (Enumeration e = iws.servletManager.servletContexts.elements(); e.hasMoreElements();) {

                sc_impl = (ServletContextImpl) e.nextElement();
                v.addElement(sc_impl.servlet);
            }

            return(v.elements());
        }


	public void log(Exception  exception,String message) {
		iws.logger.log(3, exception, message);
	}


	public void log(String message) {
		iws.logger.log(3, message);
	}


	public void log(String message, Throwable throwable) {
		// A Throwable that is not an Exception is wrapped so it can go through log(Exception,
		// String).
		log((throwable instanceof Exception) ? (Exception) throwable
			: new Exception(throwable), message);
	}


	public Servlet getServlet() {

		return servlet;
	}


}
