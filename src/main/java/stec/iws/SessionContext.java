package stec.iws;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class SessionContext implements HttpSessionContext {

	private static final String COPYRIGHT =
	    "Copyright (c) 1998-1999 Alex Sample. All rights reserved.";

	// Source of unguessable session IDs.
	private static final SecureRandom RANDOM = new SecureRandom();

	// Currently loaded Sessions
	protected Hashtable sessions;


	/*
	 * Constructor.
	 */
	public SessionContext() {
		sessions = new Hashtable();
	}


	/*
	 * Implementation of HttpSessionContext interface.
	 */
	public Enumeration getIds() {

		return sessions.keys();
	}


	/*
	 * Implementation of HttpSessionContext interface.
	 */
	public HttpSession getSession(String sessionID) {

		return (HttpSession) sessions.get(sessionID);
	}

	/*
	 * Creates a new session and sends its ID in a cookie.
	 */
	public Session createSession(HttpServletResponse resp) {

		// The session is registered before the cookie is set. The cookie uses the same name as the
		// URL parameter in encodeUrl().
		Session session = new Session(getIdentifier(), this);
                
		sessions.put(session.id, session);

		// Always write the session cookie.
		resp.addCookie(new Cookie("iwsSessionID", session.id));

		return (session);
	}


	/*
	 * Removes a session from the session context.
	 */
	public void removeSession(Session session) {

		sessions.remove(session.id);
	}


	/*
	 * Removes a session ID from the session context.
	 */
	public void removeSession(String id) {

		sessions.remove(id);
	}


	/*
	 * Returns a random session ID.
	 */
	public static String getIdentifier() {

		// Masking with Long.MAX_VALUE clears the sign bit, so no '-' appears. Each base-36 part is
		// 1 to 13 characters, giving an ID of varying length up to 26.
		return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36)
			+ Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
	}

}
