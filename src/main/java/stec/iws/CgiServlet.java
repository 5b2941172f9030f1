package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* <p>
* This servlet runs Common Gateway Interface (CGI) scripts.
* The script gets the request variables as its environment and the request
* body as its standard input; the lines of its output before the first blank
* line are CGI headers (<code>Status:</code>, <code>Location:</code>,
* <code>Content-type:</code> and any other header), the rest is the body.
* </p>
*  
* @see stec.iws.SSIncludeServlet
*/

public class CgiServlet extends HttpServlet {

	private static final String COPYRIGHT 
	  = "Copyright (c) 1998-1999 Alex Sample. All rights reserved.";	

	/**
	 * Only a regular file is run; a missing script or a path that resolves to a directory gets
	 * 404.
	 */
	public void service(HttpServletRequest request,
						HttpServletResponse response)
	             throws ServletException, IOException {

		String script = request.getPathTranslated();
		if (script == null || !new File(script).isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The cast holds only when the request is this server's own RequestHandler.
		Hashtable vars = Utils.translateHeaders((RequestHandler) request);

		// a query string without '=' holds the arguments of the script
		String command = Utils.getArgs(request);
		if (command == null) {
			command = script;
		}
		execute(getServletConfig(), request, response, vars, command);
	}

	/**
	 * Runs a command (the script path and its arguments) with the variables 
	 * as its environment and the request body as its standard input, then 
	 * sends its headers and body to the response.
	 */
	static void execute(ServletConfig config, HttpServletRequest req, 
						HttpServletResponse resp, Hashtable vars, 
						String command) throws IOException {
		InputStream out = null;		// output stream
		InputStream err = null;		// error  stream
		OutputStream in = null;		// input  stream
		
		try {
			// append any special interpreter prefix, ie, "perl"
			String exec = config.getInitParameter("exec");		

			// if there's an interpreter, we must prepend the path of the 
			// interpreter with the script path			
			if (exec != null && exec.length() > 0) {
				command = exec + " " + command;
			}

			String[] envp = new String[vars.size()];
			int index = 0;
			
			// turn variables into a one-dimensional array of
			// name-value pairs defined by the form <var>=<value>
			Enumeration en = vars.keys();
			while (en.hasMoreElements()) {
				String var = (String) en.nextElement();
				String value = vars.get(var).toString();
				// skip empty values
				if (value.length() > 0) {
					envp[index++] = var + "=" + value;
				}
			}
			// drop the unused slots left by skipped values
			if (index < envp.length) {
				String[] used = new String[index];
				System.arraycopy(envp, 0, used, 0, index);
				envp = used;
			}
		
			// spawn a new process to execute our script
			Process p = Runtime.getRuntime().exec(command, envp);
	
			out = p.getInputStream();
			err = p.getErrorStream();
			in = p.getOutputStream();
			
			// the output and the error output are kept apart: the first
			// goes to the client, the second to the errors log
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			
			// spawn two threads in order to retrieve the child process stdout
			// and stderr streams
			InputReader or = new InputReader(out, baos);
			InputReader er = new InputReader(err, errors);
					
			// crank'em up
			or.start();	er.start();

			// copy the request body to the script's standard input; the 
			// body is read to its end even if the script stops reading it
			int length = req.getContentLength();
			if (length > 0) {
				InputStream body = req.getInputStream();
				byte buf[] = new byte[8 * 1024];
				int read;
				// Reading is capped at the bytes still expected, so nothing past this request's
				// body is taken from the connection. A write failure only stops the copying; the
				// loop still drains the body.
				while (length > 0 && 
					   (read = body.read(buf, 0, Math.min(buf.length, length))) != -1) 
				{
					length -= read;
					if (in != null) {
						try {
							in.write(buf, 0, read);
						} catch (IOException e) { // the script has closed its input
							try {
								in.close();
							} catch (IOException ce) { }
							in = null;
						}
					}
				}
			}
			// Closing the script's input gives it end of file; a script that reads until end of
			// input would otherwise wait forever.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
				in = null;
			}
	
			// now, wait for the child process to complete
			int status = -1;
			try {
				// If the wait is interrupted, the status stays -1 and the run is logged as failed.
				status = p.waitFor(); // wait and get process exit status
			} catch (InterruptedException ie) { }
			
			// now, wait for the reader threads to finish; then read
			// any remaining data
			or.waitFor();
			er.waitFor();

			// The run is logged when the script wrote to its error stream or exited with a status
			// other than 0.
			if (errors.size() > 0 || status != 0) {
				StringBuffer sb = new StringBuffer("CGI [")
					.append(command)
					.append("] exit status ")
					.append(status)
					.append(": ")
					.append(errors.toString());
				// Keeps each log entry on its own line when the error text has no final newline.
				if (sb.charAt(sb.length() - 1) != '\n') {
					sb.append('\n');
				}
				iws.logger.log(2, sb.toString());
			}
			sendOutput(resp, baos.toByteArray());
			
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
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// don't re-throw exception; we're in a 'finally'
			}
		}
	}

	/*
	 * Purpose:
	 *   send the CGI headers, which end at the first blank line, and the body
	 *   that follows them; output without a blank line is all body
	 */
	private static void sendOutput(HttpServletResponse resp, byte[] output) 
	             throws IOException
	{
		// find the blank line that ends the headers
		int start = 0;
		int body = -1;
		// A line ends at LF, with an optional CR before it. For "Content-type:
		// text/html\r\n\r\nhi", the CR LF at 25-26 makes an empty line, so the body starts at 27
		// ("hi").
		for (int i = 0; i < output.length; i++) {
			if (output[i] == '\n') {
				int end = i;
				if (end > start && output[end - 1] == '\r') {
					end--;
				}
				if (end == start) {
					body = i + 1;
					break;
				}
				start = i + 1;
			}
		}
		// With no blank line, the whole output is the body and no header is applied.
		if (body == -1) {
			body = 0;
		} else {
			int status = -1;
			String location = null;
			String headers = new String(output, 0, body, "ISO-8859-1");
			int pos = 0;
			int next;
			while ((next = headers.indexOf('\n', pos)) != -1) {
				String line = headers.substring(pos, next);
				pos = next + 1;
				int colon = line.indexOf(':');
				if (colon <= 0) { // not a header; skip it
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Status")) {
					// Status: 404 Not Found
					int space = value.indexOf(' ');
					try {
						// "404 Not Found" gives 404. A status that is not a number is ignored.
						status = Integer.parseInt(
							space == -1 ? value : value.substring(0, space));
					} catch (NumberFormatException e) { }
				} else if (name.equalsIgnoreCase("Location")) {
					location = value;
				} else if (name.equalsIgnoreCase("Content-type")) {
					resp.setContentType(value);
				} else if (name.equalsIgnoreCase("Content-length")) {
					try {
						resp.setContentLength(Integer.parseInt(value));
					} catch (NumberFormatException e) { }
				} else {
					resp.setHeader(name, value);
				}
			}
			// a Location without a Status redirects; with a Status, it is
			// sent as it is with that status and the body
			if (location != null && status == -1) {
				// sendRedirect sets 302 and Content-Length 0, and the script's body is not sent.
				resp.sendRedirect(location);
				return;
			}
			if (status != -1) {
				resp.setStatus(status);
			}
			if (location != null) {
				resp.setHeader("Location", location);
			}
		}
		OutputStream os = resp.getOutputStream();
		os.write(output, body, output.length - body);
		os.flush();
	}
	
	public String getServletInfo() {
		return "Examplesoft (R) iWS Web Server Version 1.0.0 01/26/99\nCopyright (C) Examplesoft 1998-1999. All rights reserved.\n\nCgiServlet";
	}
}
