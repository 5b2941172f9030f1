/*
 * Runs a background loop until iws.shutdown is set. Each pass sleeps iws.sessionManagerInterval
 * and then calls isValid on every session in the shared session context, which removes timed-out
 * sessions; per-session errors are logged and the loop continues.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

public class SessionManager implements Runnable {

	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";

	/**
	 * Periodically checks session validity until shutdown.
	 */
	public void run() {

		String id;
		Session session;
		Hashtable sessions = iws.sessionContext.sessions;
		Enumeration e;

		while (!iws.shutdown) {

			try {
				Thread.sleep(iws.sessionManagerInterval);
			} catch (InterruptedException e2) {
			}

			e = sessions.keys();

			while (e.hasMoreElements()) {

				id = (String) e.nextElement();

				try {

					session = (Session) iws.sessionContext.getSession(id);
					session.isValid();

				} catch (Exception e2) {
					iws.logger.log(2, e2, "session: " + id);
				}

			}

		}

    }

}
