package stec.iws;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import stec.lang.DString;

/**
 * SecurityServlet class.
 * Enforces HTTP Basic authentication. Users, groups and access control
 * lists are loaded from the configuration directory; the realm is taken
 * from the "realm" parameter of the translated service path and defaults
 * to "default".
 */

public class Security extends Service {
	
	private static final String COPYRIGHT =
		"Copyright (c) 1998-1999 Alex Sample. All rights reserved.";
	
	
	
	
	// Hashtables that contain security info.
	private Hashtable users;
	private Hashtable groups;
	private Vector acls;


	/*
	 * Initializes the servlet, loads the security tables.
	 */
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		
		try {
			
			// The tables are loaded only when iws.security is set; otherwise users, groups and
			// acls stay null.
			if (iws.security) {
				this.users = iws.load("./config/users.ini");
				this.groups = iws.load("./config/groups.ini");
				Hashtable h = iws.load("./config/acl.ini");
				
				Enumeration e = h.keys();
				acls = new Vector();
				
				while (e.hasMoreElements()) {
					// There is one ACL per acl.ini entry: the key is the ACL id and the value its
					// rights. The Vector follows Hashtable key order, not file order, so when
					// several ACLs match, which one getRights() returns is not fixed by the file.
					ACL acl = new ACL();
					acl.id = (String) e.nextElement();
					acl.rights = (String) h.get(acl.id);
					acls.addElement(acl);
				}
				
			}
			
		} catch (IOException e) {
			// Only the IOException message is kept; the exception itself is not chained.
			throw new ServletException(e.getMessage());
		}
	}
	
	
	/*
	 * Services are entered through run() only.
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		// Callers must use run(), so a service cannot be reached as an ordinary servlet.
		throw new ServletException("service() is not a valid entry point.");
	}
	
	
	/*
	 * Returns the user's rights if authentication was successful,
	 * null (after sending a 401 challenge) if it failed.
	 */
	public Object run(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		
		Hashtable params;
		String value;
		
		// Get servletPath.
		value = req.getServletPath();
		value = Utils.translateService(value);
		
		// Parse realm parameter.
		Object o;
		
		String realm;
		int indx;
		
		// Anything after '?' in the translated service path is parsed as parameters, e.g.
		// "...?realm=admin" gives realm "admin".
		indx = value.indexOf('?');
		
		if (indx == -1) {
			params = new Hashtable();
		} else {
			params = HttpUtils.parseQueryString(value.substring(indx + 1));
		}
		
		o = params.get("realm");
		
		if (o == null) {
			realm = "default";
		} else {
			// parseQueryString stores each value as a String[], so a repeated realm uses only its
			// first value.
			realm = ((String[]) o)[0];
		}
		
		// Get authorization header.
		String authorization = req.getHeader("Authorization");
		
		String rights = null;
		String user;
		String pwd;
		
		if (authorization != null) {
			
			String authType = DString.extract(authorization, " ", 0);
			
			// Only Basic authentication is supported.
			if (authType.equals("Basic")) {
				
				// Decode the Base64 encoded 'secret'
				value = authorization.substring(authorization.indexOf(' ') + 1);
				value = new String(Codecs.base64Decode(value.getBytes()));
				
				user = DString.extract(value, ":", 0);
				pwd = DString.extract(value, ":", 1);
				
				// A credential without a password field is checked against an empty password.
				if (pwd == null) {
					pwd = "";
				}
				
				// This cast requires the request to be the server's RequestHandler.
				RequestHandler rh = (RequestHandler) req;
				
				// Save authentication values.
				rh.server_variables.put("AUTH_USER", user);
				// These values are stored before the password and rights are checked, so they are
				// set even when the request ends in a 401.
				rh.request_headers.put("Remote-User", user);
				rh.server_variables.put("AUTH_PASSWORD", pwd);
				rh.server_variables.put("AUTH_TYPE", authType);
				
				rights = this.getRights(realm, user, pwd);
				
				if (rights != null) {
					rh.server_variables.put("AUTH_RIGHTS", rights);
					// Validate right in request.
					int n = DString.dcount(rights, ",");
					boolean hasRight = false;
					String method = req.getMethod();
					
					for (int i = 0; i < n; i++) {
						
						value = DString.extract(rights, ",", i);
						value = DString.trim(value);
						
						if (value.equals("*") || value.equalsIgnoreCase(method)) {
							hasRight = true;
							break;
						}
						
					}
					
					// No access.
					if (!hasRight) {
						// An authenticated user whose rights lack this method gets the same 401
						// challenge as a wrong password.
						rights = null;
					}
					
				}
				
			}
			
		}
		
		if (rights == null) {
			// Return challenge.
			resp.setHeader("WWW-Authenticate", "Basic realm=\""+realm+"\"");
                        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		
		}
		
		return rights;
	}
	
	
	/*
	 * Returns the service info.
	 */
	public String getServletInfo() {
		return "Examplesoft (R) iWS Web Server Version 1.0.0 01/26/99\nCopyright (C) Examplesoft 1998-1999. All rights reserved.\n\nSecurityServlet";
	}
	
	
	/*
	 * Verifies the user's password, then returns the user's rights in the realm.
	 */
	private String getRights(String realm,String user,String passwd)
	throws ServletException {
		
		Object obj;
		
		// Verify user.
		obj = users.get(user.toLowerCase());
		
		if (obj == null) {
			return null;
		}
		
		if (!passwd.equals((String) obj)) {
			return null;
		}
		
		return this.getRights(realm, user);
	}
	
	/*
	 * Returns the rights of the first ACL matching the realm and the user
	 * or one of the user's groups.
	 */
	private String getRights (String realm, String user) throws ServletException {
		
		String aclRealm;
		String s;
		
		for (int i = 0; i < acls.size(); i++) {
			
			// Verify ACL id.
			ACL acl = (ACL) acls.elementAt(i);
			
			s = acl.id;
			// An ACL id has the form realm.type.name, e.g. "default.group.admins". The realm is
			// compared ignoring case, but the type must be exactly "group" or "user".
			aclRealm = DString.extract(s, ".", 0);
			
			String type = DString.extract(s,".",1);
			String name = DString.extract(s,".",2);
			
			// Verify realm.
			if (realm.equalsIgnoreCase(aclRealm)) {
				// Verify user or group.
				if (type.equals ("group")) {
					if (this.checkGroup (name, user)) {
						return acl.rights;
					}
				} else if (type.equals ("user")) {
					if (name.equalsIgnoreCase (user)) {
						return acl.rights;
					}
				} else {
					// Any other type in the requested realm aborts the whole lookup. Bad ids in
					// other realms are never examined.
					throw new ServletException(
					"Invalid type [" + type + "]");
				}
			}
		}
		return null;
	}
	
	
	/*
	 * Checks whether this user is in this group.
	 */
	private boolean checkGroup(String groupName,String user) {
		Object obj;
		String groupMembers;
		
		// The group name lookup is case-sensitive, while member names are compared ignoring case.
		obj = groups.get (groupName);
		
		if (obj == null) {
			return false;
		}
		
		groupMembers = (String) obj;
		
		int dcount = DString.dcount(groupMembers, ",");
		
		for (int i = 0; i < dcount; i++) {
			String value = DString.extract(groupMembers, ",",i);
			value = DString.trim(value);
			
			if (value.equalsIgnoreCase(user)) {
				return true;
			}
		}
		
		return false;
	}
	
	class ACL {
		String id;		// realm + dot + type + dot + user or group name
		String rights;	// comma-separated methods, or '*'
	}
	
}
