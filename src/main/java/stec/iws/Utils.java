package stec.iws;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

public final class Utils {
    
	private static final String COPYRIGHT = "Copyright (c) "
			+ "1998-1999 Example Author. All rights reserved.";

    /**
	 * Date handler for cookies.
	 */
    private static SimpleDateFormat cookieDate = null;
	
    /**
     * Headers table: request header name and the server's CGI variable it would pass for; such
     * a header is dropped, so only the server sets the variable.
	 */
	private static final String[][] Headers = new String[][] {
		{ "HTTP_ALL_HTTP"            , "ALL_HTTP"             },
		{ "HTTP_ALL_RAW"             , "ALL_RAW"              },
		{ "HTTP_APPL_MD_PATH"        , "APPL_MD_PATH"         },
		{ "HTTP_APPL_PHYSICAL_PATH"  , "APPL_PHYSICAL_PATH"   },
		{ "HTTP_AUTH_PASSWORD"       , "AUTH_PASSWORD"        },
		{ "HTTP_AUTH_TYPE"           , "AUTH_TYPE"            },
		{ "HTTP_AUTH_USER"           , "AUTH_USER"            },
		{ "HTTP_CERT_COOKIE"         , "CERT_COOKIE"          },
		{ "HTTP_CERT_FLAGS"          , "CERT_FLAGS"           },
		{ "HTTP_CERT_ISSUER"         , "CERT_ISSUER"          },
		{ "HTTP_CERT_KEYSIZE"        , "CERT_KEYSIZE"         },
		{ "HTTP_CERT_SECRETKEYSIZE"  , "CERT_SECRETKEYSIZE"   },
		{ "HTTP_CERT_SERIALNUMBER"   , "CERT_SERIALNUMBER"    },
		{ "HTTP_CERT_SERVER_ISSUER"  , "CERT_SERVER_ISSUER"   },
		{ "HTTP_CERT_SERVER_SUBJECT" , "CERT_SERVER_SUBJECT"  },
		{ "HTTP_CERT_SUBJECT"        , "CERT_SUBJECT"         },
		{ "HTTP_CONTENT_LENGTH"      , "CONTENT_LENGTH"       },
		{ "HTTP_CONTENT_TYPE"        , "CONTENT_TYPE"         },
		{ "HTTP_HTTPS"               , "HTTPS"                },
		{ "HTTP_HTTPS_KEYSIZE"       , "HTTPS_KEYSIZE"        },
		{ "HTTP_HTTPS_SECRETKEYSIZE" , "HTTPS_SECRETKEYSIZE"  },
		{ "HTTP_HTTPS_SERVER_ISSUER" , "HTTPS_SERVER_ISSUER"  },
		{ "HTTP_HTTPS_SERVER_SUBJECT", "HTTPS_SERVER_SUBJECT" },
		{ "HTTP_INSTANCE_ID"         , "INSTANCE_ID"          },
		{ "HTTP_INSTANCE_META_PATH"  , "INSTANCE_META_PATH"   },
		{ "HTTP_LOGON_USER"          , "LOGON_USER"           },
		{ "HTTP_REMOTE_USER"         , "REMOTE_USER"          },
		{ "HTTP_SERVER_PORT_SECURE"  , "SERVER_PORT_SECURE"   },
		{ "HTTP_URL"                 , "URL"                  },
	};

    /**
     * Percent-encodes a string to be put in a URL.
	 */
	public final static String encodeURL(String str) {
		if (str == null) return null;
		return URLEncoder.encode(str);
	}

    /**
     * Percent-decodes a string from a URL.
	 *
	 * @exception IllegalArgumentException if string is incorrectly encoded
	 * @see java.net.URLEncoder
	 */
	public final static String decodeURL(String string) throws IllegalArgumentException {

        if (string == null) return null;

        int       i = 0;
		StringBuffer    buf = new StringBuffer();

		// Decoded text is never longer than the input, so this capacity is enough.
		buf.ensureCapacity(string.length()); // approximative

		while (i < string.length()) {
			int last = i;
			for (; i < string.length(); i++) {
				char c = string.charAt(i);
				if (c == '+' || c == '%')   break;
			}
            
			if (i > last) {
				buf.append(string.substring(last, i));
			}
            
            if (i >= string.length()) break;
            
            char c = string.charAt(i);
            if (c=='+') {
                buf.append(' ');
                i++;
            }
            else if (c=='%') {
                // A "%" needs two following characters. A trailing "%" or "%4" is rejected here
                // rather than by substring.
                if (i+3 > string.length()) {
                    throw new IllegalArgumentException("invalid hexadecimal value "+string.substring(i+1));
                }
                try {
                    int x = Integer.parseInt(string.substring(i+1, i+3), 16);
                    // Each %XX becomes one char with that code, so "a%20b+c" decodes to "a b c".
                    buf.append((char) x);
					i += 3;
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException("invalid hexadecimal value "+string.substring(i+1, i+3));
                }
            }
        }
		return buf.toString();
    }

