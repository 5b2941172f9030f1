package stec.iws;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

/**
* <p>
* This servlet handles Server-Side Include (SSI) documents.
* SSI documents contain optional SSI statements in the general format of an HTML comment:
* <code><!--#statement ... --></code>
* </p>
*  
* @see stec.iws.CgiServlet
*/

public class SSIncludeServlet extends HttpServlet {

	private static final String COPYRIGHT 
	  = "Copyright (c) 1998-1999 Alex Sample. All rights reserved.";	

	// delimiters of a SSI statement
	private static final String BOS = "<!--";
	private static final String EOS = "-->";

	private static final int TRUE = 1;
	private static final int FALSE = 0;
	private static final int ERROR = -1;
				
	// file size format
	private static final int BYTES = 1;
	private static final int KB = 1024;

	// variables that are set to "" when the request does not define them
	private static final String Headers[] = {
		"ALL_HTTP",
		"ALL_RAW",
		"AUTH_PASSWORD",
		"AUTH_TYPE",
		"AUTH_USER",
		"CERT_COOKIE",
		"CERT_FLAGS",
		"CERT_ISSUER",
		"CERT_KEYSIZE",
		"CERT_SECRETKEYSIZE",
		"CERT_SERIALNUMBER",
		"CERT_SERVER_ISSUER",
		"CERT_SERVER_SUBJECT",
		"CERT_SUBJECT",
		"CONTENT_LENGTH",
		"CONTENT_TYPE",
		"GATEWAY_INTERFACE",
		"HTTPS",
		"HTTPS_KEYSIZE",
		"HTTPS_SECRETKEYSIZE",
		"HTTPS_SERVER_ISSUER",
		"HTTPS_SERVER_SUBJECT",
		"INSTANCE_ID",
		"LOCAL_ADDR",
		"PATH_INFO",
		"PATH_TRANSLATED",
		"QUERY_STRING",
		"REMOTE_ADDR",
		"REMOTE_HOST",
		"REMOTE_USER",
		"REQUEST_METHOD",
		"REQUEST_URI",
		"SCRIPT_NAME",
		"SERVER_NAME",
		"SERVER_PORT",
		"SERVER_PORT_SECURE",
		"SERVER_PROTOCOL",
		"SERVER_SOFTWARE",
		"URL"
		};		

