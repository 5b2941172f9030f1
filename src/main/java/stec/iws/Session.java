package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * Every HttpSession accessor first checks validity and throws IllegalStateException once the
 * session is invalidated or has timed out.
 */
public class Session implements HttpSession {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";

	String id;                 // Session ID
	Hashtable sessionData;     // Hashtable containing session variables
	SessionContext context;    // SessionContext that owns this session

	long creationTime;
	long lastAccessedTime;

	private boolean isValid;   // true until the session is invalidated
	/**
	 * isNew is cleared only by access().
	 */
	private boolean isNew;     // true until the session is accessed

	/*
	 * Constructor.
	 */
	public Session (String id, SessionContext context) {
		this.id   = id;
		this.context = context;
		sessionData = new Hashtable();
		creationTime = System.currentTimeMillis();
		lastAccessedTime = creationTime;
		isValid = true;
		isNew = true;
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized long getCreationTime () {

		this.checkSession();

		return (creationTime);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized String getId () {

		this.checkSession();

		return (id);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized long getLastAccessedTime () {

		this.checkSession();

		return (lastAccessedTime);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized HttpSessionContext getSessionContext () {

		this.checkSession();

		return (context);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized Object getValue (String name) {

		this.checkSession();

		return (sessionData.get(name));
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized String[] getValueNames () {

		this.checkSession();

		Vector vector = new Vector();
		Enumeration e;

		e = sessionData.keys();

		while (e.hasMoreElements()) {
			vector.addElement(e.nextElement());
		}

		String result[] = new String[vector.size()];
		vector.copyInto(result);

		return (result);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized void invalidate () {

		this.checkSession();

		// This is cleared before the unbind callbacks run, so a listener calling back into this
		// session gets IllegalStateException.
		isValid = false;

		Object obj;
		String name;
		Enumeration e;

		e = sessionData.keys();
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			obj = sessionData.get(name);

			if (obj instanceof HttpSessionBindingListener) {
				((HttpSessionBindingListener)obj).valueUnbound(
					new HttpSessionBindingEvent(this, name));
			}
		}

		// Remove from session context.
		context.removeSession(this);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized boolean isNew () {

		this.checkSession();

		return (isNew);
	}


	/*
	 * Returns whether the session is still valid; a timed-out one is removed.
	 */
	public synchronized boolean isValid () {

		// sessionTimeout is in milliseconds. A value of zero or less disables expiry.
		if (iws.sessionTimeout > 0) {

			// Expiry counts from the last access, not from creation. This check itself does not
			// count as an access.
			if (System.currentTimeMillis() > lastAccessedTime+iws.sessionTimeout) {

				isValid = false;
				// An expired session removes itself from its context as a side effect of this
				// check.
				context.removeSession(this);
			}

		}

		return (isValid);
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized void putValue (String name, Object obj) {

		this.checkSession();

		// A value that is replaced gets no valueUnbound. The new value is notified only after it
		// is stored.
		sessionData.put(name, obj);

		if (obj instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener) obj).valueBound(
				new HttpSessionBindingEvent(this, name));
		}
	}


	/*
	 * Implementation of HttpSession interface.
	 */
	public synchronized void removeValue (String name) {

		this.checkSession();

		Object obj = sessionData.remove(name);

		if (obj instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener)obj).valueUnbound(
				new HttpSessionBindingEvent(this, name));
		}
	}


	/*
	 * Servlet API 2.2 names of the value methods.
	 */
	public Object getAttribute (String name) {

		return getValue(name);
	}


	public Enumeration getAttributeNames () {

		this.checkSession();

		// This enumerates the live key set, whereas getValueNames() returns a copy.
		return (sessionData.keys());
	}


	public void setAttribute (String name, Object obj) {

		putValue(name, obj);
	}


	public void removeAttribute (String name) {

		removeValue(name);
	}


	/*
	 * Sessions expire after the server's session_timeout, in seconds here.
	 */
	public int getMaxInactiveInterval () {

		// Milliseconds are converted to seconds, e.g. 1800000 gives 1800.
		return (iws.sessionTimeout / 1000);
	}


	/**
	 * The interval is ignored; the timeout is the same for the whole server.
	 */
	public void setMaxInactiveInterval (int interval) {
	}


	/*
	 * Marks the session as accessed.
	 */
	protected synchronized void access() {

		lastAccessedTime = System.currentTimeMillis();
		isNew = false;
	}


	/*
	 * Generates an exception if the session isn't valid.
	 */
	private void checkSession() {

		if (!this.isValid()) {
			throw new IllegalStateException("Session " + id + " is not valid.");
		}
	}


	/*
	 * Encodes a given URL with session ID.
	 */
	protected static String encodeUrl (String url, String id) {

		// The ID is appended without URL encoding, e.g. "/a?x=1" becomes
		// "/a?x=1&iwsSessionID=<id>". IDs from getIdentifier() contain only 0-9 and a-z.
		if (url.indexOf('?') == -1) {
			url = url + '?' + "iwsSessionID" + '=' + id;
		} else {
			url = url + '&' + "iwsSessionID" + '=' + id;
		}

		return (url);
	}
}
