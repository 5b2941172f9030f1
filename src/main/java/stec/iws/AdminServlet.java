/*
 * Serves the server's administration pages: login, control panel, server settings, and list and
 * entry forms for servlets, filters, aliases, MIME types, messages, pools, users, groups,
 * resources, realms, rights and ACLs. service checks the session's login mark and routes each
 * request by its form_name parameter to one handler, which reads its action through getAction and
 * fills an HTML template's %name% placeholders. Each configuration table is loaded on first use
 * from its config file into the HTTP session, one Hashtable per form name, and edits change only
 * these copies. Save writes every loaded table back to its file and drops them all; Cancel drops
 * them unwritten.
 */
package stec.iws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import stec.lang.DString;

/**
 * The AdminServlet class defines servlet methods and methods
 * that perform administration forms validation, update data,
 * and user interaction.
 *
 * @see		Servlet
 */

public class AdminServlet extends HttpServlet
{
    private final static String COPYRIGHT = "Copyright (c) 1998-1999 Dana K. Sample. All rights reserved.";


    // Form actions.
    private final static String SERVER_ACTION         = "server";
    /**
     * Action values are compared with the result of getAction, which trims and lowercases the
     * posted action, so each constant must stay lowercase; "mime types" keeps its inner space
     * because only the ends are trimmed.
     */
    private final static String SERVLETS_ACTION       = "servlets";
    private final static String FILTERS_ACTION        = "filters";
    private final static String ALIASES_ACTION        = "aliases";
    private final static String MESSAGES_ACTION       = "messages";
    private final static String MIMETYPES_ACTION      = "mime types";
    private final static String POOLS_ACTION          = "pools";
    private final static String USERS_ACTION          = "users";
    private final static String GROUPS_ACTION         = "groups";
    private final static String RESOURCES_ACTION      = "resources";
    private final static String REALMS_ACTION         = "realms";
    private final static String RIGHTS_ACTION         = "rights";
    private final static String ACLS_ACTION           = "acls";
    /**
     * ok and cancel are read by the entry handlers, save and cancel by doServer and doListAction,
     * and add, edit and remove by the list handlers.
     */
    private final static String OK_ACTION             = "ok";
    private final static String SAVE_ACTION           = "save";
    private final static String CANCEL_ACTION         = "cancel";
    private final static String ADD_ACTION            = "add";
    private final static String EDIT_ACTION           = "edit";
    private final static String REMOVE_ACTION         = "remove";


    // Form names.
    private final static String NAVBAR_FORM           = "navbar";
    /**
     * Form names play two roles: service compares the posted form_name with equals, and the list
     * and server names are also the session attribute names under which each configuration table
     * is kept. Context.setForm compares by reference, so only these constants may be passed to it.
     */
    private final static String LOGIN_FORM            = "login";
    /**
     * Session attribute that holds the administrator id after a good login; service sends any
     * other form back to the login page while this value is absent.
     */
    private final static String LOGIN_VALUE           = "stec.iws.AdminServlet.login";
    private final static String CPANEL_FORM           = "cpanel";
    private final static String SERVER_FORM           = "server";
    private final static String SERVLETS_FORM         = "servlets";
    private final static String FILTERS_FORM          = "filters";
    private final static String ALIASES_FORM          = "aliases";
    private final static String MESSAGES_FORM         = "messages";
    /**
     * The form name is "mimetypes" while the matching toolbar action is "mime types"; the two are
     * matched in different places and must not be swapped.
     */
    private final static String MIMETYPES_FORM        = "mimetypes";
    private final static String POOLS_FORM            = "pools";
    private final static String USERS_FORM            = "users";
    private final static String GROUPS_FORM           = "groups";
    private final static String RESOURCES_FORM        = "resources";
    private final static String REALMS_FORM           = "realms";
    private final static String RIGHTS_FORM           = "rights";
    private final static String ACLS_FORM             = "acls";
    /**
     * Each entry form shares its config file and field title with its list form in
     * Context.setForm, so both work on the same session table.
     */
    private final static String SERVLET_ENTRY_FORM    = "servlet_entry";
    private final static String FILTER_ENTRY_FORM     = "filter_entry";
    private final static String ALIAS_ENTRY_FORM      = "alias_entry";
    private final static String MESSAGE_ENTRY_FORM    = "message_entry";
    private final static String MIMETYPE_ENTRY_FORM   = "mimetype_entry";
    private final static String POOL_ENTRY_FORM       = "pool_entry";
    private final static String USER_ENTRY_FORM       = "user_entry";
    private final static String GROUP_ENTRY_FORM      = "group_entry";
    private final static String RESOURCE_ENTRY_FORM   = "resource_entry";
    private final static String REALM_ENTRY_FORM      = "realm_entry";
    private final static String RIGHT_ENTRY_FORM      = "right_entry";
    private final static String ACL_ENTRY_FORM        = "acl_entry";


    /**
     * Extension appended to every template path below.
     */
    private final static String HTML_EXT        = ".html";


    // Administration templates.
    private final static String ADMIN_DIR                  = "./admin";
    /**
     * These paths are handed to iws.getItem, which supplies the page text; the display methods
     * then replace its %name% placeholders one by one.
     */
    private final static String ADMIN_LOGIN_TEMPLATE       = ADMIN_DIR + "/login" + HTML_EXT;
    private final static String ADMIN_CPANEL_TEMPLATE      = ADMIN_DIR + "/cpanel" + HTML_EXT;
    private final static String ADMIN_SERVER_TEMPLATE      = ADMIN_DIR + "/server" + HTML_EXT;

    /**
     * Entry templates are named after the plural list, so the servlet entry page is servlets.html
     * and the shared list page is list.html.
     */
    private final static String ADMIN_SERVLET_ENTRY_TEMPLATE    = ADMIN_DIR + "/servlets" + HTML_EXT;
    private final static String ADMIN_FILTER_ENTRY_TEMPLATE     = ADMIN_DIR + "/filters" + HTML_EXT;
    private final static String ADMIN_ALIAS_ENTRY_TEMPLATE      = ADMIN_DIR + "/aliases" + HTML_EXT;
    private final static String ADMIN_MESSAGE_ENTRY_TEMPLATE    = ADMIN_DIR + "/messages" + HTML_EXT;
    private final static String ADMIN_MIMETYPE_ENTRY_TEMPLATE   = ADMIN_DIR + "/mimetypes" + HTML_EXT;
    private final static String ADMIN_POOL_ENTRY_TEMPLATE       = ADMIN_DIR + "/pools" + HTML_EXT;
    private final static String ADMIN_USER_ENTRY_TEMPLATE       = ADMIN_DIR + "/users" + HTML_EXT;
    private final static String ADMIN_GROUP_ENTRY_TEMPLATE      = ADMIN_DIR + "/groups" + HTML_EXT;
    private final static String ADMIN_RESOURCE_ENTRY_TEMPLATE   = ADMIN_DIR + "/resources" + HTML_EXT;
    private final static String ADMIN_REALM_ENTRY_TEMPLATE      = ADMIN_DIR + "/realms" + HTML_EXT;
    private final static String ADMIN_RIGHT_ENTRY_TEMPLATE      = ADMIN_DIR + "/rights" + HTML_EXT;
    private final static String ADMIN_ACL_ENTRY_TEMPLATE        = ADMIN_DIR + "/acls" + HTML_EXT;

    /**
     * The single template used by every list form; displayList fills %list%, %field_name% and
     * %form_name%, so one page serves all thirteen tables.
     */
    private final static String ADMIN_LIST_TEMPLATE             = ADMIN_DIR + "/list" + HTML_EXT;

    /**
     * Longest option text shown in a list box; a 60-character key is shown by its first 50
     * characters while the option value keeps the whole key.
     */
    private final static int MAX_LIST_LENGTH = 50;
    private final static int LIST = 1;
    private final static int UPDATE = 2;


    /**
     * The service method determines what action the user requested
     * and calls the proper methods to process it.
     *
     * @param		request		an HttpServletRequest object with the user request.
     * @param		response	an HttpServletResponse object used to reply to the user.
     * @exception	ServletException		if a servlet error occurs (bad request data, etc).
     * @exception	IOException			if an I/O error occurs.
     * @see		AdminServlet#doCPanel
     */

    public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
	// Building the Context calls getSession(true), so context.session is never null from here on,
	// even on a first visit.
	Context context = new Context(request, response);

	// A request with no form_name, such as the first visit, gets the login page.
	String form_name = request.getParameter("form_name");
	if (form_name == null) {
	    displayLogin(context);
	    return;
	}

	// Login is routed before the session check below, because doLogin is what sets the login mark
	// that the check looks for.
	if (form_name.equals(LOGIN_FORM)) {
	    doLogin(context);
	    return;
	}

	// A request passes only when the session is not new, its isValid reports true and LOGIN_VALUE
	// is set; the cast requires the container's session object to be this package's Session class.
	if (context.session.isNew() || !((Session) context.session).isValid() ||
	    context.session.getValue(LOGIN_VALUE) == null) {
	    context.error_message = "Invalid session please login.";
	    displayLogin(context);
	    return;
	}

	// The navbar accepts only toolbar actions; doNavbar throws for anything else.
	if (form_name.equals(NAVBAR_FORM)) {
	    doNavbar(context);
	    return;
	}

	if (form_name.equals(CPANEL_FORM)) {
	    doCPanel(context);
	    return;
	}

	if (form_name.equals(SERVER_FORM)) {
	    doServer(context);
	    return;
	}

	if (form_name.equals(ALIASES_FORM)) {
	    doAliases(context);
	    return;
	}

	if (form_name.equals(SERVLETS_FORM)) {
	    doServlets(context);
	    return;
	}

	if (form_name.equals(FILTERS_FORM)) {
	    doFilters(context);
	    return;
	}

	if (form_name.equals(MESSAGES_FORM)) {
	    doMessages(context);
	    return;
	}

	if (form_name.equals(MIMETYPES_FORM)) {
	    doMimeTypes(context);
	    return;
	}

	if (form_name.equals(POOLS_FORM)) {
	    doPools(context);
	    return;
	}

	if (form_name.equals(USERS_FORM)) {
	    doUsers(context);
	    return;
	}

	if (form_name.equals(GROUPS_FORM)) {
	    doGroups(context);
	    return;
	}

	if (form_name.equals(RESOURCES_FORM)) {
	    doResources(context);
	    return;
	}

	if (form_name.equals(REALMS_FORM)) {
	    doRealms(context);
	    return;
	}

	if (form_name.equals(RIGHTS_FORM)) {
	    doRights(context);
	    return;
	}

	if (form_name.equals(ACLS_FORM)) {
	    doACLs(context);
	    return;
	}

	// Entry forms follow the list forms; each handles ok and cancel and otherwise redisplays
	// itself.
	if (form_name.equals(ALIAS_ENTRY_FORM)) {
	    doAliasEntry(context);
	    return;
	}

	if (form_name.equals(SERVLET_ENTRY_FORM)) {
	    doServletEntry(context);
	    return;
	}

	if (form_name.equals(FILTER_ENTRY_FORM)) {
	    doFilterEntry(context);
	    return;
	}

	if (form_name.equals(MESSAGE_ENTRY_FORM)) {
	    doMessageEntry(context);
	    return;
	}

	if (form_name.equals(MIMETYPE_ENTRY_FORM)) {
	    doMimeTypeEntry(context);
	    return;
	}

	if (form_name.equals(POOL_ENTRY_FORM)) {
	    doPoolEntry(context);
	    return;
	}

	if (form_name.equals(USER_ENTRY_FORM)) {
	    doUserEntry(context);
	    return;
	}

	if (form_name.equals(GROUP_ENTRY_FORM)) {
	    doGroupEntry(context);
	    return;
	}

	if (form_name.equals(RESOURCE_ENTRY_FORM)) {
	    doResourceEntry(context);
	    return;
	}

	if (form_name.equals(REALM_ENTRY_FORM)) {
	    doRealmEntry(context);
	    return;
	}

	if (form_name.equals(RIGHT_ENTRY_FORM)) {
	    doRightEntry(context);
	    return;
	}

	if (form_name.equals(ACL_ENTRY_FORM)) {
	    doACLEntry(context);
	    return;
	}