	public void service(HttpServletRequest request,
						HttpServletResponse response)
	             throws ServletException, IOException {
	                     	
		ServletContext sc = new ServletContext(request, response);
		sc.os = response.getOutputStream();
		sc.path = request.getRealPath(sc.request.getServletPath());
		sc.item = getFile(sc);
		// Missing documents and directories both answer 404.
		if (sc.item == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		sc.vars = initVars(request);
		process(sc);
	}

	private void process(ServletContext sc) throws IOException {
		int pos, start, end;
		// Text outside statements is copied through unchanged. After each statement, scanning
		// resumes just past its "-->".
		for (pos = 0; (start = sc.item.indexOf(BOS, pos)) != -1; pos = end + EOS.length()) {
			sc.os.print(sc.item.substring(pos, start));
			end = sc.item.indexOf(EOS, start + BOS.length());
			// An unterminated "<!--" stops parsing. Everything from it to the end of the document
			// is printed verbatim by the final print.
			if (end ==  -1) {
				end = sc.item.length();
				pos = start;
				break;
			}
			sc.statement = sc.item.substring(start + BOS.length(), end);
			// Plain HTML comments and statements that are not understood are written back
			// unchanged, delimiters included.
			if (!processStatement(sc)) {
				sc.os.print(sc.item.substring(start, end + EOS.length()));
			}
		}
		sc.os.print(sc.item.substring(pos, sc.item.length()));
	}
	
	private boolean processStatement(ServletContext sc) 
	         throws IOException 
	{
		// The default whitespace delimiters let "<!-- #echo" work as well as "<!--#echo". Only the
		// directive name is case-insensitive.
		sc.st = new StringTokenizer(sc.statement);
		if (sc.st.hasMoreElements()) {
			String token = ((String) sc.st.nextElement()).toLowerCase();
			if (token.equals("#echo")) {
				return processEcho(sc);
			} else if (token.equals("#include")) {
				return processInclude(sc);
			} else if (token.equals("#exec")) {
				return processExec(sc);
			} else if (token.equals("#config")) {
				return processConfig(sc);
			} else if (token.equals("#fsize")) {
				return processFSIZE(sc);
			} else if (token.equals("#flastmod")) {
				return processFLASTMOD(sc);
			}			
		} 					
		return false;
	}
	
	private boolean parseStatement(ServletContext sc) {
		// Switching the tokenizer's delimiters to "=" lasts for every later token. For `
		// file="a.inc" ` this gives var "file" and value "\"a.inc\"". A value that itself contains
		// "=" splits into extra tokens and is rejected below.
		if (sc.st.hasMoreElements()) {
			sc.var = sc.st.nextToken("=").trim();
			if (sc.st.hasMoreElements()) {
				sc.value = ((String) sc.st.nextElement()).trim();
				if (sc.st.hasMoreElements()) { // do not allow more element
					return false;
				}
				// check for surrounding quotes 
				if (!(sc.value.startsWith("\"") && 
					  sc.value.endsWith("\"")))
				{
					 return false;
				}
				sc.value = sc.value.substring(1, sc.value.length() - 1);
				return true;
			} 
		}
		return false;					
	}

	/*
	 * Exceptions:
	 *   var not valid (case-insensitive)
	 *   variable does not exist
	 */
	private boolean processEcho(ServletContext sc) 
	             throws IOException
	{
		if (!parseStatement(sc)) {
			return false;
		} else if (!sc.var.equalsIgnoreCase("var")) { // case-insensitive
			return false;
		}
		Object result = sc.vars.get(sc.value);
		if (result == null) {
			String errmsg = 
				new StringBuffer("Variable [")
					.append(sc.value)
					.append("] does not exist.")
					.toString(); 
			if (sc.errmsg == null) {
				sc.os.print(errmsg);
			} else {
				sc.os.print(sc.errmsg);
			}
		} else {
			// Variable values are HTML-escaped, so request-derived text cannot add markup to the
			// page.
			sc.os.print(escapeHtml(format(sc, result)));
		}
		return true;
	}

	/**
	 * Escapes the five HTML-significant characters. A null input passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns TRUE when sc.path and sc.fh name an existing file. FALSE means var is neither "file"
	 * nor "virtual", so the caller echoes the statement. ERROR means a message was already
	 * written, so the statement is consumed.
	 */
	private int getPath(ServletContext sc) throws IOException {
		if (sc.var.equalsIgnoreCase("file")) {
			// A value that exists as given, whether absolute or relative to the process working
			// directory, wins. Otherwise it is resolved against the directory of DOCUMENT_NAME.
			File f = new File(sc.value);
			if (f.exists()) {
				sc.path = f.getCanonicalPath();
			} else { // relative path
				sc.path = Utils.normalizeURI ((String) sc.vars.get("DOCUMENT_NAME"));
				int index = sc.path.lastIndexOf("/");
				if (index != -1) {
					sc.path = sc.path.substring(0, index);
				}
				String root; // keep a copy of the root volume
				// Keep the drive of the current document, such as "C:", so a value starting with a
				// separator stays on that drive. Without a drive letter, iws.rootDrive is used.
				if (Character.isLetter(sc.path.charAt(0)) && 
				    sc.path.charAt(1) == ':') 
				{
					root = sc.path.substring(0, 2);
				} else {
					root = iws.rootDrive;
				}
				sc.value = sc.value.replace('/', File.separatorChar);
				if (File.separatorChar == '\\') { // Win32
					// Win32 rules: a "\\" prefix is kept, "\x" becomes root + "\x", "C:..." is
					// kept, and anything else is appended to the document's directory.
					if (sc.value.length() > 1) {
						if (sc.value.charAt(0) == File.separatorChar) {
							if (sc.value.charAt(1) == File.separatorChar) {
								// ok
							} else { // root + path
								sc.value = root + sc.value;
							}
						} else if (Character.isLetter(sc.value.charAt(0)) && 
								   sc.value.charAt(1) == ':')
						{
							// ok; sc.value = sc.value
						} else { // path + value
							sc.value = sc.path + File.separatorChar + 
									   sc.value;
						}
					} else {
						if (sc.value.charAt(0) == File.separatorChar) {
							sc.value = root + sc.value;
						} else {
							sc.value = sc.path + File.separatorChar + 
									   sc.value;
						}
					}
				} else { // Unix
					// Unix rules: an empty value becomes root, an absolute path is kept, and a
					// relative one is appended to the document's directory. For example, "b.inc"
					// next to /www/a/index.shtml becomes /www/a/b.inc.
					if (sc.value.length() == 0) {
						sc.value = root;
					} else if (sc.value.charAt(0) == File.separatorChar) {
						// ok; sc.value = sc.value;
					} else {
						sc.value = sc.path + File.separatorChar 
						         + sc.value;
					}
				}
				sc.path = Utils.normalizeURI (sc.value)
						.replace('/', File.separatorChar);
				
			}
		} else if (sc.var.equalsIgnoreCase("virtual")) {
			// A value starting with a slash is taken as a full URI. Anything else is joined to the
			// directory of DOCUMENT_URI, and the resulting URI is mapped to a file by
			// translatePath.
			if ((sc.value.charAt(0) == '/') || (sc.value.charAt(0) == '\\')) {
				// full path
			} else { // relative path
			    sc.path = Utils.normalizeURI((String) sc.vars.get("DOCUMENT_URI"));
				int index = sc.path.lastIndexOf("/");
				if (index != -1) {
					sc.path = sc.path.substring(0, index);
				}
				if (sc.value.charAt(0) == '/') {
					sc.value = sc.path + sc.value;
				} else {
					sc.value = sc.path + '/' + sc.value;
				}
			}
			sc.path = Utils.translatePath(sc.value);
		} else {
			return FALSE;
		}
		sc.fh = new File(sc.path);
		if (!sc.fh.exists()) {
			String errmsg = 
				new StringBuffer("File [")
					.append(sc.path)
					.append("] does not exist.")
					.toString(); 
			if (sc.errmsg == null) {
				sc.os.print(errmsg);
			} else {
				sc.os.print(sc.errmsg);
			}
			return ERROR;
		} else if (sc.fh.isDirectory()) {
			String errmsg = 
				new StringBuffer("File [")
					.append(sc.path)
					.append("] does not exist.")
					.toString(); 
			if (sc.errmsg == null) {
				sc.os.print(errmsg);
			} else {
				sc.os.print(sc.errmsg);
			}
			return ERROR;
		}
		return TRUE;		
	}
	
	/*
	 * Exceptions:
	 *   var not valid (case-insensitive)
	 */
	private boolean processInclude(ServletContext sc) 
	         throws IOException 
	{
		if (!parseStatement(sc)) {
			return false;
		}
		switch(getPath(sc)) {
			case TRUE:
				break;
				
			case FALSE:
				return false;
				
			default: // ERROR
				return true; 
		}
		// In order to accomplish the inclusion, we must be able to call
		// process(ServletContext sc). In order to do this, we can
		// create a new ServletContext sc and then copy only the following
		// information: errmsg, timefmt, sizefmt and vars. We must then load
		// the included file from disk and call process(ServletContext sc).
		// After executing process(ServletContext sc) we must copy back 
		// the information (errmsg, timefmt, and sizefmt) into the current 
		// ServletContext sc, since any change done by an included file must 
		// propagate.

		// a new ServletContext is required in order to propagate (cascade)
		// #config statements to included files	
		ServletContext s = new ServletContext(sc.request, sc.response);

		// propagate timefmt value and error message settings to new include ServletContext
		s.errmsg = sc.errmsg; 
		s.timefmt = sc.timefmt;
		s.sizefmt = sc.sizefmt;
		// The variable table and the output stream are shared with the included file.
		// Per-statement parse state stays separate, so the nested process() cannot overwrite this
		// statement's fields.
		s.vars = sc.vars;

		// make sure to let the new ServletContext (include) inherit the same
		// output stream	
		s.os = sc.os;

		// since getFile(ServletContext sc) uses sc.path string to retrieve the
		// file indicated by 'sc.value', we must load the string with the canonical
		// path
		s.path = sc.path; 
		
		// we're ready to retrieve the file from disk; if it's not on disk,
		// we'll use attributes inherited from parent tag errmsg 
		s.item = getFile(s);	
		if (s.item == null) {					
			String errmsg = 
				new StringBuffer("File [")
					.append(sc.path)
					.append("] does not exist.")
					.toString(); 
			if (sc.errmsg == null) {
				sc.os.print(errmsg);
			} else {
				sc.os.print(sc.errmsg);
			}
			return true;
		}
		// in order to service the included file, we simply re-initiate
		// the parse process using the new ServletContext
		process(s);
	
		// we must propagate (after execution) any #config settings to the
		// parent ServletContext 
		sc.errmsg = s.errmsg;
		// Copy #config changes back, so settings made in an included file apply to the rest of the
		// including document.
		sc.timefmt = s.timefmt;
		sc.sizefmt = s.sizefmt;
		return true;
	}

	// process CMD 
	private void processCmd(ServletContext sc, String cmd) throws IOException {
		InputStream out = null;	// output stream
		InputStream err = null;	// error	 stream
		
		try {
			// normalize the URI using the Unix slash (/), then convert the
			// slashes to the platform separator
			cmd = Utils.normalizeURI(cmd).replace('/', File.separatorChar);
			
			// append any special interpreter prefix, ie, "cmd /c"
			// Linux: /bin/bash ... Windows NT /winnt/system32/cmd.exe
			String exec = getServletConfig().getInitParameter("exec");		

			// if there's an interpreter, we must prepend the path of the 
			// interpreter with the script path			
			if (exec != null && exec.length() > 0) {
				cmd = exec + " " + cmd;
			}

			// Hashtable values may be Dates; toString() turns them into text here.
			String[] envp = new String[sc.vars.size()];
			int index = 0;
			
			// turn variables into a one-dimensional array of
			// name-value pairs defined by the form <var>=<value>
			Enumeration en = sc.vars.keys();
			while (en.hasMoreElements()) {
				String var = (String) en.nextElement();
				String value = sc.vars.get(var).toString();
				// skip empty values; this will happen when we have
				// a HTTP header from the form "CONTENT_TYPE" but who doesn't
				// have a value
				if (value.length() > 0) {
					envp[index++] = var + "=" + value;
				}
			}
			// drop the unused slots left by skipped values
			if (index < envp.length) {
				// Shrink the array so that it holds only built "name=value" pairs and no null
				// slots reach Runtime.exec.
				String[] used = new String[index];
				System.arraycopy(envp, 0, used, 0, index);
				envp = used;
			}
		
			// spawn a new process to execute our script
			Process p = Runtime.getRuntime().exec(cmd, envp);
	
			// retrieve the input stream from the child process
			out = p.getInputStream();
	
			// retrieve the error stream from the child process
			err = p.getErrorStream();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// spawn two threads in order to retrieve the child process stdout
			// and stderr streams
			InputReader or = new InputReader(out, baos);
			// Both stdout and stderr are drained at the same time so the child cannot block on a
			// full pipe. Both readers write into the same buffer.
			InputReader er = new InputReader(err, baos);
					
			// crank'em up
			or.start();	er.start();
	
			// now, wait for the child process to complete
			int status = -1;
			try {
				// The exit status is not used; an interrupt only ends the wait early.
				status = p.waitFor(); // wait and get process exit status
			} catch (InterruptedException ie) { }
			
			// now, wait for the reader threads to finish; then read
			// any remaining data
			or.waitFor();
			// Read the buffer only after both readers finish, or output may be cut short.
			// toString() decodes with the platform default charset.
			er.waitFor();
	
			// copy result to client
			sc.os.print(baos.toString());
			
		} finally {
			// release resources
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				iws.logger.log(2, e, ""); 
				// don't re-throw exception; we're in a 'finally'
			}
			try {
				if (err != null) {
					err.close();
				}
			} catch (IOException e) {
				iws.logger.log(2, e, ""); 
				// don't re-throw exception; we're in a 'finally'
			}
		}
	}
	