    /**
     * Parse Cookie header string into a Cookie array. 
     */
    public final static Cookie[] parseCookieHeader(String input) {
        Vector vc = new Vector();
        if (input != null) {
            StringTokenizer st = new StringTokenizer(input, ";");
            while (st.hasMoreTokens()) {
                try {
                    String pair  = st.nextToken();
                    // A pair without "=" gives -1, so substring(0, -1) throws. The exception is
                    // logged and that pair is skipped instead of failing the whole header.
                    int equal    = pair.indexOf('=');
                    String name  = decodeURL(pair.substring(0, equal).trim());
                    String value = decodeURL(pair.substring(equal+1).trim());
                    vc.addElement(new Cookie(name, value));
                } catch (Exception e) {
                    iws.logger.log(2, e, "");
                }
            }
        }
        Cookie [] ck = new Cookie[vc.size()];
        vc.copyInto(ck);
        return ck;
    }
  
    /**
     * Encodes a Cookie as an http header field.
     *
     * @param  hcookie cookie to be encoded
     * @return the http header field encoding hcookie
     */
    public final static synchronized String encodeCookie(Cookie hcookie) {
        if (cookieDate == null) {
            cookieDate = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zz", Locale.US);
            cookieDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        StringBuffer h = new StringBuffer(hcookie.getName());
        h.append('=');
        h.append(hcookie.getValue());
        
        int ma = hcookie.getMaxAge();
        if (hcookie.getMaxAge() > 0) { // positive value
            h.append("; expires=");
            // 1000L widens to long, so a large max age in seconds cannot overflow int
            // milliseconds. For example, 3600 gives now plus 3 600 000 ms.
            h.append(cookieDate.format(new Date(System.currentTimeMillis()+ma*1000L))); 
        } else if (hcookie.getMaxAge() == 0) { // delete
            h.append("; expires=");
            // Max age 0 asks the client to drop the cookie, so it is sent with an expiry at the
            // epoch. A negative max age writes no expires and leaves a session cookie.
            h.append(cookieDate.format(new Date(0))); // beggining of times
        } // else a session cookie
        
        if (hcookie.getDomain() != null) {
            h.append("; domain=");
            h.append(hcookie.getDomain());
        }
        
        if (hcookie.getPath() != null) {
            h.append("; path=");
            h.append(hcookie.getPath());
        }
        
        if (hcookie.getSecure())
            h.append("; secure");
        
        return h.toString();
    }
    
	/**
     * Retrieve the character encoding parameter from the content type.
	 */
	public final static String parseCharacterEncoding(String contentType) {
		if (contentType == null) return "ISO-8859-1"; //normal case default
		int start = contentType.indexOf("charset=");
		if (start == -1) return "ISO-8859-1"; //normal case default
		// 8 is the length of "charset=". The value runs to the next ";" and is not trimmed, so
		// "text/html; charset=UTF-8; x" gives "UTF-8".
		String encoding = contentType.substring(start+8);
		int end = encoding.indexOf(';');
		if (end == -1) return encoding;
		return encoding.substring(0, end);
	}

    /**
     * Normalize a relative URI path that may have relative values ("/./",
     * "/../", and so on ) it it.  <strong>WARNING</strong> - This method is
     * useful only for normalizing application-generated paths.  It does not
     * try to perform security checks for malicious input.
     *
     * @param path Relative path to be normalized
     * @return normalized path
     */
    protected static String normalizeURI(String path) {

        StringBuffer normalized = new StringBuffer();
        
        // The empty path maps to the root. A null path is not accepted.
        if (path.length() == 0) return "/";
        
        StringTokenizer st = new StringTokenizer(path, "/\\");

        // A relative path's first segment is appended without a leading slash, so "a/./b" stays
        // "a/b". An absolute "/a/./b/../c" becomes "/a/c".
        if ((path.charAt(0) != '/')&&(path.charAt(0) != '\\')) { // got relative path
            if (st.hasMoreTokens()) {
                String start = st.nextToken();
                if (!start.equals(".")) {
                    if (start.equals("..")) {
                        String s = normalized.toString();
                        int i = s.lastIndexOf('/');
                        if (i == -1) i = 0;
                        normalized.setLength(i);
                    } else
                        normalized.append(start);
                }
            }
        }
        
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.equals(".")) {
                if (token.equals("..")) {
                    // ".." drops the last segment. At the top it empties the buffer, so "/.." ends
                    // as "/".
                    String s = normalized.toString();
                    int i = s.lastIndexOf('/');
                    if (i == -1) i = 0;
                    normalized.setLength(i);
                } else {
                    normalized.append('/').append(token);
                }
            }
        }
        // An empty result, such as "/." or "/", is returned as "/".
        if (normalized.length() == 0) normalized.append('/');
        return normalized.toString();
    }

    /**
     * Translates the path by changing some aliased directories. This method
     * also changes the slashes to the correct system separator. It returns the
     * canonical absolute path in the file system for a given relative URI. If
     * there is no matching alias, the the method takes the wwwroot as a base
     * for the directory.
     * 
     * In both cases, it tries to find the file in the file system but if not
     * available, it returns the default (created) path.
     * 
     * @param  path request path to translate
     * @return      canonical absolute path in the file system corresponding to path
     */   
    protected static String translatePath(String path) throws IOException {

        String repath = normalizeURI(path); //convert all '\\' to '/'
        String transl = translateAliases(repath); //give priority to aliases
        
        if (transl == null) { //no alias found
        
            repath = repath.replace('/', File.separatorChar);
    
            // try local file somewhere
            File localme = new File(iws.root, repath);
            // Only an existing file is canonicalized. Otherwise the path is joined to the root
            // path as a string.
            if (localme.exists()) {
                return localme.getCanonicalPath();
            }
            
            // return a default path
            if (repath.charAt(0) == File.separatorChar) {
                return iws.rootPath+repath;
            }
            return iws.rootPath+File.separatorChar+repath;
            
        } else {
            
            repath = normalizeURI(transl).replace('/', File.separatorChar);
    
            // On a backslash separator, a leading single separator gets the root drive prefixed. A
            // double separator or an "X:" drive prefix is left as it is, and anything else is
            // taken relative to the root path.
            if (File.separatorChar == '\\') {  // Windows platform
                
                if (repath.length() > 1) {
                    if (repath.charAt(0) == File.separatorChar) {
                        if (repath.charAt(1) != File.separatorChar) {
                            repath = iws.rootDrive + repath;
                        }
                    } else if ((Character.isLetter(repath.charAt(0)))&&(repath.charAt(1) == ':')) {
                        // already has a drive letter
                    } else {
                        repath = iws.rootPath+File.separatorChar+repath;
                    }
                } else {
                    if (repath.charAt(0) == File.separatorChar) {
                        repath = iws.rootDrive + repath;
                    } else {
                        repath = iws.rootPath+File.separatorChar+repath;
                    }
                }
                
            } else {  // UNIX platform
                
                // On a slash separator, an empty result maps to the root drive and a relative
                // result is placed under the root path.
                if (repath.length() == 0) {
                    repath = iws.rootDrive;
                } else if (repath.charAt(0) != File.separatorChar)
                    repath = iws.rootPath+File.separatorChar+repath;
                
            }
            
            File absme = new File(repath);
            if (absme.exists()) return absme.getCanonicalPath();
            
            // Not cannonical
            if (absme.isAbsolute()) {
                return repath;
            } else {
                return iws.rootPath+File.separator+repath;
            }
        }
    }
    
    /**
    * Appends two URI paths taking care of merging or not ending and begginning '/'.
    */
    protected static String concatPath(String base, String append) {
        // Exactly one slash joins the parts: "/a/" with "/b" gives "/a/b", and "/a" with "b" gives
        // "/a/b".
        if (base.endsWith("/")) {
            if (append.startsWith("/"))
                return base+append.substring(1);
            return base+append;
        } else if (append.startsWith("/")) {
            return base+append;
        }
        return base+"/"+append;
    }
    
    /**
     * Translates the path by checking if a defined alias exists.
     *
     * @param  path request path to translate
     * @return      aliased path, or null if no alias matches
     */    
    protected static String translateAliases(String path) {
        
        Object transl = null;
        String testme = path;
        
        // Tries the whole path, then each shorter prefix, both with and without a trailing slash,
        // and stops at the first key found. "/Docs/a/b.htm" tries "/docs/a/b.htm", "/docs/a/",
        // "/docs/a", "/docs/" and so on. Keys are lowercased first, so only lowercase alias keys
        // can match.
        while ((transl = iws.aliases.get(testme.toLowerCase())) == null) {
            if (testme.endsWith("/")) {
                testme = testme.substring(0, testme.length()-1);
            } else {
                int i = testme.lastIndexOf('/');
                // Reached once the prefix has shrunk to the empty string, so an unmatched path
                // always ends here rather than looping.
                if (i == -1) return null;
                testme = testme.substring(0, i+1);
            }
        }

        // The unmatched tail keeps its original case. With alias "/docs/" mapped to "$wwwroot/d",
        // "/docs/a/b.htm" becomes the normalized root path plus "/d" and then "a/b.htm".
        return concatPath(normalizeURI(DString.change((String)transl, "$wwwroot", iws.rootPath)), path.substring(testme.length()));
    
    }
    
    /**
     * Translates the path by checking if a defined servlet exists.
     *
     * @param  path request path to translate
     * @return      servlet alias
     */
    protected static String findServlet(String path) {

        String testme = path;
        
        while (iws.servlets.get(testme.toLowerCase()) == null) {
            if (testme.endsWith("/")) {
                testme = testme.substring(0, testme.length()-1);
            } else {
                int i = testme.lastIndexOf('/');
                if (i == -1) return null;
                testme = testme.substring(0, i+1);
            }
        }
        // Returns the matching prefix itself, not the servlet it maps to.
        return testme;
    }
    
    /**
     * Checks if the path starts with a servlet alias.
     *
     * @param  path request path to check
     * @return      servlet name
     */
    protected static String translateServlets(String path) {

        Object servlet = null;
        String testme = path;
        
        while ((servlet = iws.servlets.get(testme.toLowerCase())) == null) {
            if (testme.endsWith("/")) {
                testme = testme.substring(0, testme.length()-1);
            } else {
                int i = testme.lastIndexOf('/');
                if (i == -1) return null;
                testme = testme.substring(0, i+1);
            }
        }
        return (String) servlet;
    
    }
    
    /**
     * Checks the file ending for a filter.
     *
     * @param  path request path to check
     * @return      filter name
     */
    protected static String getFilter(String path) {
    
        String filter = null;
        // The suffix runs from the last "." anywhere in the path and includes the dot, lowercased.
        // "/x/Page.SHTML" looks up ".shtml".
        int i = path.lastIndexOf('.');
        if (i != -1) filter = (String) iws.filters.get(path.substring(i).toLowerCase());
        return filter;
    
    }
    
    /**
     * Checks the file ending for a filter.
     *
     * @param  path request path to check
     * @return      longest path ending
     */
    protected static String findFilter(String path) {
    
        String testme = path;
        
        // Shortens the path the same way as the alias lookup until some prefix has a suffix with a
        // registered filter.
        while (getFilter(testme) == null) {
            if (testme.endsWith("/")) {
                testme = testme.substring(0, testme.length()-1);
            } else {
                int i = testme.lastIndexOf('/');
                if (i == -1) return null;
                testme = testme.substring(0, i+1);
            }
        }
        return testme;
    
    }
    
    
    
    /**
     * Checks the file ending for a filter.
     *
     * @param  path request path to check
     * @return      filter name
     */
    protected static String translateFilters(String path) {
    
        String filter = null;
        String testme = path;
        
        while ((filter = getFilter(testme)) == null) {
            if (testme.endsWith("/")) {
                testme = testme.substring(0, testme.length()-1);
            } else {
                int i = testme.lastIndexOf('/');
                if (i == -1) return null;
                testme = testme.substring(0, i+1);
            }
        }
        return filter;
    
    }
    
    /**
     * Checks if the path starts with a service alias.
     *
     * @param  path request path to check
     * @return      service resource, or null if none matches
     */
    protected static String translateService(String path) {
    
        Object service = null;
        String testme = path;
        
        while ((service = iws.resources.get(testme.toLowerCase())) == null) {
            if (testme.endsWith("/")) {
                testme = testme.substring(0, testme.length()-1);
            } else {
                int i = testme.lastIndexOf('/');
                if (i == -1) return null;
                testme = testme.substring(0, i+1);
            }
        }
        return (String) service;
    
    }
    
    /**
     * Returns <code>getPathTranslated()</code> and the first argument of the
     * query string joined with '+' and decoded, or null if there is no query
     * string or the result contains an '='.
     */
    public static String getArgs(HttpServletRequest request) {
        String query = request.getQueryString();
        if (query == null) return null;
        // Only the text before the first "&" is used.
        int i = query.indexOf('&');
        if (i != -1) query = query.substring(0, i);
        String args = request.getPathTranslated()+"+"+query;
        // A "=" marks a name=value query, which yields no arguments. The check runs before
        // decoding, so an encoded "%3D" does not count.
        if (args.indexOf('=') != -1) return null;
        return decodeURL(args);
    }

    /**
     * Returns the parameter part of the query string, or null if it has none.
     */
    public static String getParameters(HttpServletRequest request) {
        String query = request.getQueryString();
        if (query == null) return null;
        int i = query.indexOf('&');
        // "a&b=1" gives "b=1", "x=1&y" is returned whole, and a query with no "=" gives null.
        int j = query.indexOf('=');
        if (i == -1) {
            if (j == -1) {
                return null;
            }
            return query;
        } else if (j == -1) {
            return null;
        } else if (j > i) {
            return query.substring(i+1);
        } else {
            return query;
        }
    }
    
    /**
     * Returns the first cookie whose name matches ignoring case, or null if there is none or the
     * array is null.
     */
    public static Cookie extractCookie(Cookie[] cks, String cookie) {
        if (cks == null) return null;
        for (int i = 0; i < cks.length; i++)
            if (cookie.equalsIgnoreCase(cks[i].getName()))
                return cks[i];
        return null;
    }
    
    /**
     * Builds the CGI environment from the server variables, the request
     * headers and the configured environment entries.
     */
    protected static Hashtable translateHeaders(RequestHandler handler) {
        Hashtable env = new Hashtable();
        
        for (Enumeration keys = handler.server_variables.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            env.put(key, (String) handler.server_variables.get(key));
        }
        
        for (Enumeration keys = handler.request_headers.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String val = (String) handler.request_headers.get(key);
            // Header "Content-Type" becomes HTTP_CONTENT_TYPE. Because this runs after the server
            // variables, a header that maps onto a server variable's key replaces it.
            env.put(new StringBuffer("HTTP_").append(key.replace('-', '_').toUpperCase()).toString(), val);
        }
        
        // Runs after both loops, so a header posing as a server CGI variable is always dropped.
        // Any server variable stored under one of these same names goes with it.
        for (int i = 0; i < Headers.length; i++ ) {
            env.remove(Headers[i][0]);
        }
        
        // Runs last, so configured entries override both server variables and headers. An entry
        // needs "=" after at least one character, and the value may be empty.
        for (int i = 0; i < iws.envs.length; i++) {
            int equal = iws.envs[i].indexOf('=');
            if (equal > 0) {
                env.put(iws.envs[i].substring(0, equal), iws.envs[i].substring(equal+1));
            }
        }
        
        return env;
    }

    /**
     * Formats with the fixed pattern in the default time zone, so only the formatter's zone
     * setting is kept.
     */
    protected static String formatDate(Date date) {
        SimpleDateFormat formatter = (SimpleDateFormat)
                          DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        formatter.applyPattern("MM/dd/yy, HH:mm:ss");
        return formatter.format(date);
    }
    
    /**
     * Tries the three HTTP date forms in turn: RFC 1123, RFC 850, then asctime. New formatters are
     * built on each call, so nothing is shared between threads.
     */
    protected static long parseDate(String date) {
	   SimpleDateFormat dateFormat1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	   SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);

	   SimpleDateFormat dateFormat3 = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US);

	   long modifiedSince = 0;
	   try {
	      modifiedSince = (dateFormat1.parse(date)).getTime();
	   } catch (Exception e) {
	      try {
	         modifiedSince = (dateFormat2.parse(date)).getTime();
	      } catch (Exception e2) {
	         try {
	            modifiedSince = (dateFormat3.parse(date)).getTime();
	         } catch (Exception e3) {
	            // Only an input that matches none of the three forms reaches this point. The
	            // unparsed text is carried as the message.
	            throw new IllegalArgumentException(date);
            }
         }
      }
      
      return modifiedSince;
   }
    
    /**
     * Sends the content as a complete 200 text/html response and flushes it.
     */
    protected static void sendItem(HttpServletResponse res, String content) throws IOException {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setContentType("text/html");

        // The declared length is the character count of the content.
        res.setContentLength(content.length());
        res.setDateHeader("Date", (new Date()).getTime());
        
        ServletOutputStream sos = res.getOutputStream();
        sos.print(content);
        sos.flush();
    }

}