	// An unrecognised form name falls back to the login page, which also invalidates the current
	// session.
	displayLogin(context);
    }


    /**
     * The getServletInfo method returns a description of the servlet.
     *
     * @return			a String with servlet description.
     */

    public String getServletInfo()
    {
	return "Examplesoft (R) iWS Web Server Version 1.0.0 01/26/99\nCopyright (C) Examplesoft 1998-1999. All rights reserved.\n\nAdminServlet";
    }


    /**
     * Renders the login page. A valid session is invalidated first, so reaching this page always
     * ends the admin session. The username and password fields are refilled from context.data,
     * which doLogin fills after a failed attempt and which is empty otherwise.
     */
    private void displayLogin(Context context)
	throws IOException, ServletException
    {
	// Invalidating only when isValid is true keeps invalidate from being called twice on the same
	// session.
	if (((Session) context.session).isValid()) {
	    context.session.invalidate();
	}

	context.setForm(LOGIN_FORM);
	Hashtable data = context.data;

	// context.template was set by the setForm call above; the page text comes from iws.getItem.
	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("id");
	if (object == null) {
	    object = "";
	}
	String id = (String) object;
	// The id and password come straight from the request on a failed login, so they are
	// HTML-encoded before being placed into the page.
	page = DString.replace(page, "%username%", htmlEncode(id));

	object = data.get("pw");
	if (object == null) {
	    object = "";
	}
	String pw = (String) object;
	page = DString.replace(page, "%password%", htmlEncode(pw));

	Utils.sendItem(context.response, page);
    }


    /**
     * Replaces the five HTML-special characters with entities; for example a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. Every other character, line breaks included, is copied unchanged,
     * and an empty string gives an empty string.
     */
    private static String htmlEncode(String text)
    {
	// The length is only a starting capacity; the buffer grows as entities make the text longer.
	StringBuffer buffer = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char ch = text.charAt(i);
	    switch (ch) {
	    case '&':  buffer.append("&amp;");  break;
	    case '<':  buffer.append("&lt;");   break;
	    case '>':  buffer.append("&gt;");   break;
	    case '"':  buffer.append("&quot;"); break;
	    case '\'': buffer.append("&#39;");  break;
	    default:   buffer.append(ch);
	    }
	}
	return buffer.toString();
    }


    /**
     * Checks the posted id and pw against iws.adminID and iws.adminPW. A missing parameter counts
     * as the empty string, so an absent field is compared rather than rejected outright.
     */
    private void doLogin(Context context)
	throws IOException, ServletException
    {
	context.setForm(LOGIN_FORM);
	String id = context.request.getParameter("id");
	if (id == null) {
	    id = "";
	}

	String pw = context.request.getParameter("pw");
	if (pw == null) {
	    pw = "";
	}

	// Both comparisons are exact and case-sensitive.
	if (id.equals(iws.adminID) && pw.equals(iws.adminPW)) {
	    // Storing the id under LOGIN_VALUE marks the session as logged in; service checks for this
	    // value on every later request.
	    context.session.putValue(LOGIN_VALUE, id);
	    displayCPanel(context);
	    return;
	}

	context.error_message = "Invalid Username/Password.";
	// On failure the entered values go into context.data so displayLogin can show them again with
	// the error message.
	context.data.put("id", id);
	context.data.put("pw", pw);
	displayLogin(context);
    }


    /**
     * Renders the control panel; only %error_message% is filled.
     */
    private void displayCPanel(Context context)
	throws IOException, ServletException
    {
	context.setForm(CPANEL_FORM);
	String page = iws.getItem(context.template);

	page = DString.replace(page, "%error_message%", context.error_message);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the control panel buttons. stop and restart send the login page, finish the response
     * through RequestHandler.wrapup, call iws.destroy and end the JVM; manage opens the server
     * form and log out returns to the login page.
     */
    private void doCPanel(Context context)
	throws IOException, ServletException
    {
	context.setForm(CPANEL_FORM);
	context.action = getAction(context);

	// The login page is written and the response finished before the process exits, so the browser
	// still gets a complete reply.
	if (context.action.equals("stop")) {
	    displayLogin(context);
	    ((RequestHandler) context.response).wrapup();
	    // iws.destroy runs before System.exit so the server's own shutdown work happens first.
	    iws.destroy();
	    System.exit(0);
	    return;					// not needed.
	}

	// Same as stop except that the JVM exits with status 1 instead of 0.
	if (context.action.equals("restart")) {
	    displayLogin(context);
	    ((RequestHandler) context.response).wrapup();
	    iws.destroy();
	    System.exit(1);
	    return;					// not needed.
	}

	if (context.action.equals("manage")) {
	    displayServer(context);
	    return;
	}

	// displayLogin invalidates the session, which is what logs the administrator out.
	if (context.action.equals("log out")) {
	    displayLogin(context);
	    return;
	}

	// Any other action is reported as an error rather than ignored.
	throw new ServletException("[" + context.action + "] is not a valid action.");
    }


    /**
     * Renders the server settings from the session server table, which getSessionData loads from
     * ./config/iws.ini on first use. A setting missing from the table shows a built-in default,
     * for example port 8080, root ./wwwroot, connections 25, timeout 5000, cache size 4 and
     * session timeout 30. Values are placed into the page as stored.
     */
    private void displayServer(Context context)
	throws IOException, ServletException
    {
	context.setForm(SERVER_FORM);
	String page = iws.getItem(context.template);
	// The returned table is the session copy, so values that verifyServer accepted earlier are
	// shown here.
	Hashtable data = getSessionData(context);

	page = DString.replace(page, "%error_message%", context.error_message);

	Object object;

	object = data.get("username");
	if (object == null) {
	    object = "";
	}
	String username = (String) object;
	page = DString.replace(page, "%username%", username);

	object = data.get("password");
	if (object == null) {
	    object = "";
	}
	String password = (String) object;
	page = DString.replace(page, "%password%", password);
	// The same stored password fills both the password and the verify field, so saving without
	// retyping passes verifyServer's match check.
	page = DString.replace(page, "%vpassword%", password);

	object = data.get("port");
	if (object == null) {
	    object = String.valueOf(8080);
	}
	String port = (String) object;
	page = DString.replace(page, "%port%", port);

	object = data.get("root");
	if (object == null) {
	    object = "./wwwroot";
	}
	String root = (String) object;
	page = DString.replace(page, "%root%", root);

	object = data.get("default");
	if (object == null) {
	    object = "";
	}
	String Default = (String) object;
	page = DString.replace(page, "%default%", Default);

	object = data.get("connections");
	if (object == null) {
	    object = String.valueOf(25);
	}
	String connections = (String) object;
	page = DString.replace(page, "%connections%", connections);

	// Maximum connections defaults to the connections value, so with no stored max and connections
	// "25" the form shows 25 for both.
	object = data.get("max_connections");
	if (object == null) {
	    object = connections;
	}
	String max_connections = (String) object;
	page = DString.replace(page, "%max_connections%", max_connections);

	object = data.get("timeout");
	if (object == null) {
	    object = String.valueOf(5000);
	}
	String timeout = (String) object;
	page = DString.replace(page, "%timeout%", timeout);

	object = data.get("cache_size");
	if (object == null) {
	    object = String.valueOf(4);
	}
	String cache_size = (String) object;
	page = DString.replace(page, "%cache_size%", cache_size);

	// Yes/no settings are shown as a radio pair: a stored y, in any case, puts CHECKED on the _y
	// placeholder and blanks the _n one; any other value checks _n. Both placeholders are always
	// replaced.
	object = data.get("keep_alive");
	if (object == null) {
	    object = "y";
	}
	String keep_alive = (String) object;
	if (keep_alive.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%keep_alive_n%", "");
	    page = DString.replace(page, "%keep_alive_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%keep_alive_y%", "");
	    page = DString.replace(page, "%keep_alive_n%", "CHECKED");
	}

	object = data.get("keep_alive_timeout");
	if (object == null) {
	    object = String.valueOf(15);
	}
	String keep_alive_timeout = (String) object;
	page = DString.replace(page, "%keep_alive_timeout%", keep_alive_timeout);

	object = data.get("keep_alive_requests");
	if (object == null) {
	    object = String.valueOf(5);
	}
	String keep_alive_requests = (String) object;
	page = DString.replace(page, "%keep_alive_requests%", keep_alive_requests);

	object = data.get("directory");
	if (object == null) {
	    object = "n";
	}
	String directory = (String) object;
	if (directory.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%directory_n%", "");
	    page = DString.replace(page, "%directory_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%directory_y%", "");
	    page = DString.replace(page, "%directory_n%", "CHECKED");
	}

	object = data.get("shell");
	if (object == null) {
	    object = "n";
	}
	String shell = (String) object;
	if (shell.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%shell_n%", "");
	    page = DString.replace(page, "%shell_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%shell_y%", "");
	    page = DString.replace(page, "%shell_n%", "CHECKED");
	}

	object = data.get("security");
	if (object == null) {
	    object = "n";
	}
	String security = (String) object;
	if (security.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%security_n%", "");
	    page = DString.replace(page, "%security_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%security_y%", "");
	    page = DString.replace(page, "%security_n%", "CHECKED");
	}

	object = data.get("connection_pools");
	if (object == null) {
	    object = "n";
	}
	String connection_pools = (String) object;
	if (connection_pools.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%connection_pools_n%", "");
	    page = DString.replace(page, "%connection_pools_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%connection_pools_y%", "");
	    page = DString.replace(page, "%connection_pools_n%", "CHECKED");
	}

	object = data.get("session_timeout");
	if (object == null) {
	    object = String.valueOf(30);
	}
	String session_timeout = (String) object;
	page = DString.replace(page, "%session_timeout%", session_timeout);

	object = data.get("session_manager_interval");
	if (object == null) {
	    object = String.valueOf(5);
	}
	String session_manager_interval = (String) object;
	page = DString.replace(page, "%session_manager_interval%",
	    session_manager_interval);

	object = data.get("log_access");
	if (object == null) {
	    object = "y";
	}
	String log_access = (String) object;
	if (log_access.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%log_access_n%", "");
	    page = DString.replace(page, "%log_access_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%log_access_y%", "");
	    page = DString.replace(page, "%log_access_n%", "CHECKED");
	}

	object = data.get("log_events");
	if (object == null) {
	    object = "y";
	}
	String log_events = (String) object;
	if (log_events.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%log_events_n%", "");
	    page = DString.replace(page, "%log_events_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%log_events_y%", "");
	    page = DString.replace(page, "%log_events_n%", "CHECKED");
	}

	object = data.get("log_errors");
	if (object == null) {
	    object = "y";
	}
	String log_errors = (String) object;
	if (log_errors.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%log_errors_n%", "");
	    page = DString.replace(page, "%log_errors_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%log_errors_y%", "");
	    page = DString.replace(page, "%log_errors_n%", "CHECKED");
	}

	Utils.sendItem(context.response, page);
    }


    /*
     * Validate Server data
     */

    private boolean verifyServer(Context context)
	throws IOException
    {
	// Reads every server field from the request, writes each accepted value into the session
	// server table and adds one "<br>"-ended message per rejected field. All fields are checked
	// even after a failure, so the page lists every problem at once. A rejected field puts
	// nothing, so the table keeps its earlier value. Returns true only when no message was added.
	StringBuffer buffer = new StringBuffer();
	// This is the session table itself, not a copy, so accepted values stay even when other fields
	// fail.
	Hashtable data = getSessionData(context);
	Object object;

	object = context.request.getParameter("username");
	if (object == null) {
	    object = "";
	}
	// The username has no rule; a missing parameter is stored as an empty string.
	data.put("username", (String) object);

	object = null;
	String password = null;
	String vpassword = null;

	// Password rules: both fields missing gives "required", only one missing gives "mismatch",
	// either one empty gives "required", and different text gives "mismatch". Only when both are
	// equal and non-empty are they stored.
	password = context.request.getParameter("password");
	if (password != null) {
	    object = password;
	}

	vpassword = context.request.getParameter("vpassword");
	if (object == null && vpassword == null) {
	    buffer.append("Password is required.<br>");
	} else if (object == null || vpassword == null) {
	    buffer.append("Password mismatch.<br>");
	} else {
	    password = (String) object;

	    if (password.length() == 0 || vpassword.length() == 0) {
		buffer.append("Password is required.<br>");
	    } else {
		if (password.equals(vpassword)) {
		    data.put("password", password);
		    data.put("vpassword", vpassword);
		} else {
		    buffer.append("Password mismatch.<br>");
		}
	    }
	}

	// Port must parse as an integer from 1 to 65535; "0" is reported as not valid and "80a" as
	// needing a numeric value.
	object = context.request.getParameter("port");
	if (object == null) {
	    buffer.append("Port is required.<br>");
	} else {
	    int port;

	    try {
		port = Integer.parseInt((String) object);
		if (port < 1 || port > 65535) {
		    buffer.append("Port is not valid.<br>");
		} else {
		    data.put("port", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Port requires numeric value.<br>");
	    }
	}

	object = context.request.getParameter("root");
	if (object == null) {
	    buffer.append("Root Directory is required.<br>");
	} else if (((String) object).length() == 0) {
	    buffer.append("Root Directory is required.<br>");
	} else {
	    // The root directory is resolved against iws.basedir and must exist and be a directory
	    // before it is stored.
	    File root = new File(iws.basedir, (String) object);

	    if (!root.exists()) {
		buffer.append("Root Directory does not exist.<br>");
	    } else if (!root.isDirectory()) {
		buffer.append("Root Directory must be a directory.<br>");
	    } else {
		data.put("root", (String) object);
	    }
	}

	// The default document is optional and stored exactly as sent, even when empty.
	object = context.request.getParameter("default");
	if (object != null) {
	    data.put("default", (String) object);
	}

	object = context.request.getParameter("connections");
	// connections starts at 1 so the maximum check below still has a value to compare against when
	// connections is missing or rejected. The minimum accepted value is 5.
	int connections = 1;
	int max_connections = 1;
	if (object == null) {
	    buffer.append("Connections is required.<br>");
	} else {
	    try {
		int value = Integer.parseInt((String) object);
		if (value < 5) {
		    buffer.append("Connections is not valid.<br>");
		} else {
		    data.put("connections", (String) object);
		    connections = value;
		}
	    } catch (NumberFormatException e) {
		buffer.append("Connections requires numeric value.<br>");
	    }
	}

	// Maximum connections is optional but must not be below the accepted connections; with
	// connections "10", a maximum of "8" is rejected and "10" is accepted.
	object = context.request.getParameter("max_connections");
	if (object != null) {
	    try {
		max_connections = Integer.parseInt((String) object);
		if (max_connections < connections) {
		    buffer.append("Maximum Connections must be greater than or equal to Connections.<br>");
		} else {
		    data.put("max_connections", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Maximum Connections requires numeric value.<br>");
	    }
	}

	// Timeout must be an integer of at least 1000.
	object = context.request.getParameter("timeout");
	if (object == null) {
	    buffer.append("Timeout is required.<br>");
	} else {
	    try {
		if (Integer.parseInt((String) object) < 1000) {
		    buffer.append("Timeout is not valid.<br>");
		} else {
		    data.put("timeout", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Timeout requires numeric value.<br>");
	    }
	}

	// Cache size must be an integer of zero or more.
	object = context.request.getParameter("cache_size");
	if (object == null) {
	    buffer.append("File Cache Size is required.<br>");
	} else {
	    try {
		if (Integer.parseInt((String) object) < 0) {
		    buffer.append("File Cache Size is not valid.<br>");
		} else {
		    data.put("cache_size", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("File Cache Size requires numeric value.<br>");
	    }
	}

	// Yes/no fields accept y or n in either case and are stored in lowercase, so the display's
	// CHECKED logic and the written config file always see y or n; any other text is rejected.
	object = context.request.getParameter("keep_alive");
	if (object == null) {
	    buffer.append("Keep Alive Enabled is required.<br>");
	} else {
	    String keep_alive = (String) object;

	    if (keep_alive.equalsIgnoreCase("y")) {
		data.put("keep_alive", "y");
	    } else if (keep_alive.equalsIgnoreCase("n")) {
		data.put("keep_alive", "n");
	    } else {
		buffer.append("Keep Alive Enabled is not valid.<br>");
	    }
	}

	// Keep alive timeout must be at least 15 and keep alive requests, below, at least 5.
	object = context.request.getParameter("keep_alive_timeout");
	if (object == null) {
	    buffer.append("Keep Alive Timeout is required.<br>");
	} else {
	    try {
		if (Integer.parseInt((String) object) < 15) {
		    buffer.append("Keep Alive Timeout is not valid.<br>");
		} else {
		    data.put("keep_alive_timeout", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Keep Alive Timeout requires numeric value.<br>");
	    }
	}

	object = context.request.getParameter("keep_alive_requests");
	if (object == null) {
	    buffer.append("Keep Alive Requests is required.<br>");
	} else {
	    try {
		if (Integer.parseInt((String) object) < 5) {
		    buffer.append("Keep Alive Requests is not valid.<br>");
		} else {
		    data.put("keep_alive_requests", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Keep Alive Requests requires numeric value.<br>");
	    }
	}

	object = context.request.getParameter("directory");
	if (object == null) {
	    buffer.append("Directory Access is required.<br>");
	} else {
	    String directory = (String) object;

	    if (directory.equalsIgnoreCase("y")) {
		data.put("directory", "y");
	    } else if (directory.equalsIgnoreCase("n")) {
		data.put("directory", "n");
	    } else {
		buffer.append("Directory Access is not valid.<br>");
	    }
	}

	object = context.request.getParameter("shell");
	if (object == null) {
	    buffer.append("Shell Access is required.<br>");
	} else {
	    String shell = (String) object;

	    if (shell.equalsIgnoreCase("y")) {
		data.put("shell", "y");
	    } else if (shell.equalsIgnoreCase("n")) {
		data.put("shell", "n");
	    } else {
		buffer.append("Shell Access is not valid.<br>");
	    }
	}

	object = context.request.getParameter("security");
	if (object == null) {
	    buffer.append("Security Enabled is required.<br>");
	} else {
	    String security = (String) object;

	    if (security.equalsIgnoreCase("y")) {
		data.put("security", "y");
	    } else if (security.equalsIgnoreCase("n")) {
		data.put("security", "n");
	    } else {
		buffer.append("Security Enabled is not valid.<br>");
	    }
	}

	object = context.request.getParameter("connection_pools");
	if (object == null) {
	    buffer.append("Connection Pools Enabled is required.<br>");
	} else {
	    String connection_pools = (String) object;

	    if (connection_pools.equalsIgnoreCase("y")) {
		data.put("connection_pools", "y");
	    } else if (connection_pools.equalsIgnoreCase("n")) {
		data.put("connection_pools", "n");
	    } else {
		buffer.append("Connection Pools Enabled is not valid.<br>");
	    }
	}

	// Only a value of zero is rejected for the session timeout; any other integer is stored.
	object = context.request.getParameter("session_timeout");
	if (object == null) {
	    buffer.append("Session Timeout is required.<br>");
	} else {
	    try {
		if (Integer.parseInt((String) object) == 0) {
		    buffer.append("Session Timeout is not valid.<br>");
		} else {
		    data.put("session_timeout", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Session Timeout requires numeric value.<br>");
	    }
	}

	// Session manager interval must be at least 1.
	object = context.request.getParameter("session_manager_interval");
	if (object == null) {
	    buffer.append("Session Manager Interval is required.<br>");
	} else {
	    try {
		if (Integer.parseInt((String) object) < 1) {
		    buffer.append("Session Manager Interval is not valid.<br>");
		} else {
		    data.put("session_manager_interval", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Session Manager Interval requires numeric value.<br>");
	    }
	}

	object = context.request.getParameter("log_access");
	if (object == null) {
	    buffer.append("Log Access is required.<br>");
	} else {
	    String log_access = (String) object;

	    if (log_access.equalsIgnoreCase("y")) {
		data.put("log_access", "y");
	    } else if (log_access.equalsIgnoreCase("n")) {
		data.put("log_access", "n");
	    } else {
		buffer.append("Log Access is not valid.<br>");
	    }
	}

	object = context.request.getParameter("log_events");
	if (object == null) {
	    buffer.append("Log Events is required.<br>");
	} else {
	    String log_events = (String) object;

	    if (log_events.equalsIgnoreCase("y")) {
		data.put("log_events", "y");
	    } else if (log_events.equalsIgnoreCase("n")) {
		data.put("log_events", "n");
	    } else {
		buffer.append("Log Events is not valid.<br>");
	    }
	}

	object = context.request.getParameter("log_errors");
	if (object == null) {
	    buffer.append("Log Errors is required.<br>");
	} else {
	    String log_errors = (String) object;

	    if (log_errors.equalsIgnoreCase("y")) {
		data.put("log_errors", "y");
	    } else if (log_errors.equalsIgnoreCase("n")) {
		data.put("log_errors", "n");
	    } else {
		buffer.append("Log Errors is not valid.<br>");
	    }
	}

	// The message text replaces any earlier one, and the table is stored back even on failure so
	// displayServer shows what was accepted.
	context.error_message = buffer.toString();
	putSessionData(context, data);

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Handles the server form. save writes all configuration only after the server data verifies;
     * cancel discards every edit in the session; any other action is treated as a toolbar jump,
     * allowed only when the server data verifies.
     */
    private void doServer(Context context)
	throws IOException, ServletException
    {
	context.setForm(SERVER_FORM);
	context.action = getAction(context);

	if (context.action.equals(SAVE_ACTION)) {
	    if (verifyServer(context)) {
		// updateAll must run before removeAll because it reads the session tables that removeAll
		// deletes.
		updateAll(context.session);
		removeAll(context.session);
		displayCPanel(context);
	    } else {
		displayServer(context);
	    }
	    return;
	}

	if (context.action.equals(CANCEL_ACTION)) {
	    // removeAll drops every loaded table, not only the server one, so cancel discards pending
	    // edits on all forms.
	    removeAll(context.session);
	    displayCPanel(context);
	    return;
	}

	// Leaving the server form for another page requires valid data; a failed check or an action
	// that is not a toolbar action falls through to redisplay the form with its messages.
	if (verifyServer(context)) {
	    if (doToolbar(context)) {
		return;
	    }
	}

	displayServer(context);
    }


    /**
     * Shows the servlets list through the shared list template.
     */
    private void displayServlets(Context context)
	throws IOException, ServletException
    {
	context.setForm(SERVLETS_FORM);
	displayList(context);
    }


    /**
     * Handles the servlets list. doListAction takes toolbar, save, cancel and remove; add opens an
     * empty entry form because context.data is still empty; edit loads the chosen entry through
     * doEdit, splits it with parseServletEntry and shows it. Any other action redisplays the list.
     */
    private void doServlets(Context context)
	throws IOException, ServletException
    {
	context.setForm(SERVLETS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayServletEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    // When doEdit fails it has already shown the list with an error, so nothing more is sent
	    // here.
	    if (doEdit(context)) {
		parseServletEntry(context);
		displayServletEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the filters list through the shared list template.
     */
    private void displayFilters(Context context)
	throws IOException, ServletException
    {
	context.setForm(FILTERS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the filters table; entries are opened with parseFilterEntry
     * and displayFilterEntry.
     */
    private void doFilters(Context context)
	throws IOException, ServletException
    {
	context.setForm(FILTERS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayFilterEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseFilterEntry(context);
		displayFilterEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the aliases list through the shared list template.
     */
    private void displayAliases(Context context)
	throws IOException, ServletException
    {
	context.setForm(ALIASES_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the aliases table; an edited entry holds a directory that
     * parseAliasEntry copies into the form data.
     */
    private void doAliases(Context context)
	throws IOException, ServletException
    {
	context.setForm(ALIASES_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayAliasEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseAliasEntry(context);
		displayAliasEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the MIME types list through the shared list template.
     */
    private void displayMimeTypes(Context context)
	throws IOException, ServletException
    {
	context.setForm(MIMETYPES_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the MIME types table, using the MIME type entry methods.
     */
    private void doMimeTypes(Context context)
	throws IOException, ServletException
    {
	context.setForm(MIMETYPES_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayMimeTypeEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseMimeTypeEntry(context);
		displayMimeTypeEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the error messages list through the shared list template.
     */
    private void displayMessages(Context context)
	throws IOException, ServletException
    {
	context.setForm(MESSAGES_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the messages table, whose entries parseMessageEntry splits
     * into title and message.
     */
    private void doMessages(Context context)
	throws IOException, ServletException
    {
	context.setForm(MESSAGES_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayMessageEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseMessageEntry(context);
		displayMessageEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the connection pools list through the shared list template.
     */
    private void displayPools(Context context)
	throws IOException, ServletException
    {
	context.setForm(POOLS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the connection pools table, whose query-string entries
     * parsePoolEntry decodes.
     */
    private void doPools(Context context)
	throws IOException, ServletException
    {
	context.setForm(POOLS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayPoolEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parsePoolEntry(context);
		displayPoolEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the users list; displayList shows user names only, without passwords.
     */
    private void displayUsers(Context context)
	throws IOException, ServletException
    {
	context.setForm(USERS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the users table.
     */
    private void doUsers(Context context)
	throws IOException, ServletException
    {
	context.setForm(USERS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayUserEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseUserEntry(context);
		displayUserEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the groups list through the shared list template.
     */
    private void displayGroups(Context context)
	throws IOException, ServletException
    {
	context.setForm(GROUPS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the groups table.
     */
    private void doGroups(Context context)
	throws IOException, ServletException
    {
	context.setForm(GROUPS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayGroupEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseGroupEntry(context);
		displayGroupEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the resources list through the shared list template.
     */
    private void displayResources(Context context)
	throws IOException, ServletException
    {
	context.setForm(RESOURCES_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the resources table.
     */
    private void doResources(Context context)
	throws IOException, ServletException
    {
	context.setForm(RESOURCES_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayResourceEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseResourceEntry(context);
		displayResourceEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the realms list; realm entries carry only a name.
     */
    private void displayRealms(Context context)
	throws IOException, ServletException
    {
	context.setForm(REALMS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the realms table.
     */
    private void doRealms(Context context)
	throws IOException, ServletException
    {
	context.setForm(REALMS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayRealmEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseRealmEntry(context);
		displayRealmEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the access rights list; each right carries only a name.
     */
    private void displayRights(Context context)
	throws IOException, ServletException
    {
	context.setForm(RIGHTS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the access rights table.
     */
    private void doRights(Context context)
	throws IOException, ServletException
    {
	context.setForm(RIGHTS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayRightEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseRightEntry(context);
		displayRightEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Shows the access control lists, keyed by realm and group or user joined with a dot.
     */
    private void displayACLs(Context context)
	throws IOException, ServletException
    {
	context.setForm(ACLS_FORM);
	displayList(context);
    }


    /**
     * Same routing as doServlets for the ACL table.
     */
    private void doACLs(Context context)
	throws IOException, ServletException
    {
	context.setForm(ACLS_FORM);

	if (doListAction(context)) {
	    return;
	}

	if (context.action.equals(ADD_ACTION)) {
	    displayACLEntry(context);
	    return;
	}

	if (context.action.equals(EDIT_ACTION)) {
	    if (doEdit(context)) {
		parseACLEntry(context);
		displayACLEntry(context);
		return;
	    }
	} else {
	    displayList(context);
	}
    }


    /**
     * Renders the servlet entry form from context.data, which holds the parsed stored entry when
     * editing, the submitted values after a failed check, or nothing for a new entry. Missing
     * values show as blank and preload as n.
     */
    private void displayServletEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(SERVLET_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("alias");
	if (object == null) {
	    object = "";
	}
	String alias = (String) object;
	page = DString.replace(page, "%alias%", alias);

	object = data.get("class_file");
	if (object == null) {
	    object = "";
	}
	String class_file = (String) object;
	page = DString.replace(page, "%class_file%", class_file);

	object = data.get("parameters");
	if (object == null) {
	    object = "";
	}
	String parameters = (String) object;
	page = DString.replace(page, "%parameters%", parameters);

	object = data.get("preload");
	if (object == null) {
	    object = "n";
	}
	String preload = (String) object;
	if (preload.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%preload_n%", "");
	    page = DString.replace(page, "%preload_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%preload_y%", "");
	    page = DString.replace(page, "%preload_n%", "CHECKED");
	}

	// %key% carries the name the entry had when editing began, or nothing for a new entry;
	// verifyServletEntry uses it to tell a save under the same name from a rename.
	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the servlet entry form: ok validates and, on success, stores the entry and returns
     * to the servlets list; cancel returns to the list without changes. A failed check or any
     * other action redisplays the entry form with the submitted values and messages.
     */
    private void doServletEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(SERVLET_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyServletEntry(context)) {
		updateServletEntry(context);
		// setForm must come before displayList, which takes its template, file and session table
		// from the current form.
		context.setForm(SERVLETS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(SERVLETS_FORM);
	    displayList(context);
	    return;
	}

	displayServletEntry(context);
    }


    /*
     * Validate Servlet Entry data
     */

    private boolean verifyServletEntry(Context context)
	throws IOException
    {
	// Validates the servlet entry into context.data. entry is the stored entry rebuilt from the
	// session by the submitted key; when a field fails, its old stored value is put back so the
	// redisplayed form shows that instead of the rejected text.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getServletEntry(context, getFormData(context, SERVLETS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	// With no key parameter the key becomes "", so any non-empty alias goes through the duplicate
	// check; a present key is kept in data for updatePreloaded and removeOldKey.
	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("alias");
	if (object == null) {
	    buffer.append("Alias is required.<br>");
	    key = entry.get("alias");
	    if (key != null) {
		data.put("alias", (String) key);
	    }
	} else {
	    // The alias is trimmed before it is checked and stored.
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Alias is required.<br>");
		key = entry.get("alias");
		if (key != null) {
		    data.put("alias", (String) key);
		}
	    } else {
		// An alias equal to the original key skips the duplicate check, so saving an edit under
		// its own name is not reported as existing.
		if (((String) key).equals((String) object)) {
		    data.put("alias", (String) object);
		} else {
		    // Any other alias already present in the session table is a duplicate; the old alias
		    // is restored into the form.
		    if (getFormEntry(context, SERVLETS_FORM, (String) object) != null) {
			buffer.append("Servlet already exists.<br>");
			key = entry.get("alias");
			if (key != null) {
			    data.put("alias", (String) key);
			}
		    } else {
			data.put("alias", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("class_file");
	if (object == null) {
	    buffer.append("Class File is required.<br>");
	    key = entry.get("class_file");
	    if (key != null) {
		data.put("class_file", (String) key);
	    }
	} else {
	    // The class file is trimmed only for the emptiness test and is stored as sent.
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Class File is required.<br>");
		key = entry.get("class_file");
		if (key != null) {
		    data.put("class_file", (String) key);
		}
	    } else {
		data.put("class_file", (String) object);
	    }
	}

	object = context.request.getParameter("parameters");
	if (object != null) {
	    data.put("parameters", (String) object);
	}

	// An absent preload value counts as n.
	object = context.request.getParameter("preload");
	if (object == null) {
	    object = "n";
	}
	data.put("preload", (String) object);

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the validated servlet as alias mapped to class file, with any parameters appended
     * after a question mark. Parameters typed one per line become an ampersand list, so
     * "a=1\r\nb=2" with class Foo is stored as "Foo?a=1&b=2"; blank parameters add nothing.
     */
    private void updateServletEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String alias = (String) data.get("alias");
	String class_file = (String) data.get("class_file");

	Object object = data.get("parameters");
	if (object != null) {
	    if (DString.trim((String) object).length() > 0) {
		String parameters = (String) object;
		parameters = DString.replace(parameters, "\n", "&");
		parameters = DString.replace(parameters, "\r", "");
		class_file += "?" + parameters;
	    }
	}

	// The original name is first taken off the server table's preload list, then the current name
	// is added or removed according to the preload choice, so a renamed servlet carries its
	// preload mark to its new name.
	if (data.get("key") != null) {
	    updatePreloaded(context.session, SERVLETS_FORM, (String) data.get("key"), false);
	}
	object = data.get("preload");
	updatePreloaded(context.session, SERVLETS_FORM, alias,
	    ((String) object).equalsIgnoreCase("y"));

	// The old key is removed before the new one is put, so a rename leaves one entry and an
	// unchanged name simply replaces its value.
	Hashtable session_data = getSessionData(context, SERVLETS_FORM);
	removeOldKey(context, session_data);
	session_data.put(alias, class_file);
	putSessionData(context, SERVLETS_FORM, session_data);
    }


    /**
     * Splits the entry that doEdit placed in context.data into form fields, in place.
     */
    private void parseServletEntry(Context context)
    {
	getServletEntry(context, context.data);
    }


    /**
     * Fills data from its key and entry values, where entry is the stored class file with optional
     * query. For "Foo?a=1&b=2" it sets class_file Foo and parameters "a=1\nb=2", one per line.
     * With no key the table is returned unchanged, as for a new entry or a lookup that failed.
     */
    private Hashtable getServletEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("alias", key);

	// doEdit and getFormData always put key and entry together, so a present key means entry is
	// present too.
	String entry = (String) data.get("entry");
	int pos = entry.indexOf('?');
	if (pos == -1) {
	    data.put("class_file", entry);
	} else {
	    data.put("class_file", entry.substring(0, pos));
	    String parameters = entry.substring(pos + 1);
	    parameters = DString.replace(parameters, "&", "\n");
	    data.put("parameters", parameters);
	}

	// The preload choice is not part of the stored value; it comes from the preload_servlets list
	// in the server table.
	if (isPreloaded(context.session, SERVLETS_FORM, key)) {
	    data.put("preload", "y");
	} else {
	    data.put("preload", "n");
	}

	return data;
    }


    /**
     * Renders the filter entry form like displayServletEntry, with extension in place of alias.
     */
    private void displayFilterEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(FILTER_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("extension");
	if (object == null) {
	    object = "";
	}
	String extension = (String) object;
	page = DString.replace(page, "%extension%", extension);

	object = data.get("class_file");
	if (object == null) {
	    object = "";
	}
	String class_file = (String) object;
	page = DString.replace(page, "%class_file%", class_file);

	object = data.get("parameters");
	if (object == null) {
	    object = "";
	}
	String parameters = (String) object;
	page = DString.replace(page, "%parameters%", parameters);

	object = data.get("preload");
	if (object == null) {
	    object = "n";
	}
	String preload = (String) object;
	if (preload.equalsIgnoreCase("y")) {
	    page = DString.replace(page, "%preload_n%", "");
	    page = DString.replace(page, "%preload_y%", "CHECKED");
	} else {
	    page = DString.replace(page, "%preload_y%", "");
	    page = DString.replace(page, "%preload_n%", "CHECKED");
	}

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the filter entry form; same flow as doServletEntry, returning to the filters list.
     */
    private void doFilterEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(FILTER_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyFilterEntry(context)) {
		updateFilterEntry(context);
		context.setForm(FILTERS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(FILTERS_FORM);
	    displayList(context);
	    return;
	}

	displayFilterEntry(context);
    }


    /*
     * Validate Filter Entry data
     */

    private boolean verifyFilterEntry(Context context)
	throws IOException
    {
	// Validates the filter entry with the same rules as verifyServletEntry, keyed by extension:
	// required, trimmed, and unique unless unchanged from the original key.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getFilterEntry(context, getFormData(context, FILTERS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("extension");
	if (object == null) {
	    buffer.append("Extension is required.<br>");
	    key = entry.get("extension");
	    if (key != null) {
		data.put("extension", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Extension is required.<br>");
		key = entry.get("extension");
		if (key != null) {
		    data.put("extension", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("extension", (String) object);
		} else {
		    if (getFormEntry(context, FILTERS_FORM, (String) object) != null) {
			buffer.append("Filter already exists.<br>");
			key = entry.get("extension");
			if (key != null) {
			    data.put("extension", (String) key);
			}
		    } else {
			data.put("extension", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("class_file");
	if (object == null) {
	    buffer.append("Class File is required.<br>");
	    key = entry.get("class_file");
	    if (key != null) {
		data.put("class_file", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Class File is required.<br>");
		key = entry.get("class_file");
		if (key != null) {
		    data.put("class_file", (String) key);
		}
	    } else {
		data.put("class_file", (String) object);
	    }
	}

	object = context.request.getParameter("parameters");
	if (object != null) {
	    data.put("parameters", (String) object);
	}

	object = context.request.getParameter("preload");
	if (object == null) {
	    object = "n";
	}
	data.put("preload", (String) object);

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the filter as extension mapped to class file plus optional ampersand parameters, and
     * moves its preload mark in the preload_filters list, the same way updateServletEntry does.
     */
    private void updateFilterEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String extension = (String) data.get("extension");
	String class_file = (String) data.get("class_file");

	Object object = data.get("parameters");
	if (object != null) {
	    if (DString.trim((String) object).length() > 0) {
		String parameters = (String) object;
		parameters = DString.replace(parameters, "\n", "&");
		parameters = DString.replace(parameters, "\r", "");
		class_file += "?" + parameters;
	    }
	}

	if (data.get("key") != null) {
	    updatePreloaded(context.session, FILTERS_FORM, (String) data.get("key"), false);
	}
	object = data.get("preload");
	updatePreloaded(context.session, FILTERS_FORM, extension,
	    ((String) object).equalsIgnoreCase("y"));

	Hashtable session_data = getSessionData(context, FILTERS_FORM);
	removeOldKey(context, session_data);
	session_data.put(extension, class_file);
	putSessionData(context, FILTERS_FORM, session_data);
    }


    private void parseFilterEntry(Context context)
    {
	getFilterEntry(context, context.data);
    }


    /**
     * Splits a stored filter entry like getServletEntry does, with extension taken from the key
     * and preload from the preload_filters list.
     */
    private Hashtable getFilterEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("extension", key);

	String entry = (String) data.get("entry");
	int pos = entry.indexOf('?');
	if (pos == -1) {
	    data.put("class_file", entry);
	} else {
	    data.put("class_file", entry.substring(0, pos));
	    String parameters = entry.substring(pos + 1);
	    parameters = DString.replace(parameters, "&", "\n");
	    data.put("parameters", parameters);
	}

	if (isPreloaded(context.session, FILTERS_FORM, key)) {
	    data.put("preload", "y");
	} else {
	    data.put("preload", "n");
	}

	return data;
    }


    /**
     * Renders the alias entry form with alias, directory and original key.
     */
    private void displayAliasEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(ALIAS_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("alias");
	if (object == null) {
	    object = "";
	}
	String alias = (String) object;
	page = DString.replace(page, "%alias%", alias);

	object = data.get("directory");
	if (object == null) {
	    object = "";
	}
	String directory = (String) object;
	page = DString.replace(page, "%directory%", directory);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the alias entry form; same flow as doServletEntry, returning to the aliases list.
     */
    private void doAliasEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(ALIAS_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyAliasEntry(context)) {
		updateAliasEntry(context);
		context.setForm(ALIASES_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(ALIASES_FORM);
	    displayList(context);
	    return;
	}

	displayAliasEntry(context);
    }


    /*
     * Validate Alias Entry data
     */

    private boolean verifyAliasEntry(Context context)
	throws IOException
    {
	// Validates an alias: the name is required, trimmed and unique unless unchanged; the directory
	// must be non-blank and is stored as sent.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getAliasEntry(context, getFormData(context, ALIASES_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("alias");
	if (object == null) {
	    buffer.append("Alias is required.<br>");
	    key = entry.get("alias");
	    if (key != null) {
		data.put("alias", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Alias is required.<br>");
		key = entry.get("alias");
		if (key != null) {
		    data.put("alias", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("alias", (String) object);
		} else {
		    if (getFormEntry(context, ALIASES_FORM, (String) object) != null) {
			buffer.append("Alias already exists.<br>");
			key = entry.get("alias");
			if (key != null) {
			    data.put("alias", (String) key);
			}
		    } else {
			data.put("alias", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("directory");
	if (object == null) {
	    buffer.append("Directory is required.<br>");
	    key = entry.get("directory");
	    if (key != null) {
		data.put("directory", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Directory is required.<br>");
		key = entry.get("directory");
		if (key != null) {
		    data.put("directory", (String) key);
		}
	    } else {
		data.put("directory", (String) object);
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the alias as name mapped to directory, replacing the entry under its original key.
     */
    private void updateAliasEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String alias = (String) data.get("alias");
	String directory = (String) data.get("directory");

	Hashtable session_data = getSessionData(context, ALIASES_FORM);
	removeOldKey(context, session_data);
	session_data.put(alias, directory);
	putSessionData(context, ALIASES_FORM, session_data);
    }


    private void parseAliasEntry(Context context)
    {
	getAliasEntry(context, context.data);
    }


    /**
     * Copies the key into alias and the stored value into directory.
     */
    private Hashtable getAliasEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("alias", key);
	data.put("directory", (String) data.get("entry"));

	return data;
    }


    /**
     * Renders the MIME type entry form with extension, content type and original key.
     */
    private void displayMimeTypeEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(MIMETYPE_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("extension");
	if (object == null) {
	    object = "";
	}
	String extension = (String) object;
	page = DString.replace(page, "%extension%", extension);

	object = data.get("content_type");
	if (object == null) {
	    object = "";
	}
	String content_type = (String) object;
	page = DString.replace(page, "%content_type%", content_type);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the MIME type entry form; same flow as doServletEntry, returning to the MIME types
     * list.
     */
    private void doMimeTypeEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(MIMETYPE_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyMimeTypeEntry(context)) {
		updateMimeTypeEntry(context);
		context.setForm(MIMETYPES_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(MIMETYPES_FORM);
	    displayList(context);
	    return;
	}

	displayMimeTypeEntry(context);
    }


    /*
     * Validate MimeType Entry data
     */

    private boolean verifyMimeTypeEntry(Context context)
	throws IOException
    {
	// Validates a MIME type: the extension is required, trimmed and unique unless unchanged; the
	// content type must be non-blank and is stored as sent.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getMimeTypeEntry(context, getFormData(context, MIMETYPES_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("extension");
	if (object == null) {
	    buffer.append("Extension is required.<br>");
	    key = entry.get("extension");
	    if (key != null) {
		data.put("extension", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Extension is required.<br>");
		key = entry.get("extension");
		if (key != null) {
		    data.put("extension", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("extension", (String) object);
		} else {
		    if (getFormEntry(context, MIMETYPES_FORM, (String) object) != null) {
			buffer.append("Mime Type already exists.<br>");
			key = entry.get("extension");
			if (key != null) {
			    data.put("extension", (String) key);
			}
		    } else {
			data.put("extension", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("content_type");
	if (object == null) {
	    buffer.append("Content Type is required.<br>");
	    key = entry.get("content_type");
	    if (key != null) {
		data.put("content_type", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Content Type is required.<br>");
		key = entry.get("content_type");
		if (key != null) {
		    data.put("content_type", (String) key);
		}
	    } else {
		data.put("content_type", (String) object);
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the MIME type as extension mapped to content type, replacing the entry under its
     * original key.
     */
    private void updateMimeTypeEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String extension = (String) data.get("extension");
	String content_type = (String) data.get("content_type");

	Hashtable session_data = getSessionData(context, MIMETYPES_FORM);
	removeOldKey(context, session_data);
	session_data.put(extension, content_type);
	putSessionData(context, MIMETYPES_FORM, session_data);
    }


    private void parseMimeTypeEntry(Context context)
    {
	getMimeTypeEntry(context, context.data);
    }


    /**
     * Copies the key into extension and the stored value into content_type.
     */
    private Hashtable getMimeTypeEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("extension", key);
	data.put("content_type", (String) data.get("entry"));

	return data;
    }


    /**
     * Renders the message entry form with error code, title, message text and original key.
     */
    private void displayMessageEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(MESSAGE_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("error_code");
	if (object == null) {
	    object = "";
	}
	String error_code = (String) object;
	page = DString.replace(page, "%error_code%", error_code);

	object = data.get("title");
	if (object == null) {
	    object = "";
	}
	String title = (String) object;
	page = DString.replace(page, "%title%", title);

	object = data.get("message");
	if (object == null) {
	    object = "";
	}
	String message = (String) object;
	page = DString.replace(page, "%message%", message);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the message entry form; same flow as doServletEntry, returning to the messages list.
     */
    private void doMessageEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(MESSAGE_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyMessageEntry(context)) {
		updateMessageEntry(context);
		context.setForm(MESSAGES_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(MESSAGES_FORM);
	    displayList(context);
	    return;
	}

	displayMessageEntry(context);
    }


    /*
     * Validate Message Entry data
     */

    private boolean verifyMessageEntry(Context context)
	throws IOException
    {
	// Validates a message: the error code is required, trimmed and unique unless unchanged, and
	// the title must be non-blank. The message text is optional.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getMessageEntry(context, getFormData(context, MESSAGES_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("error_code");
	if (object == null) {
	    buffer.append("Error Code is required.<br>");
	    key = entry.get("error_code");
	    if (key != null) {
		data.put("error_code", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Error Code is required.<br>");
		key = entry.get("error_code");
		if (key != null) {
		    data.put("error_code", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("error_code", (String) object);
		} else {
		    if (getFormEntry(context, MESSAGES_FORM, (String) object) != null) {
			buffer.append("Message already exists.<br>");
			key = entry.get("error_code");
			if (key != null) {
			    data.put("error_code", (String) key);
			}
		    } else {
			data.put("error_code", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("title");
	if (object == null) {
	    buffer.append("Title is required.<br>");
	    key = entry.get("title");
	    if (key != null) {
		data.put("title", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Title is required.<br>");
		key = entry.get("title");
		if (key != null) {
		    data.put("title", (String) key);
		}
	    } else {
		data.put("title", (String) object);
	    }
	}

	// A blank message text is not stored, so updateMessageEntry keeps only the title.
	object = context.request.getParameter("message");
	if (object != null) {
	    if (DString.trim((String) object).length() > 0) {
		data.put("message", (String) object);
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the message as error code mapped to title, followed by a semicolon and the message
     * text when that is non-blank. Line breaks in the text become spaces, so title "Not Found"
     * with text "Gone\r\nnow" is stored as "Not Found;Gone now".
     */
    private void updateMessageEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String error_code = (String) data.get("error_code");
	String title = (String) data.get("title");

	Object object = data.get("message");
	if (object != null) {
	    object = DString.trim((String) object);
	    if (((String) object).length() > 0) {
		String message = (String) object;
		message = DString.replace(message, "\n", " ");
		message = DString.replace(message, "\r", "");
		title += ";" + message;
	    }
	}

	Hashtable session_data = getSessionData(context, MESSAGES_FORM);
	removeOldKey(context, session_data);
	session_data.put(error_code, title);
	putSessionData(context, MESSAGES_FORM, session_data);
    }


    private void parseMessageEntry(Context context)
    {
	getMessageEntry(context, context.data);
    }


    /**
     * Splits the stored value at its first semicolon: "Not Found;Gone now" gives title "Not Found"
     * and message "Gone now"; with no semicolon the whole value is the title. The ++pos skips the
     * semicolon itself.
     */
    private Hashtable getMessageEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("error_code", key);

	String entry = (String) data.get("entry");
	int pos = entry.indexOf(';');
	if (pos == -1) {
	    data.put("title", entry);
	} else {
	    data.put("title", entry.substring(0, pos));
	    data.put("message", entry.substring(++pos));
	}

	return data;
    }


    /**
     * Renders the connection pool form. The stored password fills both password fields; initial
     * size defaults to 10 and maximum size to the initial size.
     */
    private void displayPoolEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(POOL_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("id");
	if (object == null) {
	    object = "";
	}
	String id = (String) object;
	page = DString.replace(page, "%id%", id);

	object = data.get("driver");
	if (object == null) {
	    object = "";
	}
	String driver = (String) object;
	page = DString.replace(page, "%driver%", driver);

	object = data.get("url");
	if (object == null) {
	    object = "";
	}
	String url = (String) object;
	page = DString.replace(page, "%url%", url);

	object = data.get("username");
	if (object == null) {
	    object = "";
	}
	String username = (String) object;
	page = DString.replace(page, "%username%", username);

	object = data.get("password");
	if (object == null) {
	    object = "";
	}
	String password = (String) object;
	page = DString.replace(page, "%password%", password);
	page = DString.replace(page, "%vpassword%", password);

	object = data.get("init_size");
	if (object == null) {
	    object = String.valueOf(10);
	}
	String init_size = (String) object;
	page = DString.replace(page, "%init_size%", init_size);

	object = data.get("max_size");
	if (object == null) {
	    object = init_size;
	}
	String max_size = (String) object;
	page = DString.replace(page, "%max_size%", max_size);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the pool entry form; same flow as doServletEntry, returning to the pools list.
     */
    private void doPoolEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(POOL_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyPoolEntry(context)) {
		updatePoolEntry(context);
		context.setForm(POOLS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(POOLS_FORM);
	    displayList(context);
	    return;
	}

	displayPoolEntry(context);
    }


    /*
     * Validate Connection Pool Entry data
     */

    private boolean verifyPoolEntry(Context context)
	throws IOException
    {
	// Validates a connection pool: the id is required, trimmed and unique unless unchanged; driver
	// and URL must be non-blank. Username and password are optional, and the two sizes must be
	// numbers with initial at least 1 and maximum not below initial.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getPoolEntry(context, getFormData(context, POOLS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("id");
	if (object == null) {
	    buffer.append("ID is required.<br>");
	    key = entry.get("id");
	    if (key != null) {
		data.put("id", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("ID is required.<br>");
		key = entry.get("id");
		if (key != null) {
		    data.put("id", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("id", (String) object);
		} else {
		    if (getFormEntry(context, POOLS_FORM, (String) object) != null) {
			buffer.append("Connection Pool already exists.<br>");
			key = entry.get("id");
			if (key != null) {
			    data.put("id", (String) key);
			}
		    } else {
			data.put("id", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("driver");
	if (object == null) {
	    buffer.append("Driver is required.<br>");
	    key = entry.get("driver");
	    if (key != null) {
		data.put("driver", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Driver is required.<br>");
		key = entry.get("driver");
		if (key != null) {
		    data.put("driver", (String) key);
		}
	    } else {
		data.put("driver", (String) object);
	    }
	}

	object = context.request.getParameter("url");
	if (object == null) {
	    buffer.append("URL is required.<br>");
	    key = entry.get("url");
	    if (key != null) {
		data.put("url", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("URL is required.<br>");
		key = entry.get("url");
		if (key != null) {
		    data.put("url", (String) key);
		}
	    } else {
		data.put("url", (String) object);
	    }
	}

	object = context.request.getParameter("username");
	if (object != null) {
	    data.put("username", (String) object);
	}

	// The password is checked only when at least one of its two fields was sent; then both must be
	// present and equal, otherwise "mismatch" is reported and the stored password restored.
	String password = null;
	String vpassword = null;

	object = context.request.getParameter("password");
	if (object != null) {
	    password = (String) object;
	}

	object = context.request.getParameter("vpassword");
	if (password != null || object != null) {
	    vpassword = (String) object;

	    if (password == null || vpassword == null) {
		buffer.append("Password mismatch.<br>");
		key = entry.get("password");
		if (key != null) {
		    data.put("password", (String) key);
		}
	    } else {
		if (password.equals(vpassword)) {
		    data.put("password", password);
		    data.put("vpassword", vpassword);
		} else {
		    buffer.append("Password mismatch.<br>");
		    key = entry.get("password");
		    if (key != null) {
			data.put("password", (String) key);
		    }
		}
	    }
	}

	object = context.request.getParameter("init_size");
	// init_size keeps 10 when the field is missing or rejected, so the maximum check below still
	// compares against a number.
	int init_size = 10;
	if (object == null) {
	    buffer.append("Initial Size is required.<br>");
	    key = entry.get("init_size");
	    if (key != null) {
		data.put("init_size", (String) key);
	    }
	} else {
	    try {
		init_size = Integer.parseInt((String) object);
		if (init_size < 1) {
		    buffer.append("Initial Size is not valid.<br>");
		    key = entry.get("init_size");
		    if (key != null) {
			data.put("init_size", (String) key);
		    }
		} else {
		    data.put("init_size", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Initial Size requires numeric value.<br>");
		key = entry.get("init_size");
		if (key != null) {
		    data.put("init_size", (String) key);
		}
	    }
	}

	// The maximum is compared with the accepted or default initial size: initial 5 with maximum 3
	// is rejected, and with maximum 5 it is accepted.
	int max_size = init_size;

	object = context.request.getParameter("max_size");
	if (object == null) {
	    buffer.append("Maximum Size is required.<br>");
	    key = entry.get("max_size");
	    if (key != null) {
		data.put("max_size", (String) key);
	    }
	} else {
	    try {
		max_size = Integer.parseInt((String) object);
		if (max_size < init_size) {
		    buffer.append("Maximum Size is not valid.<br>");
		    key = entry.get("max_size");
		    if (key != null) {
			data.put("max_size", (String) key);
		    }
		} else {
		    data.put("max_size", (String) object);
		}
	    } catch (NumberFormatException e) {
		buffer.append("Maximum Size requires numeric value.<br>");
		key = entry.get("max_size");
		if (key != null) {
		    data.put("max_size", (String) key);
		}
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Builds the stored pool value as a query string, for example
     * driver=D&url=U&username=N&password=P&init_size=5&max_size=10. Text fields pass through
     * encodeValue; the sizes are appended as they are, and absent optional fields are left out.
     */
    private void updatePoolEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String id = (String) data.get("id");

	StringBuffer buffer = new StringBuffer();

	buffer.append("driver=");
	buffer.append(encodeValue((String) data.get("driver")));
	buffer.append("&url=");
	buffer.append(encodeValue((String) data.get("url")));

	Object object = data.get("username");
	if (object != null) {
	    buffer.append("&username=");
	    buffer.append(encodeValue((String) object));
	}

	object = data.get("password");
	if (object != null) {
	    buffer.append("&password=");
	    buffer.append(encodeValue((String) object));
	}

	object = data.get("init_size");
	if (object != null) {
	    buffer.append("&init_size=");
	    buffer.append((String) object);
	}

	object = data.get("max_size");
	if (object != null) {
	    buffer.append("&max_size=");
	    buffer.append((String) object);
	}

	Hashtable session_data = getSessionData(context, POOLS_FORM);
	removeOldKey(context, session_data);
	session_data.put(id, buffer.toString());
	putSessionData(context, POOLS_FORM, session_data);
    }


    /**
     * Escapes the characters that the query string of a pool entry gives a meaning to, so the
     * value reads back whole.
     */
    private static String encodeValue(String value)
    {
	// Percent signs are escaped first; escaping them later would turn the %26 written for an
	// ampersand into %2526. For example a&b=c% becomes a%26b%3Dc%25, and
	// HttpUtils.parseQueryString in getPoolEntry decodes it back.
	value = DString.replace(value, "%", "%25");
	value = DString.replace(value, "+", "%2B");
	value = DString.replace(value, "&", "%26");
	return DString.replace(value, "=", "%3D");
    }


    private void parsePoolEntry(Context context)
    {
	getPoolEntry(context, context.data);
    }


    /**
     * Decodes the stored query string with HttpUtils.parseQueryString and copies the first value
     * of each known field into data; fields absent from the string stay unset, so the display
     * falls back to its defaults.
     */
    private Hashtable getPoolEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("id", key);

	String entry = (String) data.get("entry");
	Hashtable table = HttpUtils.parseQueryString(entry);

	object = table.get("driver");
	if (object != null) {
	    data.put("driver", ((String[]) object)[0]);
	}

	object = table.get("url");
	if (object != null) {
	    data.put("url", ((String[]) object)[0]);
	}

	object = table.get("username");
	if (object != null) {
	    data.put("username", ((String[]) object)[0]);
	}

	object = table.get("password");
	if (object != null) {
	    data.put("password", ((String[]) object)[0]);
	}

	object = table.get("init_size");
	if (object != null) {
	    data.put("init_size", ((String[]) object)[0]);
	}

	object = table.get("max_size");
	if (object != null) {
	    data.put("max_size", ((String[]) object)[0]);
	}

	return data;
    }


    /**
     * Renders the user form; the stored password fills both password fields.
     */
    private void displayUserEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(USER_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("username");
	if (object == null) {
	    object = "";
	}
	String username = (String) object;
	page = DString.replace(page, "%username%", username);

	object = data.get("password");
	if (object == null) {
	    object = "";
	}
	String password = (String) object;
	page = DString.replace(page, "%password%", password);
	page = DString.replace(page, "%vpassword%", password);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the user entry form; same flow as doServletEntry, returning to the users list.
     */
    private void doUserEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(USER_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyUserEntry(context)) {
		updateUserEntry(context);
		context.setForm(USERS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(USERS_FORM);
	    displayList(context);
	    return;
	}

	displayUserEntry(context);
    }


    /*
     * Validate Users Entry data
     */

    private boolean verifyUserEntry(Context context)
	throws IOException
    {
	// Validates a user: the username is required, trimmed and unique unless unchanged. Unlike the
	// pool form, the password is required and both fields must match; missing or mismatched fields
	// restore the stored password.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getUserEntry(context, getFormData(context, USERS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("username");
	if (object == null) {
	    buffer.append("Username is required.<br>");
	    key = entry.get("username");
	    if (key != null) {
		data.put("username", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Username is required.<br>");
		key = entry.get("username");
		if (key != null) {
		    data.put("username", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("username", (String) object);
		} else {
		    if (getFormEntry(context, USERS_FORM, (String) object) != null) {
			buffer.append("User already exists.<br>");
			key = entry.get("username");
			if (key != null) {
			    data.put("username", (String) key);
			}
		    } else {
			data.put("username", (String) object);
		    }
		}
	    }
	}

	String password = null;
	String vpassword = null;

	object = context.request.getParameter("password");
	if (object == null) {
	    object = null;
	} else {
	    password = (String) object;
	}

	object = context.request.getParameter("vpassword");
	if (password == null && object == null) {
	    buffer.append("Password is required.<br>");
	    key = entry.get("password");
	    if (key != null) {
		data.put("password", (String) key);
	    }
	} else if (password == null || object == null) {
	    buffer.append("Password mismatch.<br>");
	    key = entry.get("password");
	    if (key != null) {
		data.put("password", (String) key);
	    }
	} else {
	    vpassword = (String) object;

	    // Both fields were sent, so empty text gives "required" and different text gives
	    // "mismatch"; only an equal pair is stored.
	    if (password.length() == 0 || vpassword.length() == 0) {
		buffer.append("Password is required.<br>");
	    } else {
		if (password.equals(vpassword)) {
		    data.put("password", password);
		    data.put("vpassword", vpassword);
		} else {
		    buffer.append("Password mismatch.<br>");
		}
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the user as username mapped to password, using an empty password when none is in
     * data.
     */
    private void updateUserEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String username = (String) data.get("username");
	Object object = data.get("password");
	String password = "";

	if (object != null) {
	    password = (String) object;
	}

	Hashtable session_data = getSessionData(context, USERS_FORM);
	removeOldKey(context, session_data);
	session_data.put(username, password);
	putSessionData(context, USERS_FORM, session_data);
    }


    private void parseUserEntry(Context context)
    {
	getUserEntry(context, context.data);
    }


    /**
     * Copies the key into username and the stored value into password.
     */
    private Hashtable getUserEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("username", key);
	data.put("password", (String) data.get("entry"));

	return data;
    }


    /**
     * Renders the group form with a multi-select of every user from the users table; users already
     * in the group's comma-separated member list are marked SELECTED.
     */
    private void displayGroupEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(GROUP_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("group");
	if (object == null) {
	    object = "";
	}
	String group = (String) object;
	page = DString.replace(page, "%group%", group);

	object = data.get("users");
	if (object == null) {
	    object = "";
	}
	String users = (String) object;

	// A separate Context set to the users form resolves the users config file and session
	// attribute while sharing this request's session, so the current Context keeps its own form.
	Context users_context = new Context(context.request, context.response);
	users_context.setForm(USERS_FORM);
	Hashtable users_data = getSessionData(users_context);

	Enumeration enumeration = users_data.keys();
	String options[] = new String[users_data.size()];

	while (enumeration.hasMoreElements()) {
	    String user = (String) enumeration.nextElement();

	    String name = user;
	    if (name.length() > MAX_LIST_LENGTH) {
		name = name.substring(0, MAX_LIST_LENGTH);
	    }

	    // When DString.find returns -1 for the user in the members list, the option is left
	    // unselected.
	    if (DString.find(users, ",", 0, user) == -1) {
		options = insert(options, "<option value = \"" + user + "\">" + name);
	    } else {
		options = insert(options, "<option value = \"" + user + "\" SELECTED>" + name);
	    }
	}

	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < options.length; i++) {
	    buffer.append(options[i]);
	    buffer.append('\n');
	}

	page = DString.replace(page, "%users%", buffer.toString());

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the group entry form; same flow as doServletEntry, returning to the groups list.
     */
    private void doGroupEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(GROUP_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyGroupEntry(context)) {
		updateGroupEntry(context);
		context.setForm(GROUPS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(GROUPS_FORM);
	    displayList(context);
	    return;
	}

	displayGroupEntry(context);
    }


    /*
     * Validate Groups Entry data
     */

    private boolean verifyGroupEntry(Context context)
	throws IOException
    {
	// Validates a group: the name is required, trimmed and unique unless unchanged, and at least
	// one user must be selected.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getGroupEntry(context, getFormData(context, GROUPS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("group");
	if (object == null) {
	    buffer.append("Group is required.<br>");
	    key = entry.get("group");
	    if (key != null) {
		data.put("group", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Group is required.<br>");
		key = entry.get("group");
		if (key != null) {
		    data.put("group", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("group", (String) object);
		} else {
		    if (getFormEntry(context, GROUPS_FORM, (String) object) != null) {
			buffer.append("Group already exists.<br>");
			key = entry.get("group");
			if (key != null) {
			    data.put("group", (String) key);
			}
		    } else {
			data.put("group", (String) object);
		    }
		}
	    }
	}

	// Selected users are joined with commas, so ann and bob become "ann,bob"; setLength drops the
	// trailing comma. getParameterValues returns null when nothing is selected, which gives the
	// "required" message.
	String users[] = context.request.getParameterValues("users");
	if (users != null) {
	    StringBuffer buffer2 = new StringBuffer();

	    for (int i = 0; i < users.length; i++) {
		buffer2.append(users[i]);
		buffer2.append(',');
	    }
	    buffer2.setLength(buffer2.length() - 1);
	    data.put("users", buffer2.toString());
	} else {
	    buffer.append("Users is required.<br>");
	    key = entry.get("users");
	    if (key != null) {
		data.put("users", (String) key);
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the group as name mapped to its comma-separated users.
     */
    private void updateGroupEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String group = (String) data.get("group");
	String users = (String) data.get("users");

	Hashtable session_data = getSessionData(context, GROUPS_FORM);
	removeOldKey(context, session_data);
	session_data.put(group, users);
	putSessionData(context, GROUPS_FORM, session_data);
    }


    private void parseGroupEntry(Context context)
    {
	getGroupEntry(context, context.data);
    }


    /**
     * Copies the key into group and the stored member list into users.
     */
    private Hashtable getGroupEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("group", key);
	data.put("users", (String) data.get("entry"));

	return data;
    }


    /**
     * Renders the resource entry form with alias, class file, parameters and original key;
     * resources have no preload choice.
     */
    private void displayResourceEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(RESOURCE_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("alias");
	if (object == null) {
	    object = "";
	}
	String alias = (String) object;
	page = DString.replace(page, "%alias%", alias);

	object = data.get("class_file");
	if (object == null) {
	    object = "";
	}
	String class_file = (String) object;
	page = DString.replace(page, "%class_file%", class_file);

	object = data.get("parameters");
	if (object == null) {
	    object = "";
	}
	String parameters = (String) object;
	page = DString.replace(page, "%parameters%", parameters);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the resource entry form; same flow as doServletEntry, returning to the resources
     * list.
     */
    private void doResourceEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(RESOURCE_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyResourceEntry(context)) {
		updateResourceEntry(context);
		context.setForm(RESOURCES_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(RESOURCES_FORM);
	    displayList(context);
	    return;
	}

	displayResourceEntry(context);
    }


    /*
     * Validate Resources Entry data
     */

    private boolean verifyResourceEntry(Context context)
	throws IOException
    {
	// Validates a resource: the alias is required, trimmed and unique unless unchanged; the class
	// file must be non-blank; parameters are optional.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getResourceEntry(context, getFormData(context, RESOURCES_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("alias");
	if (object == null) {
	    buffer.append("Alias is required.<br>");
	    key = entry.get("alias");
	    if (key != null) {
		data.put("alias", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Alias is required.<br>");
		key = entry.get("alias");
		if (key != null) {
		    data.put("alias", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("alias", (String) object);
		} else {
		    if (getFormEntry(context, RESOURCES_FORM, (String) object) != null) {
			buffer.append("Resource already exists.<br>");
			key = entry.get("alias");
			if (key != null) {
			    data.put("alias", (String) key);
			}
		    } else {
			data.put("alias", (String) object);
		    }
		}
	    }
	}

	object = context.request.getParameter("class_file");
	if (object == null) {
	    buffer.append("Class File is required.<br>");
	    key = entry.get("class_file");
	    if (key != null) {
		data.put("class_file", (String) key);
	    }
	} else {
	    if (DString.trim((String) object).length() == 0) {
		buffer.append("Class File is required.<br>");
		key = entry.get("class_file");
		if (key != null) {
		    data.put("class_file", (String) key);
		}
	    } else {
		data.put("class_file", (String) object);
	    }
	}

	object = context.request.getParameter("parameters");
	if (object != null) {
	    data.put("parameters", (String) object);
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Stores the resource as alias mapped to class file with optional ampersand parameters, as
     * updateServletEntry does but without any preload list.
     */
    private void updateResourceEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String alias = (String) data.get("alias");
	String class_file = (String) data.get("class_file");

	Object object = data.get("parameters");
	if (object != null) {
	    if (DString.trim((String) object).length() > 0) {
		String parameters = (String) object;
		parameters = DString.replace(parameters, "\n", "&");
		parameters = DString.replace(parameters, "\r", "");
		class_file += "?" + parameters;
	    }
	}

	Hashtable session_data = getSessionData(context, RESOURCES_FORM);
	removeOldKey(context, session_data);
	session_data.put(alias, class_file);
	putSessionData(context, RESOURCES_FORM, session_data);
    }


    private void parseResourceEntry(Context context)
    {
	getResourceEntry(context, context.data);
    }


    /**
     * Splits the stored value at its first question mark into class file and parameters, one per
     * line, as getServletEntry does.
     */
    private Hashtable getResourceEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("alias", key);

	String entry = (String) data.get("entry");
	int pos = entry.indexOf('?');
	if (pos == -1) {
	    data.put("class_file", entry);
	} else {
	    data.put("class_file", entry.substring(0, pos));
	    String parameters = entry.substring(pos + 1);
	    parameters = DString.replace(parameters, "&", "\n");
	    data.put("parameters", parameters);
	}

	return data;
    }


    /**
     * Renders the realm form, which has only the realm name and original key.
     */
    private void displayRealmEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(REALM_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("realm");
	if (object == null) {
	    object = "";
	}
	String realm = (String) object;
	page = DString.replace(page, "%realm%", realm);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the realm entry form; same flow as doServletEntry, returning to the realms list.
     */
    private void doRealmEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(REALM_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyRealmEntry(context)) {
		updateRealmEntry(context);
		context.setForm(REALMS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(REALMS_FORM);
	    displayList(context);
	    return;
	}

	displayRealmEntry(context);
    }


    /*
     * Validate Realms Entry data
     */

    private boolean verifyRealmEntry(Context context)
	throws IOException
    {
	// Validates a realm name: required, trimmed, and unique unless unchanged.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getRealmEntry(context, getFormData(context, REALMS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("realm");
	if (object == null) {
	    buffer.append("Realm is required.<br>");
	    key = entry.get("realm");
	    if (key != null) {
		data.put("realm", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Realm is required.<br>");
		key = entry.get("realm");
		if (key != null) {
		    data.put("realm", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("realm", (String) object);
		} else {
		    if (getFormEntry(context, REALMS_FORM, (String) object) != null) {
			buffer.append("Realm already exists.<br>");
			key = entry.get("realm");
			if (key != null) {
			    data.put("realm", (String) key);
			}
		    } else {
			data.put("realm", (String) object);
		    }
		}
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Realms are stored as keys with an empty value; only the name matters.
     */
    private void updateRealmEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String realm = (String) data.get("realm");

	Hashtable session_data = getSessionData(context, REALMS_FORM);
	removeOldKey(context, session_data);
	session_data.put(realm, "");
	putSessionData(context, REALMS_FORM, session_data);
    }


    private void parseRealmEntry(Context context)
    {
	getRealmEntry(context, context.data);
    }


    /**
     * Copies the key into realm.
     */
    private Hashtable getRealmEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("realm", key);

	return data;
    }


    /**
     * Renders the access right form, which has only the right name and original key.
     */
    private void displayRightEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(RIGHT_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Object object = data.get("access_right");
	if (object == null) {
	    object = "";
	}
	String access_right = (String) object;
	page = DString.replace(page, "%access_right%", access_right);

	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the access right entry form; same flow as doServletEntry, returning to the rights
     * list.
     */
    private void doRightEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(RIGHT_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyRightEntry(context)) {
		updateRightEntry(context);
		context.setForm(RIGHTS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(RIGHTS_FORM);
	    displayList(context);
	    return;
	}

	displayRightEntry(context);
    }


    /*
     * Validate Rights Entry data
     */

    private boolean verifyRightEntry(Context context)
	throws IOException
    {
	// Validates an access right name: required, trimmed, and unique unless unchanged.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getRightEntry(context, getFormData(context, RIGHTS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("access_right");
	if (object == null) {
	    buffer.append("Access Right is required.<br>");
	    key = entry.get("access_right");
	    if (key != null) {
		data.put("access_right", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Access Right is required.<br>");
		key = entry.get("access_right");
		if (key != null) {
		    data.put("access_right", (String) key);
		}
	    } else {
		if (((String) key).equals((String) object)) {
		    data.put("access_right", (String) object);
		} else {
		    if (getFormEntry(context, RIGHTS_FORM, (String) object) != null) {
			buffer.append("Access Right already exists.<br>");
			key = entry.get("access_right");
			if (key != null) {
			    data.put("access_right", (String) key);
			}
		    } else {
			data.put("access_right", (String) object);
		    }
		}
	    }
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * Access rights are stored as keys with an empty value, like realms.
     */
    private void updateRightEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String access_right = (String) data.get("access_right");

	Hashtable session_data = getSessionData(context, RIGHTS_FORM);
	removeOldKey(context, session_data);
	session_data.put(access_right, "");
	putSessionData(context, RIGHTS_FORM, session_data);
    }


    private void parseRightEntry(Context context)
    {
	getRightEntry(context, context.data);
    }


    /**
     * Copies the key into access_right.
     */
    private Hashtable getRightEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("access_right", key);

	return data;
    }


    /**
     * Renders the ACL form with three option lists built from other session tables: realms, groups
     * and users together, and access rights. The entry's current realm, group or user and rights
     * are marked SELECTED.
     */
    private void displayACLEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(ACL_ENTRY_FORM);
	Hashtable data = context.data;

	String page = iws.getItem(context.template);
	page = DString.replace(page, "%error_message%",
	    context.error_message);


	Object object = data.get("realm");
	if (object == null) {
	    object = "";
	}
	String realm = (String) object;

	// Separate contexts set to other forms load those tables through their own config files while
	// sharing the session.
	Context realm_context = new Context(context.request, context.response);
	realm_context.setForm(REALMS_FORM);
	Hashtable realm_data = getSessionData(realm_context);

	Enumeration enumeration = realm_data.keys();
	String options[] = new String[realm_data.size()];

	while (enumeration.hasMoreElements()) {
	    String rname = (String) enumeration.nextElement();

	    String name = rname;
	    if (name.length() > MAX_LIST_LENGTH) {
		name = name.substring(0, MAX_LIST_LENGTH);
	    }

	    if (rname.equals(realm)) {
		options = insert(options, "<option value = \"" + rname + "\" SELECTED>" + name);
	    } else {
		options = insert(options, "<option value = \"" + rname + "\">" + name);
	    }
	}

	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < options.length; i++) {
	    buffer.append(options[i]);
	    buffer.append('\n');
	}

	page = DString.replace(page, "%realm%", buffer.toString());


	object = data.get("group_user");
	if (object == null) {
	    object = "";
	}
	String group_user = (String) object;

	Context group_context = new Context(context.request, context.response);
	group_context.setForm(GROUPS_FORM);
	Hashtable group_data = getSessionData(group_context);

	enumeration = group_data.keys();
	options = new String[group_data.size()];

	while (enumeration.hasMoreElements()) {
	    // Group names get a "group." prefix so they can share one list with users; a group named
	    // staff appears as group.staff.
	    String gname = "group." + (String) enumeration.nextElement();

	    String name = gname;
	    if (name.length() > MAX_LIST_LENGTH) {
		name = name.substring(0, MAX_LIST_LENGTH);
	    }

	    if (gname.equals(group_user)) {
		options = insert(options, "<option value = \"" + gname + "\" SELECTED>" + name);
	    } else {
		options = insert(options, "<option value = \"" + gname + "\">" + name);
	    }
	}

	buffer = new StringBuffer();
	for (int i = 0; i < options.length; i++) {
	    buffer.append(options[i]);
	    buffer.append('\n');
	}


	Context user_context = new Context(context.request, context.response);
	user_context.setForm(USERS_FORM);
	Hashtable user_data = getSessionData(user_context);

	enumeration = user_data.keys();
	options = new String[user_data.size()];

	while (enumeration.hasMoreElements()) {
	    String uname = "user." + (String) enumeration.nextElement();

	    String name = uname;
	    if (name.length() > MAX_LIST_LENGTH) {
		name = name.substring(0, MAX_LIST_LENGTH);
	    }

	    if (uname.equals(group_user)) {
		options = insert(options, "<option value = \"" + uname + "\" SELECTED>" + name);
	    } else {
		options = insert(options, "<option value = \"" + uname + "\">" + name);
	    }
	}

	// User options are appended to the same buffer after the groups, so the list shows every group
	// in sorted order and then every user in sorted order.
	for (int i = 0; i < options.length; i++) {
	    buffer.append(options[i]);
	    buffer.append('\n');
	}

	page = DString.replace(page, "%group_user%", buffer.toString());

	object = data.get("access_rights");
	if (object == null) {
	    object = "";
	}
	String access_rights = (String) object;

	Context right_context = new Context(context.request, context.response);
	right_context.setForm(RIGHTS_FORM);
	Hashtable right_data = getSessionData(right_context);

	enumeration = right_data.keys();
	options = new String[right_data.size()];

	while (enumeration.hasMoreElements()) {
	    String right = (String) enumeration.nextElement();

	    String name = right;
	    if (name.length() > MAX_LIST_LENGTH) {
		name = name.substring(0, MAX_LIST_LENGTH);
	    }

	    // When DString.find returns -1 for the right in the entry's comma-separated rights, the
	    // option is left unselected.
	    if (DString.find(access_rights, ",", 0, right) == -1) {
		options = insert(options, "<option value = \"" + right + "\">" + name);
	    } else {
		options = insert(options, "<option value = \"" + right + "\" SELECTED>" + name);
	    }
	}

	buffer = new StringBuffer();
	for (int i = 0; i < options.length; i++) {
	    buffer.append(options[i]);
	    buffer.append('\n');
	}

	page = DString.replace(page, "%access_rights%", buffer.toString());


	object = data.get("key");
	if (object == null) {
	    object = "";
	}
	String key = (String) object;
	page = DString.replace(page, "%key%", key);

	Utils.sendItem(context.response, page);
    }


    /**
     * Handles the ACL entry form; same flow as doServletEntry, returning to the ACL list.
     */
    private void doACLEntry(Context context)
	throws IOException, ServletException
    {
	context.setForm(ACL_ENTRY_FORM);
	context.action = getAction(context);

	if (context.action.equals(OK_ACTION)) {
	    if (verifyACLEntry(context)) {
		updateACLEntry(context);
		context.setForm(ACLS_FORM);
		displayList(context);
		return;
	    }
	} else if (context.action.equals(CANCEL_ACTION)) {
	    context.setForm(ACLS_FORM);
	    displayList(context);
	    return;
	}

	displayACLEntry(context);
    }


    /*
     * Validate ACL Entry data
     */

    private boolean verifyACLEntry(Context context)
	throws IOException
    {
	// Validates an ACL: realm and group/user are both required, and their combination
	// realm.group_user must be unique unless it equals the original key. Access rights are
	// optional.
	StringBuffer buffer = new StringBuffer();
	Hashtable entry = getACLEntry(context, getFormData(context, ACLS_FORM));
	Hashtable data = context.data;
	Object key = null;
	Object object = null;
	String realm = null;
	String group_user = null;

	key = context.request.getParameter("key");
	if (key == null) {
	    key = "";
	} else {
	    data.put("key", (String) key);
	}

	object = context.request.getParameter("realm");
	if (object == null) {
	    buffer.append("Realm is required.<br>");
	    key = entry.get("realm");
	    if (key != null) {
		data.put("realm", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Realm is required.<br>");
		key = entry.get("realm");
		if (key != null) {
		    data.put("realm", (String) key);
		}
	    } else {
		realm = (String) object;
	    }
	}

	object = context.request.getParameter("group_user");
	if (object == null) {
	    buffer.append("Group/User is required.<br>");
	    key = entry.get("group_user");
	    if (key != null) {
		data.put("group_user", (String) key);
	    }
	} else {
	    object = DString.trim((String) object);
	    if (((String) object).length() == 0) {
		buffer.append("Group/User is required.<br>");
		key = entry.get("group_user");
		if (key != null) {
		    data.put("group_user", (String) key);
		}
	    } else {
		group_user = (String) object;
	    }
	}

	// When only one field is valid, that one is kept for the redisplay; the other has already
	// added its message.
	if (realm != null || group_user != null) {
	    if (realm == null) {
		data.put("group_user", group_user);
	    } else if (group_user == null) {
		data.put("realm", realm);
	    } else {
		// Both fields were given, so key still holds the submitted key.
		String acl = realm + "." + group_user;

		if (((String) key).equals(acl)) {
		    data.put("realm", realm);
		    data.put("group_user", group_user);
		} else {
		    if (getFormEntry(context, ACLS_FORM, acl) != null) {
			buffer.append("Access Control List already exists.<br>");
			key = entry.get("realm");
			if (key != null) {
			    data.put("realm", (String) key);
			}
			key = entry.get("group_user");
			if (key != null) {
			    data.put("group_user", (String) key);
			}
		    } else {
			data.put("realm", realm);
			data.put("group_user", group_user);
		    }
		}
	    }
	}

	// Selected rights are joined with commas as in verifyGroupEntry; selecting none adds no
	// message and leaves the rights unset.
	String access_rights[] = context.request.getParameterValues("access_rights");
	if (access_rights != null) {
	    StringBuffer buffer2 = new StringBuffer();

	    for (int i = 0; i < access_rights.length; i++) {
		buffer2.append(access_rights[i]);
		buffer2.append(',');
	    }
	    buffer2.setLength(buffer2.length() - 1);
	    data.put("access_rights", buffer2.toString());
	}

	context.error_message = buffer.toString();

	if (buffer.length() > 0) {
	    return false;
	}

	return true;
    }


    /**
     * The stored key joins realm and group or user with a dot, for example main.user.bob, and maps
     * to the comma-separated rights.
     */
    private void updateACLEntry(Context context)
	throws IOException
    {
	Hashtable data = context.data;
	String key = (String) data.get("realm") + "." +
	    (String) data.get("group_user");
	String access_rights = (String) data.get("access_rights");

	Hashtable session_data = getSessionData(context, ACLS_FORM);
	removeOldKey(context, session_data);
	session_data.put(key, access_rights);
	putSessionData(context, ACLS_FORM, session_data);
    }


    private void parseACLEntry(Context context)
    {
	getACLEntry(context, context.data);
    }


    /**
     * Splits the key at its first dot: main.user.bob gives realm main and group_user user.bob,
     * which matches the prefixed option values in displayACLEntry. The stored value becomes the
     * rights list.
     */
    private Hashtable getACLEntry(Context context, Hashtable data)
    {
	Object object = data.get("key");
	if (object == null) {
	    return data;
	}
	String key = (String) object;
	data.put("key", key);
	data.put("acl", key);

	int pos = key.indexOf('.');
	data.put("realm", key.substring(0, pos));
	data.put("group_user", key.substring(pos + 1));
	data.put("access_rights", (String) data.get("entry"));

	return data;
    }


    /**
     * Renders the shared list page for context.form from its session table, loading it from the
     * config file on first use. Options are built through insert, so they appear sorted without
     * regard to case.
     */
    private void displayList(Context context)
	throws IOException
    {
	String page = iws.getItem(context.template);
	Hashtable data = getSessionData(context);

	page = DString.replace(page, "%error_message%",
	    context.error_message);

	Enumeration enumeration = data.keys();
	String options[] = new String[data.size()];

	// The reference comparison holds because setForm stores the constant itself. These four tables
	// show only their keys; the others show key = value.
	if (context.form == USERS_FORM ||
		context.form == REALMS_FORM ||
		context.form == RIGHTS_FORM ||
		context.form == ACLS_FORM) {
	    while (enumeration.hasMoreElements()) {
		String key = (String) enumeration.nextElement();

		String name = key;
		if (name.length() > MAX_LIST_LENGTH) {
		    name = name.substring(0, MAX_LIST_LENGTH);
		}

		options = insert(options, "<option value = \"" + key + "\">" + name);
	    }
	} else {
	    while (enumeration.hasMoreElements()) {
		String key = (String) enumeration.nextElement();
		String entry = (String) data.get(key);

		// For key cgi with value ./cgi-bin the option text is "cgi = ./cgi-bin", truncated to
		// MAX_LIST_LENGTH; the option value is always the full key.
		String name = key + " = " + entry;
		if (name.length() > MAX_LIST_LENGTH) {
		    name = name.substring(0, MAX_LIST_LENGTH);
		}

		options = insert(options, "<option value = \"" + key + "\">" + name);
	    }
	}

	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < options.length; i++) {
	    buffer.append(options[i]);
	    buffer.append('\n');
	}

	// %field_name% and %form_name% let the one template post back to the right handler under the
	// right title.
	page = DString.replace(page, "%list%", buffer.toString());
	page = DString.replace(page, "%field_name%", context.field);
	page = DString.replace(page, "%form_name%", context.form);

	Utils.sendItem(context.response, page);
    }


    /*
     * Inserts item into the options array, keeping it sorted
     * without regard to case.
     */

    private String[] insert(String options[], String item)
    {
	// Precondition: the array has a free slot at the end, which holds when it was sized to the
	// table and each key is inserted once; a full array throws IndexOutOfBoundsException.
	if (options[options.length - 1] != null) {
	    throw new IndexOutOfBoundsException();
	}

	// Items are compared by their whole lowercased text; the options built in this file share the
	// same opening, so the order follows the key.
	String check = item.toLowerCase();

	for (int pos = 0; pos < options.length; pos++) {
	    if (options[pos] == null) {
		options[pos] = item;
		return options;
	    }

	    // The first existing item that sorts after the new one gives its place; later items shift
	    // right by one. Inserting "A" into ["b", null] gives ["A", "b"], while an item that sorts
	    // last lands in the first empty slot.
	    if (check.compareTo(options[pos].toLowerCase()) < 0) {
		for (int i = options.length - 1; i > pos; i--) {
		    options[i] = options[i - 1];
		}
		options[pos] = item;
		break;
	    }
	}

	return options;
    }


    /**
     * Handles the actions common to every list page and returns true when one of them was taken:
     * toolbar jumps, save, cancel and remove. It also stores the action in context.action for the
     * caller.
     */
    private boolean doListAction(Context context)
	throws IOException, ServletException
    {
	context.action = getAction(context);

	if (doToolbar(context)) {
	    return true;
	}

	if (context.action.equals(SAVE_ACTION)) {
	    // Save writes every loaded table to its config file and then clears them from the session,
	    // as doServer does.
	    updateAll(context.session);
	    removeAll(context.session);
	    displayCPanel(context);
	    return true;
	}

	if (context.action.equals(CANCEL_ACTION)) {
	    removeAll(context.session);
	    displayCPanel(context);
	    return true;
	}

	if (context.action.equals(REMOVE_ACTION)) {
	    doRemove(context);
	    return true;
	}

	return false;
    }


    /**
     * The navbar only offers toolbar jumps, so an action doToolbar does not know is an error.
     */
    private void doNavbar(Context context)
	throws IOException, ServletException
    {
	context.action = getAction(context);

	if (!doToolbar(context)) {
	    throw new ServletException("[" + context.action + "] is not a valid action.");
	}
    }


    /**
     * Moves to the page named by the action and returns true, or returns false when the action is
     * not a toolbar action. Every list jump sets the form first, because displayList depends on
     * it.
     */
    private boolean doToolbar(Context context)
	throws IOException, ServletException
    {
	if (context.action.equals(SERVER_ACTION)) {
	    displayServer(context);
	    return true;
	}

	if (context.action.equals(SERVLETS_ACTION)) {
	    context.setForm(SERVLETS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(FILTERS_ACTION)) {
	    context.setForm(FILTERS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(ALIASES_ACTION)) {
	    context.setForm(ALIASES_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(MIMETYPES_ACTION)) {
	    context.setForm(MIMETYPES_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(MESSAGES_ACTION)) {
	    context.setForm(MESSAGES_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(POOLS_ACTION)) {
	    context.setForm(POOLS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(USERS_ACTION)) {
	    context.setForm(USERS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(GROUPS_ACTION)) {
	    context.setForm(GROUPS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(RESOURCES_ACTION)) {
	    context.setForm(RESOURCES_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(REALMS_ACTION)) {
	    context.setForm(REALMS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(RIGHTS_ACTION)) {
	    context.setForm(RIGHTS_FORM);
	    displayList(context);
	    return true;
	}

	if (context.action.equals(ACLS_ACTION)) {
	    context.setForm(ACLS_FORM);
	    displayList(context);
	    return true;
	}

	return false;
    }


    /**
     * Looks up the selected entry in the current form's table and, when found, puts key and entry
     * into context.data for the parse methods and returns true. A missing or empty key, or a key
     * with no entry, shows the list again with a message and returns false.
     */
    private boolean doEdit(Context context)
	throws IOException
    {
	Object object = context.request.getParameter("key");
	if (object == null) {
	    context.error_message = "An entry was not selected.";
	} else {
	    String key = (String) object;

	    if (key.length() == 0) {
		context.error_message = "An entry was not selected.";
	    } else {
		Hashtable data = getSessionData(context);
		object = data.get(key);
		if (object != null) {
		    context.data.put("key", key);
		    context.data.put("entry", (String) object);
		    return true;
		}

		// The key is HTML-encoded because it is echoed into the page inside the error message.
		context.error_message = "Unable to find entry for [" + htmlEncode(key) + "].";
	    }
	}

	displayList(context);
	return false;
    }


    /**
     * Removes the selected entry from the session table and shows the list again; the config file
     * changes only on a later save. A missing or empty key only sets a message.
     */
    private void doRemove(Context context)
	throws IOException
    {
	Hashtable data = getSessionData(context);
	Object object = context.request.getParameter("key");
	if (object == null) {
	    context.error_message = "An entry was not selected.";
	} else {
	    String key = (String) object;

	    if (key.length() == 0) {
		context.error_message = "An entry was not selected.";
	    } else {
		data.remove(key);
	    }
	}

	putSessionData(context, data);
	displayList(context);
    }


    /**
     * Returns a new table with key and entry for the key posted with the form, looked up in the
     * named form's session table. When the key is missing or not found, the table is empty and
     * context.error_message is set, though the verify methods replace that message with their own.
     */
    private Hashtable getFormData(Context context, String form_name)
	throws IOException
    {
	Hashtable data = new Hashtable();
	Object object = context.request.getParameter("key");

	if (object == null) {
	    context.error_message = "Key was not found.";
	} else {
	    String key = (String) object;

	    object = getSessionData(context, form_name).get(key);
	    if (object == null) {
		context.error_message = "Unable to find entry for [" + htmlEncode(key) + "].";
	    } else {
		data.put("key", key);
		data.put("entry", (String) object);
	    }
	}

	return data;
    }


    /**
     * Returns the stored value for the key in the named form's table, or null when none exists;
     * the verify methods use it for duplicate checks.
     */
    private String getFormEntry(Context context, String form_name, String key)
	throws IOException
    {
	Object object = getSessionData(context, form_name).get(key);
	if (object == null) {
	    return null;
	}
	return((String) object);
    }


    /**
     * Reports whether key appears in the server table's comma-separated preload_ list for the
     * form. Items are trimmed, so with a list "a, b" the key b is found; an absent list counts as
     * empty.
     */
    private boolean isPreloaded(HttpSession session, String form_name, String key)
    {
	Object object = ((Hashtable) session.getValue(SERVER_FORM)).get("preload_" + form_name);
	if (object == null) {
	    object = "";
	}
	String files = DString.trim((String) object);

	int count = DString.dcount(files, ",");
	for (int i = 0; i < count; i++) {
	    if (DString.trim(DString.extract(files, ",", i)).equals(key)) {
		return true;
	    }
	}

	return false;
    }


    /**
     * Adds key to or removes it from the server table's comma-separated preload_ list for the
     * form. Adding appends only when the key is absent, so "a,b" plus c gives "a,b,c". Removing
     * rebuilds the list without every matching item, trimmed, so "a, b ,a" without a gives "b".
     */
    private void updatePreloaded(HttpSession session, String form_name, String key, boolean preloaded)
    {
	Hashtable data = (Hashtable) session.getValue(SERVER_FORM);

	Object object = data.get("preload_" + form_name);
	if (object == null) {
	    object = "";
	}
	String list = DString.trim((String) object);
	int count = DString.dcount(list, ",");
	int i;

	if (preloaded) {
	    int found = 0;

	    for (i = 0; i < count; i++) {
		if (DString.trim(DString.extract(list, ",", i)).equals(key)) {
		    found = 1;
		    break;
		}
	    }

	    if (found == 0) {
		if (list.length() > 0) {
		    list += "," + key;
		} else {
		    list = key;
		}
		data.put("preload_" + form_name, list);
		session.putValue(SERVER_FORM, data);
	    }
	} else {
	    StringBuffer buffer = new StringBuffer();

	    for (i = 0; i < count; i++) {
		object = DString.trim(DString.extract(list, ",", i));
		if (!((String) object).equals(key)) {
		    buffer.append((String) object);
		    buffer.append(',');
		}
	    }

	    if (buffer.length() > 0) {
		buffer.setLength(buffer.length() - 1);
	    }
	    data.put("preload_" + form_name, buffer.toString());
	}
	session.putValue(SERVER_FORM, data);
    }

    
    /*
     * Wrappers around the putValue and getValue HttpSession methods.
     */

    private Hashtable getSessionData(Context context)
	throws IOException
    {
	// Uses the form and config file from the last setForm call.
	return getSessionData(context.session,
	    context.file, context.form);
    }


    private Hashtable getSessionData(Context context, String form_name)
	throws IOException
    {
	// Looks up another form's table while keeping this context's config file as the fallback path.
	return getSessionData(context.session,
	    context.file, form_name);
    }


    /**
     * Returns the table stored in the session under the form name. On first use it is loaded with
     * iws.load from the file, or created empty when there is no file, and stored in the session so
     * later calls and edits share the same table.
     */
    private Hashtable getSessionData(HttpSession session,
	String filename, String form_name)
	throws IOException
    {
	Object object = session.getValue(form_name);
	Hashtable data;

	if (object == null) {
	    if (filename == null) {
		data = new Hashtable();
	    } else {
		data = iws.load(filename);
	    }
	    session.putValue(form_name, data);
	} else {
	    data = (Hashtable) object;
	}

	return data;
    }


    private void putSessionData(Context context, Hashtable data)
    {
	// Stores the table under the context's current form name.
	context.session.putValue(context.form, data);
    }


    private void putSessionData(Context context, String form_name,
	Hashtable data)
    {
	// Stores the table under an explicit form name, as the entry update methods do for their list
	// table.
	context.session.putValue(form_name, data);
    }


    private void removeSessionData(Context context)
    {
	// Drops the current form's table from the session so the next getSessionData loads it again.
	context.session.removeValue(context.form);
    }


    private void removeSessionData(Context context, String form_name)
    {
	context.session.removeValue(form_name);
    }


    /**
     * An entry edited under a new key must not be kept under its old key too.
     */
    private void removeOldKey(Context context, Hashtable session_data)
    {
	// The key is the name the entry had when editing began; when it equals the new name, the
	// following put simply replaces the value.
	Object key = context.data.get("key");
	if (key != null) {
	    session_data.remove(key);
	}
    }


    /**
     * Writes each form's session table to its config file. Tables never loaded in this session are
     * skipped by updateItem, so their files are left as they are.
     */
    private void updateAll(HttpSession session)
	throws IOException
    {
	updateItem(session, SERVER_FORM, "./config/iws.ini");
	updateItem(session, SERVLETS_FORM, "./config/servlets.ini");
	updateItem(session, FILTERS_FORM, "./config/filters.ini");
	updateItem(session, ALIASES_FORM, "./config/aliases.ini");
	updateItem(session, MIMETYPES_FORM, "./config/mimetypes.ini");
	updateItem(session, MESSAGES_FORM, "./config/messages.ini");
	updateItem(session, POOLS_FORM, "./config/dbpools.ini");
	updateItem(session, USERS_FORM, "./config/users.ini");
	updateItem(session, GROUPS_FORM, "./config/groups.ini");
	updateItem(session, RESOURCES_FORM, "./config/resources.ini");
	updateItem(session, REALMS_FORM, "./config/realms.ini");
	updateItem(session, RIGHTS_FORM, "./config/rights.ini");
	updateItem(session, ACLS_FORM, "./config/acl.ini");
    }


    /**
     * Writes the form's session table as one "key = value" line per entry, overwriting the file
     * under iws.basedir. Backslashes in keys and values are doubled, so C:\web is written as
     * C:\\web. The vpassword and error_message keys are left out, while other keys such as the
     * preload_ lists are written. Line order follows Hashtable enumeration.
     */
    private void updateItem(HttpSession session, String form_name, String filename)
	throws IOException
    {
	Object object = session.getValue(form_name);
	if (object == null) {
	    return;
	}

	Hashtable data = (Hashtable) object;
	String item;

	StringBuffer buffer = new StringBuffer();
	Enumeration enumeration = data.keys();

	while (enumeration.hasMoreElements()) {
	    String key = (String) enumeration.nextElement();
	    item = (String) data.get(key);

	    if (key.equals("vpassword") || key.equals("error_message")) {
		continue;
	    }

	    item = DString.replace(item, "\\", "\\\\");

	    buffer.append(DString.replace(key, "\\", "\\\\"));
	    buffer.append(" = ");
	    buffer.append(item);
	    buffer.append('\n');
	}

	PrintWriter writer = new PrintWriter(new FileOutputStream(new File(iws.basedir, filename)));
	writer.write(buffer.toString());
	writer.close();
    }


    /**
     * Drops every configuration table from the session, so the next visit to any form reloads it
     * from its file.
     */
    private void removeAll(HttpSession session)
    {
	session.removeValue(SERVER_FORM);
	session.removeValue(SERVLETS_FORM);
	session.removeValue(FILTERS_FORM);
	session.removeValue(ALIASES_FORM);
	session.removeValue(MIMETYPES_FORM);
	session.removeValue(MESSAGES_FORM);
	session.removeValue(POOLS_FORM);
	session.removeValue(USERS_FORM);
	session.removeValue(GROUPS_FORM);
	session.removeValue(RESOURCES_FORM);
	session.removeValue(REALMS_FORM);
	session.removeValue(RIGHTS_FORM);
	session.removeValue(ACLS_FORM);
    }


    /**
     * Returns the posted action trimmed and lowercased, so " Save " becomes save. A missing or
     * empty action throws ServletException, which ends the request instead of choosing a default.
     */
    private String getAction(Context context)
	throws ServletException
    {
	Object object = context.request.getParameter("action");
	if (object == null) {
	    throw new ServletException("Action was not found.");
	}

	String action = (String) object;
	if (action.length() == 0) {
	    throw new ServletException("Action was not found.");
	}
	return action.trim().toLowerCase();
    }


    /**
     * Per-request state passed between the handlers: the request, response and session, the
     * current form with its template, list title and config file, the action, the error message
     * and a scratch table for form values. The scratch table lives only for one request; lasting
     * data lives in the session tables.
     */
    class Context
    {
	/**
	 * Obtained with getSession(true) in the constructor, so never null.
	 */
	HttpSession			session;
	HttpServletRequest		request;
	HttpServletResponse		response;
	/**
	 * The exact constant passed to the last setForm; displayList and getSessionData rely on it.
	 */
	String				form;
	/**
	 * Title shown on the list page.
	 */
	String				field;
	/**
	 * Config file path used by getSessionData to load the form's table on first use.
	 */
	String				file;
	String				template;
	String				action;
	/**
	 * Starts empty so the %error_message% placeholder is always replaced with text.
	 */
	String				error_message = "";
	/**
	 * Holds field values for the current page only: the parsed entry on edit, or submitted values
	 * after a failed check.
	 */
	Hashtable			data = new Hashtable();


	Context(HttpServletRequest request, HttpServletResponse response)
	{
	    this.request = request;
	    this.response = response;
	    this.session = this.request.getSession(true);
	}


	/**
	 * Sets the template, list title and config file for a form. The login and control panel forms
	 * set only the template and keep the title and file from any earlier call. An unknown form, or
	 * an equal string that is not one of the constants, throws ServletException.
	 */
	void setForm(String form)
	throws ServletException
	{
	    if (form == LOGIN_FORM) {
		template = ADMIN_LOGIN_TEMPLATE;

	    } else if (form == CPANEL_FORM) {
		template = ADMIN_CPANEL_TEMPLATE;

	    } else if (form == SERVER_FORM) {
		template = ADMIN_SERVER_TEMPLATE;
		file = "./config/iws.ini";

	    } else if (form == ALIASES_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Aliases";
		file = "./config/aliases.ini";

	    } else if (form == SERVLETS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Servlets";
		file = "./config/servlets.ini";

	    } else if (form == FILTERS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Filters";
		file = "./config/filters.ini";

	    } else if (form == MIMETYPES_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Mime Types";
		file = "./config/mimetypes.ini";

	    } else if (form == MESSAGES_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Messages";
		file = "./config/messages.ini";

	    } else if (form == POOLS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Connection Pools";
		file = "./config/dbpools.ini";

	    } else if (form == USERS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Users";
		file = "./config/users.ini";

	    } else if (form == GROUPS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Groups";
		file = "./config/groups.ini";

	    } else if (form == RESOURCES_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Resources";
		file = "./config/resources.ini";

	    } else if (form == REALMS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Realms";
		file = "./config/realms.ini";

	    } else if (form == RIGHTS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Access Rights";
		file = "./config/rights.ini";

	    } else if (form == ACLS_FORM) {
		template = ADMIN_LIST_TEMPLATE;
		field = "Access Control Lists";
		file = "./config/acl.ini";

	    } else if (form == ALIAS_ENTRY_FORM) {
		template = ADMIN_ALIAS_ENTRY_TEMPLATE;
		field = "Aliases";
		file = "./config/aliases.ini";

	    } else if (form == SERVLET_ENTRY_FORM) {
		template = ADMIN_SERVLET_ENTRY_TEMPLATE;
		field = "Servlets";
		file = "./config/servlets.ini";

	    } else if (form == FILTER_ENTRY_FORM) {
		template = ADMIN_FILTER_ENTRY_TEMPLATE;
		field = "Filters";
		file = "./config/filters.ini";

	    } else if (form == MIMETYPE_ENTRY_FORM) {
		template = ADMIN_MIMETYPE_ENTRY_TEMPLATE;
		field = "Mime Types";
		file = "./config/mimetypes.ini";

	    } else if (form == MESSAGE_ENTRY_FORM) {
		template = ADMIN_MESSAGE_ENTRY_TEMPLATE;
		field = "Messages";
		file = "./config/messages.ini";

	    } else if (form == POOL_ENTRY_FORM) {
		template = ADMIN_POOL_ENTRY_TEMPLATE;
		field = "Connection Pools";
		file = "./config/dbpools.ini";

	    } else if (form == USER_ENTRY_FORM) {
		template = ADMIN_USER_ENTRY_TEMPLATE;
		field = "Users";
		file = "./config/users.ini";

	    } else if (form == GROUP_ENTRY_FORM) {
		template = ADMIN_GROUP_ENTRY_TEMPLATE;
		field = "Groups";
		file = "./config/groups.ini";

	    } else if (form == RESOURCE_ENTRY_FORM) {
		template = ADMIN_RESOURCE_ENTRY_TEMPLATE;
		field = "Resources";
		file = "./config/resources.ini";

	    } else if (form == REALM_ENTRY_FORM) {
		template = ADMIN_REALM_ENTRY_TEMPLATE;
		field = "Realms";
		file = "./config/realms.ini";

	    } else if (form == RIGHT_ENTRY_FORM) {
		template = ADMIN_RIGHT_ENTRY_TEMPLATE;
		field = "Access Rights";
		file = "./config/rights.ini";

	    } else if (form == ACL_ENTRY_FORM) {
		template = ADMIN_ACL_ENTRY_TEMPLATE;
		field = "Access Control Lists";
		file = "./config/acl.ini";

	    } else {
		throw new ServletException("Invalid form [" + form + "].");
	    }
	    // The form is assigned only after a match, so a rejected name leaves the earlier form in
	    // place.
	    this.form = form;
	}
    }
}