	/*
	 * Exceptions:	
	 *  var not valid (case-insensitive)
	 */
	private boolean processExec(ServletContext sc) 
				 throws IOException 
	{
		if (!parseStatement(sc)) { return false; }
		if (sc.var.equalsIgnoreCase("cgi")) {
			if (iws.shell) {	
				if ((sc.value.charAt(0) == '/') || (sc.value.charAt(0) == '\\')) {
					// full path
				} else { // relative path
			    	sc.path = 
			    		Utils.normalizeURI (
			    			(String) sc.vars.get("DOCUMENT_URI"));
					int index = sc.path.lastIndexOf("/");
					if (index != -1) {
						sc.path = sc.path.substring(0, index);
					}
					if (sc.value.charAt(0) == '/') {
						sc.value = sc.path + sc.value;
					} else {
						sc.value = sc.path + '/' + sc.value;
					}
				}
				sc.path = Utils.translatePath(sc.value);	
				
				// we must make sure to swap the values of PATH_INFO and the 
				// included script file name
				String pathInfo = sc.path;
				String oldPathInfo = (String) sc.vars.get("PATH_INFO");
				// initVars always gives PATH_INFO a value, at least "". Because of that, the
				// restoring put below never passes null, which Hashtable rejects.
				sc.vars.put("PATH_INFO", pathInfo);

				// use the absolute path of the script file
				CgiServlet.execute(getServletConfig(), sc.request, sc.response, 
								   sc.vars, pathInfo); 

				// restore PATH_INFO to its original value
				sc.vars.put("PATH_INFO", oldPathInfo);
			} else {
				String errmsg = 
					new StringBuffer("Unable to execute [")
						.append(sc.value)
						.append("].")
						.toString(); 
				if (sc.errmsg == null) {
					sc.os.print(errmsg);
				} else {
					sc.os.print(sc.errmsg);
				}
			}
		} else if (sc.var.equalsIgnoreCase("cmd")) {
			if (iws.shell) {	
				processCmd(sc, sc.value);
			} else {
				String errmsg = 
					new StringBuffer("Unable to execute [")
						.append(sc.value)
						.append("].")
						.toString(); 
				if (sc.errmsg == null) {
					sc.os.print(errmsg);
				} else {
					sc.os.print(sc.errmsg);
				}
			}
		} else {
			return false;		
		}
		return true;		
	}

