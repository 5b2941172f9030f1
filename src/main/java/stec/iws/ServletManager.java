package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpUtils;

/**
 * Creates each servlet, filter and service once, runs its init(), and caches its context for
 * reuse.
 */
class ServletManager {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";

	// Context for the Regular Servlets.
	// Key is the lower-cased servlet file name, value is ServletContextImpl.
	protected Hashtable servletContexts;
	// Context for Filter Servlets, keyed by file extension.
	protected Hashtable filterContexts;
        // Context for Services, keyed by class name.
        protected Hashtable serviceContexts;


	/**
	 * Constructor.
	 */
	public ServletManager() {

		servletContexts = new Hashtable();
		filterContexts = new Hashtable();
                serviceContexts = new Hashtable();
	}


	/**
	 * Loads a servlet.
	 *
	 */
	protected ServletContextImpl loadServlet(String serverFile)
	throws Exception {

		Hashtable params;
		String servletName;
		ServletContextImpl servletContext;

		// Verify not already loaded.
		servletName = serverFile.toLowerCase();
		// The cache key is the lower-cased file name, so "/A.class" and "/a.class" share one
		// instance.
		servletContext = (ServletContextImpl) servletContexts.get(servletName);

		if (servletContext != null) {
			return servletContext;
		}

		// Get servlet class name and parameters.
		servletName = Utils.translateServlets(serverFile);

		// The translated name may carry init parameters, e.g. "Foo?x=1" loads class Foo with
		// parameter x=1.
		int j = servletName.indexOf('?');

		if (j == -1) {
			params = new Hashtable();
		} else {
			params = HttpUtils.parseQueryString(servletName.substring(j+1));
			servletName = servletName.substring(0, j);
		}

		// Create servlet instance.
		Class c = Class.forName(servletName);
		// The class needs a public no-argument constructor and must implement Servlet. Because
		// init() runs before the context is cached, a failing init caches nothing and the next
		// request tries again.
		Servlet servlet = (Servlet) c.newInstance();

		// Create servlet context.
		servletContext = new ServletContextImpl(servlet, params);

            // Call init() method for servlet.
            servletContext.servlet.init(servletContext);

            // Add to servlet contexts.
		servletContexts.put(serverFile.toLowerCase(), servletContext);

		return servletContext;
	}


	/**
	 * Loads and initializes the filter servlet for a file,
	 * reusing an already loaded one for the same extension.
	 *
	 */
	protected ServletContextImpl loadFilter(String serverFile)
	throws Exception {

		Hashtable params;
		String servletName;
		String extension;
		ServletContextImpl servletContext;

		// Verify not already loaded.
		extension = null;
		int indx = serverFile.lastIndexOf('.');

		if (indx != -1) {
			// The extension keeps its dot and its case, e.g. ".shtml", unlike getMimeType().
			extension = serverFile.substring(indx);
		}

		// One filter instance serves every file with this extension; Utils.getFilter() is
		// consulted only on the first load.
		servletContext = (ServletContextImpl) filterContexts.get(extension);

		if (servletContext != null) {
			return servletContext;
		}

		// Get servlet class name and parameters.
		servletName = Utils.getFilter(serverFile);

		int j = servletName.indexOf('?');

		if (j == -1) {
			params = new Hashtable();
		} else {
			params = HttpUtils.parseQueryString(servletName.substring(j+1));
			servletName = servletName.substring(0,j);
		}

		// Create servlet instance.
		Class c = Class.forName(servletName);
		Servlet servlet = (Servlet) c.newInstance();

		// Create servlet context.
		servletContext = new ServletContextImpl(servlet, params);

		// Call init() method for servlet.
		servletContext.servlet.init(servletContext);

		// Add to filter contexts.
		filterContexts.put(extension, servletContext);

		return servletContext;
	}


	/*
	 * Destroys all regular servlet contexts. Must be called only
	 * on server shutdown.
	 */
	protected void destroyServlets() {

		if (servletContexts == null) {
			return;
		}

		Enumeration loop = servletContexts.elements();

		while (loop.hasMoreElements()) {

			ServletContextImpl servletContext = (ServletContextImpl)
			loop.nextElement();

			try {
				servletContext.servlet.destroy();
			} catch (Exception e) {
				// A failing destroy() is logged at level 2 and does not stop the remaining
				// servlets from being destroyed.
				iws.logger.log(2, e, "");
			}

		}

	}


	/*
	 * Destroys all filter servlets. Must be called only
	 * on server shutdown.
	 */
	protected void destroyFilters() {

		if (filterContexts == null) {
			return;
		}

		Enumeration loop = filterContexts.elements();

		while (loop.hasMoreElements()) {

			ServletContextImpl servletContext =
			(ServletContextImpl) loop.nextElement();

			try {
				servletContext.servlet.destroy();
			} catch (Exception e) {
				iws.logger.log(2, e, "");
			}

		}

	}

        /*
         * Destroys all services. Must be called only
         * on server shutdown.
         */
        protected void destroyServices() {

            if (serviceContexts == null) {
                return;
            }

            Enumeration loop = serviceContexts.elements();

            while (loop.hasMoreElements()) {

                ServletContextImpl servletContext = (ServletContextImpl)
                        loop.nextElement();

                try {
                    servletContext.servlet.destroy();
                } catch (Exception e) {
                    iws.logger.log(2, e, "");
                }
            }
        }


        /*
         * Loads a service and initializes it.
         */
        protected ServletContextImpl loadService(String serverFile)
        throws Exception {

            String key;
            Hashtable params;
            ServletContextImpl servletContext;

            // The cache key is the class name without parameters. Parameters apply only on first
            // load; a later request with different parameters gets the cached instance.
            int indx = serverFile.indexOf('?');

            if (indx == -1) {
                key = serverFile;
            } else {
                key = serverFile.substring(0,indx);
            }

            // Verify not already loaded.
            servletContext = (ServletContextImpl) serviceContexts.get(key);

            if (servletContext != null) {
                return servletContext;
            }

            if (indx == -1) {
                params = new Hashtable();
            } else {
                params = HttpUtils.parseQueryString(serverFile.substring(indx+1));
            }

            // Create servlet instance.
            Class c = Class.forName(key);
            // The cast to Service below fails with ClassCastException for a servlet that is not a
            // Service.
            Servlet servlet = (Servlet) c.newInstance();

            // Create servlet context.
            servletContext = new ServletContextImpl((Service)servlet, params);

            // Call init() method for servlet.
            servletContext.servlet.init(servletContext);

            // Add to service contexts.
            serviceContexts.put(key, servletContext);

            return servletContext;
        }
}