	/*
	 * Exceptions:
	 *   var not valid (case-insensitive)
	 */
	private boolean processConfig(ServletContext sc) 
	         throws IOException 
	{
		if (!parseStatement(sc)) { 
			return false; 
		} else if (sc.var.equalsIgnoreCase("errmsg")) {
			// From here on, every error in this document and in included files prints this text
			// instead. An empty errmsg suppresses error output.
			sc.errmsg = sc.value;
			return true;
		} else if (sc.var.equalsIgnoreCase("timefmt")) {
			// check value
			if (sc.value.length() == 0) {
				String errmsg = 
					new StringBuffer("[")
						.append(sc.value)
						.append("] is not a valid timefmt.")
						.toString(); 
				if (sc.errmsg == null) {
					sc.os.print(errmsg);
				} else {
					sc.os.print(sc.errmsg);
				}
			} else {
				sc.timefmt = sc.value;
			}
			return true;
		} else if (sc.var.equalsIgnoreCase("sizefmt")) {
			// check value
			if (sc.value.equalsIgnoreCase("bytes")) {
				sc.sizefmt = BYTES;
			} else if (sc.value.equalsIgnoreCase("abbrev")) {
				// "abbrev" sets the divisor to 1024. An invalid value only prints a message and
				// keeps the previous setting.
				sc.sizefmt = KB;
			} else {
				String errmsg = 
					new StringBuffer("[")
						.append(sc.value)
						.append("] is not a valid filefmt.")
						.toString(); 
				if (sc.errmsg == null) {
					sc.os.print(errmsg);
				} else {
					sc.os.print(sc.errmsg);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean processFSIZE(ServletContext sc) throws IOException {
		if (!parseStatement(sc)) { return false; }
		switch(getPath(sc)) {
			case TRUE:
				break;
				
			case FALSE:
				return false;
				
			default: // ERROR
				return true; 
		}
		if (sc.sizefmt == BYTES) {
			sc.os.print(String.valueOf(sc.fh.length()));
		} else {
			// Integer division truncates: 1536 bytes prints "1", and anything under 1024 bytes
			// prints "0".
			sc.os.print(String.valueOf((int) (sc.fh.length()/KB)));
		}
		return true;
	}
	
	private String getFileDate(ServletContext sc) {
		return formatDate(new Date(sc.fh.lastModified()), sc.timefmt);
	}
	
	private boolean processFLASTMOD(ServletContext sc) throws IOException {
		if (!parseStatement(sc)) { return false; }
		switch(getPath(sc)) {
			case TRUE:
				break;
				
			case FALSE:
				return false;
				
			default: // ERROR
				return true; 
		}
		sc.os.print(formatDate(new Date(sc.fh.lastModified()), sc.timefmt));
		return true;
	}
	
	/**
	 * Returns null for a missing path or a directory. Text is read with the platform default
	 * charset.
	 */
	private String getFile(ServletContext sc) throws IOException {
		BufferedReader br = null;
		try {
			File f = new File(sc.path);
			if (!f.exists() || f.isDirectory()) {
				return null;
			} 
			br = new BufferedReader(new FileReader(f));
			char buf[] = new char[8 * 1024];
			int length;
			StringBuffer sb = new StringBuffer();
			while ((length = br.read(buf)) != -1) {
				sb.append(buf, 0, length); // copy buf
			}
			return sb.toString();
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}
	
	/*
	 * Purpose:
	 *   translate CGI environment variables
	 */
	private Hashtable initVars(HttpServletRequest request) {
		Hashtable vars = Utils.translateHeaders((RequestHandler) request);
		
		// DOCUMENT_URI
		String url = request.getServletPath();
		vars.put("DOCUMENT_URI", url);
		
		// URL; equivalent to DOCUMENT_URI
		vars.put("URL", url);
		
		// DOCUMENT_NAME
		String file = request.getRealPath(url); 
		vars.put("DOCUMENT_NAME", file);

		// LAST_MODIFIED
		File f = new File(file);
		vars.put("LAST_MODIFIED", new Date(f.lastModified()));

		// DATE_LOCAL
		vars.put("DATE_LOCAL", new Date());
		
		// DATE_GMT; format() shows it in the GMT zone
		vars.put("DATE_GMT", new Date());
		
		// QUERY_STRING_UNESCAPED
		Object qStr = vars.get("QUERY_STRING");
		if (qStr == null) {
			vars.put("QUERY_STRING_UNESCAPED", "");
		} else {
			vars.put("QUERY_STRING_UNESCAPED", Utils.decodeURL((String) qStr));
		}	
		
		// loop through header variables and set them to "" whenever
		// a header variable is not defined in HTTP request
		for (int i = 0; i < Headers.length; i++) {
			// Undefined headers become "". #echo then prints an empty string instead of "does not
			// exist", and processCmd leaves them out of the environment.
			if (vars.get(Headers[i]) == null) {
				// set to "" only if vars.get(Headers[i]) returns NULL
				vars.put(Headers[i], "");
			} 
		}	
		return vars;
	}

	private void outputError(ServletContext sc, String err) throws IOException {
		if (sc.errmsg == null) {
			sc.os.print(err);
		} else {
			sc.os.print(sc.errmsg);
		}
	}
	
	public String getServletInfo() {
		return "Examplesoft (R) iWS Web Server Version 1.0.0 01/26/99\nCopyright (C) Examplesoft 1998-1999. All rights reserved.\n\nSSIncludeServlet";
	}

	private static String format(ServletContext sc, Object value) {
		if (value == null) {
			return null;
		} else if (value == sc.vars.get("DATE_GMT")) {
			// With no #config timefmt, DATE_GMT gets a fixed ctime-like layout in GMT. Other dates
			// fall back to Date.toString() in formatDate.
			return formatDate((Date) value, sc.timefmt == null ?
				"%a %b %d %H:%M:%S %Z %Y" : sc.timefmt, TimeZone.getTimeZone("GMT"));
		} else if (value instanceof Date) {
			return formatDate((Date) value, sc.timefmt);
		} else {	
			return (String) value;
		}
	}
	
	private static String formatDate(Date time, String fmt) {
		return formatDate(time, fmt, TimeZone.getDefault());
	}

	/**
	 * Translates a %-style format into a SimpleDateFormat pattern. Literal text is single-quoted,
	 * with inner quotes doubled. Example: "%d-%b at %H" becomes "dd'-'MMM' at 'HH".
	 */
	private static String formatDate(Date time, String fmt, TimeZone zone) {
		if (fmt == null) {
			return time.toString();			
		}
		StringBuffer sb = new StringBuffer();
		int pos2, pos1 = 0;	
		while ((pos2 = fmt.indexOf('%', pos1)) != -1) {
			// copy non-pattern text
			String text = DString.change(fmt.substring(pos1, pos2), "'", "''");
			if (text.length() > 0) {
			    sb.append("'");
			    sb.append(text);
			    sb.append("'");
			}
			// examine pattern
			if (fmt.length() > (pos2 + 1)) {
				// A specifier letter not listed below adds nothing, so it and its '%' vanish from
				// the output. A lone trailing '%' is dropped the same way.
				switch(fmt.charAt(pos2 + 1)) {
					case 'A': // Full name of weekday according to the current locale, e.g., ``Sunday'' or ``Monday''
						sb.append("EEEE");
						break;

					case 'a': // Abbreviated name of weekday according to the current locale, e.g., ``Sun'' or ``Mon''
						sb.append("EEE");
						break;
					
					case 'B': // Full name of month according to the current locale, e.g., ``January'' or ``December''
						sb.append("MMMM");
						break;

					case 'b': // Abbreviated month name according to the current locale, e.g., ``Jan'' or ``Dec''
						sb.append("MMM");
						break;
					
					case 'C': // Date and time representation of the current locale, e.g.,  ``%m/%d/%y %H:%M:%S''
					case 'c': // same
						sb.append("MM/dd/yy HH:mm:ss");
						break;
					
					case 'D': // Day of month as a decimal number (01-31)
					case 'd': // same 
						sb.append("dd");
						break;

					case 'G': // Year according to the ISO-8601 standard, as a decimal number 
					case 'g': // same; UNSUPPORTED 
						sb.append("G");
						break;
					
					case 'H': // Hour in 24-hour format (00-23)
					case 'h': // same
						sb.append("HH");
						break;

					case 'I': // Hour in 12-hour format (01-12)
					case 'i': // same
						sb.append("hh");
						break;
					
					case 'J': // Day of year as a decimal number (001-366)
					case 'j': // same
						sb.append("DDD");
						break;
					
					case 'm': // Month as a decimal number (01-12)	
						sb.append("MM");
						break;

					case 'M': // Minute as a decimal number (00-59)	
						sb.append("mm");
						break;

					case 'P': // Either "AM" or "PM"
					case 'p': // same 
						sb.append("a");
						break;
					
					case 'S': // Seconds as a decimal number (00-59)
					case 's': // same
						sb.append("ss");
						break;
					
					case 'U': // Week of year as a decimal number, with Sunday as the first day of week 1 (00-53)
					case 'u': // same
						sb.append("ww");
						break;
					
					case 'W': // Week number in year, with Monday as first day of week (01-52)
						sb.append("ww");
						break;

					case 'X': // Time representation of the current locale, e.g., ``H:M:S''
						sb.append("HH:mm:ss");
						break;

					case 'x': // Date representation of the current locale, e.g., ``m/d/y''
						sb.append("MM/dd/yy");
						break;

					case 'Y': // Year as a decimal number
						sb.append("y");
						break;

					case 'y': // same, no century
						sb.append("yy");
						break;

					case 'Z': // Time zone name or abbreviation, or no bytes if no time zone information exists
					case 'z': // same
						sb.append("z");
						break;

					case 'w': // Weekday as a decimal number, with Sunday as 0 (0-6)
						Calendar c = Calendar.getInstance(zone);
						c.setTime(time);
						// DAY_OF_WEEK runs from SUNDAY = 1, so subtracting 1 gives 0-6. A digit is
						// not a pattern letter, so SimpleDateFormat prints it as is.
						sb.append(c.get(Calendar.DAY_OF_WEEK) - 1);
						break;

					case '%': // literal character
						sb.append("%");
						break;
				}
			}
			// Skip the '%' and its specifier character, but never move past the end of fmt.
			pos1 = Math.min(pos2 + 2, fmt.length());
		}
		// copy remaining text
		String text = 
			DString.change(fmt.substring(pos1, fmt.length()), "'", "''");
		if (text.length() > 0) {
			sb.append("'");
			sb.append(text);
			sb.append("'");
		}
		
		// A new formatter is built per call; SimpleDateFormat is not thread-safe, so one must not
		// be shared across requests. The LONG instance only supplies locale symbols, because its
		// pattern is replaced.
		SimpleDateFormat df = 
			(SimpleDateFormat) DateFormat.getDateTimeInstance(
										  DateFormat.LONG, 
										  DateFormat.LONG); 
		df.applyPattern(sb.toString());
		df.setTimeZone(zone);
		return df.format(time);		
	}

	/**
	 * Per-document parse state. This is the inner class, not javax.servlet.ServletContext; each
	 * include gets its own instance.
	 */
	private class ServletContext {
		ServletOutputStream os; // output stream
		Hashtable vars;			// hashtable for storing and retrieving HTTP and SSI variables
		String item;			// text of the processed document

		String statement;		// requested SSInclude statement		
		StringTokenizer st;		// statement parser 
		String errmsg;			// optional error message to use when error processing a statement
		String timefmt;			// time format for displaying date 
		
		/**
		 * #fsize reports whole kilobytes until #config sizefmt="bytes" changes it.
		 */
		int sizefmt = KB;		// file size format; default is KB 
			
		String var;	// #statement definition
		String value;	
		String path; // canonical file path for equality and normalization purposes
		File fh;
		
		HttpServletRequest request;
		HttpServletResponse response;
		
		ServletContext (HttpServletRequest request, HttpServletResponse response) { 
			this.request = request;
			this.response = response;
		}
	}
}
