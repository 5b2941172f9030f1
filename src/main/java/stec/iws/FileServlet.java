package stec.iws;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

/**
 * Serves files and directory listings for the translated request path. Handles HEAD, conditional
 * headers, byte ranges and the shared file cache.
 */
public class FileServlet 
  extends HttpServlet{
  // ----------------------------Constants
  private static final String COPYRIGHT =
    "Copyright (c) 1998-1999 Jane Q. Developer. All rights reserved.";

  /**
   * Column widths of the listing: name width and size width in characters.
   */
  private final static int ITEMLEN = 25;
  private final static int FSIZELEN = 10;
  
  // ----------------------------Instance Variables
  private String directoryTemplate;

  /**
   * Initialize this file servlet.
   *
   * @param config A servlet configuration object used by a servlet 
   * container to pass information to a servlet during initialization.
   * @exception javax.servlet.ServletException if exception has occurred that
   * interferes with the servlet's normal operation.
   * @see javax.servlet.GenericServlet
   */
  public void init(ServletConfig config)
    throws javax.servlet.ServletException{
    super.init(config);
    //-- load directory template
    try{
      directoryTemplate = iws.getItem("./html/directory.html");
    }
    catch(IOException ie){
      throw new ServletException(ie.getMessage());
    }
  }

  /**
   * Service all requests for file and directory resources.
   *
   * @param req An HttpServletRequest object that contains the request the 
   * client has made of the servlet.
   * @param res An HttpServletResponse object that contains the response the 
   * servlet sends to the client.
   * @exception ServletException if exception has occurred that
   * interferes with the servlet's normal operation.
   * @exception IOException if exception has occurred that
   * interferes with the servlet's normal operation.
   */
  public void service(HttpServletRequest req,
    HttpServletResponse res)throws ServletException,IOException
  {
    //-- determine request type
    boolean ishead = false;
    // GET and POST are served the same way. HEAD sends headers only, and any other method gets
    // 405.
    String method = req.getMethod();
    //-- check valid methods
    if(method.equals("GET")||method.equals("POST")){
      ishead = false;
    }
    else if(method.equals("HEAD")){
        ishead = true;
    }
    else{
      //-- invalid method
      res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }
    //-- retrieve file
    File f = new File(req.getPathTranslated());
    //-- if we don't have the file return 404
    if(!f.exists()){
      //-- remove this item from the cache if it's from the cache
      //-- may have been cached despite it doesn't exist on disk
      if(iws.fileCache!=null){
        // Frees the cached bytes of a file that no longer exists on disk.
        iws.fileCache.remove(f);
      }
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    
    //-- check if-modified-since header, and change request type
    boolean isnotmodified = false;
    String s = req.getHeader("If-Modified-Since");
    if(s!= null){
      long date = Utils.parseDate(s);
      if(f.lastModified()/1000*1000<= date){
        //-- file has not been modified since specified date
        isnotmodified = true;
        // Setting ishead makes sendFile and sendDirectory skip the body. The 304 status replaces
        // 200 only after they return.
        ishead = true;
      }
    }

    //-- check if-unmodified-since header
    s = req.getHeader("If-Unmodified-Since");
    if(s!= null){
      long date = Utils.parseDate(s);
      if(f.lastModified()/1000*1000> date){
        //-- file has been modified since specified date
        //-- return a 412 status code
        res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
        return;
      }
    }

    //-- is it a directory containing the default file?
    //-- redirect request to correct file
    if(f.isDirectory()&&(iws.defaultFile!= null)){
      //-- check if requested file exists
      // For example, with defaultFile "index.html", a request for /docs redirects to
      // /docs/index.html and /docs/ likewise.
      File deffile = new File(f,iws.defaultFile);
      if(deffile.exists()){
        //-- normalize the request URI
        String uri = Utils.normalizeURI(req.getRequestURI());
        if(uri.endsWith("/")){
          uri = uri + iws.defaultFile;
        }
        else{
          uri = uri+"/"+iws.defaultFile;
        }
        //-- do redirection without displaying redirection page
        res.sendRedirect(uri);
        return;
      }
    }

    //-- check if directory display has been turned off
    if(f.isDirectory()){
      if(!iws.displayDirectory){
        //-- file is directory and directory display is off
        //-- send a 403 status code
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      else{
        //-- send directory contents to client
        sendDirectory(req,res,f,ishead);
      }
    }
    else{
      //-- send file contents to client
      sendFile(req,res,f,ishead);
    }

    //-- did a conditional header match?
    if(isnotmodified){
      //-- send a 304 status code
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      //-- remove the Content-Length header field
      ((RequestHandler)res).response_headers.remove("Content-Length");
    }
    return;
  }

  /**
   * Send regular file to client.
   *
   * @param req An HttpServletRequest object that contains the request the 
   * client has made of the servlet.
   * @param res An HttpServletResponse object that contains the response the 
   * servlet sends to the client.
   * @param f The file object.
   * @param ishead If this is a HEAD request only include the header fields. 
   * @exception IOException if exception has occurred that
   * interferes with the servlet's normal operation.
   */
  private void sendFile(HttpServletRequest req,
     HttpServletResponse res,File f,boolean ishead)
     throws IOException
  {
    //-- add ETag header for future range requests; it changes with the file's date and length
    String entity_etag = Integer.toHexString(f.hashCode())+"-"+
      Long.toHexString(f.lastModified())+"-"+Long.toHexString(f.length());
    //-- send a 200 status code
    res.setStatus(HttpServletResponse.SC_OK);
    //-- set response mimetype by looking at file extension
    res.setContentType(iws.getMimeType(f.getName()));
    //-- set Date HTTP header
    res.setDateHeader("Date",new java.util.Date().getTime());
    //-- set Last-Modified HTTP header
    res.setDateHeader("Last-Modified",f.lastModified());
    //-- specifies that the server accepts byte range requests
    res.setHeader("Accept-Ranges","bytes");
    //-- an entity tag is associated with the entity being returned
    res.setHeader("ETag",entity_etag);
    //-- return no entity body?
    if(ishead){
      //-- head request only
      return;
    }
    //-- check If-Range header should the request be considered a Range
    //-- request or as a full entity request.
    boolean if_ok = true;
    // A Range header is honored only when If-Range is absent, equals this ETag, or is a date no
    // earlier than the file's modification time. Otherwise the full entity is sent.
    String if_range = req.getHeader("If-Range");
    if(if_range!= null){
      if(if_range.equals(entity_etag)){
        //-- if_range field specifies the same etag that the server would have
        if_ok = true;
      }
      else{
        //-- determine if file has been modified since the date specified
        try{
          //-- be tolerant if date is malformed, treat as full request
          long date = Utils.parseDate(if_range);
          if(f.lastModified()/1000*1000<= date){
            if_ok = true;
          }
          else{
            if_ok = false;
          }
        }catch(Exception e)
         {
          if_ok = false;
        }
      }
    }
    //-- check valid Range header to process and range to send
    boolean range_ok = false;
    long range_init = 0;
    // By default the range is the whole file: a 1000-byte file gives 0..999.
    long range_end = f.length()-1;
    if(if_ok){
      String range = req.getHeader("Range");
      if(range!= null){
        // Only the form "bytes=start-end" is parsed. Anything else falls back to a full response.
        int index = range.indexOf('=');
        if(index!= -1){
          String type = DString.trim(range.substring(0,index));
          if(type.equalsIgnoreCase("bytes")){
            range = range.substring(index+1);
            index = range.indexOf('-');
            if(index!= -1){
              //-- we have a value for bytes-init
              try{
                //-- be tolerant: if range is not valid we send full entity
                range_init = Long.parseLong(
                  DString.trim(range.substring(0,index)));
              }catch(NumberFormatException nfe)
                {
                // An empty or non-numeric start marks the suffix form "bytes=-N".
                range_init = -1;
              }
              //-- we have a value for bytes-end
              try{
                //-- be tolerant: if range is not valid we send full entity
                range_end = Long.parseLong(
                  DString.trim(range.substring(index+1)));
              }catch(NumberFormatException nfe)
                {
                // An empty end means up to the last byte: "bytes=500-" on 1000 bytes gives
                // 500..999.
                range_end = f.length()-1;
              }
              //-- we have a tail request in bytes
              if(range_init== -1){
                //-- we have a tail request
                //-- range_end contains size of tail request
                range_init = f.length()-range_end;
                // For example, "bytes=-100" on a 1000-byte file gives 900..999.
                range_end = f.length()-1;
              }
              //-- clamp range end to the last byte of the file
              if(range_end> f.length()-1){
                // An end beyond the file is clamped: "bytes=0-5000" on 1000 bytes gives 0..999.
                range_end = f.length()-1;
              }
              //-- validate requested range
              if((range_init >= 0)&&(range_end >= range_init)){
                // A start past the file end is rejected: "bytes=2000-" on 1000 bytes clamps the
                // end to 999, which is below 2000, so the full entity is sent with 200.
                range_ok = true;
              }
            }
            else{
              //-- invalid range
              //-- treat as full entity request
            }
          }
          else{
            //-- invalid range_type
            //-- treat as full entity request
          }
        }
        else{
          //-- invalid range
          //-- treat as full entity request
        }
      }
    }
    //-- do we send the file from the cache to the client?
    byte cache[]= null;
    OutputStream out = res.getOutputStream();
    if(iws.fileCache!=null){
      // get returns null for files larger than the cache limit, which are then read from disk.
      cache = iws.fileCache.get(f);
    }
    if(cache!=null){
      // The cached array and the range bounds both come from the same file, so the Content-Range
      // total is cache.length.
      if(range_ok){
        //-- send a range of entity
        int chunklen = (int)(range_end-range_init+1);
        //-- send range of entity
        //-- data is sent as chunks of 8192 bytes
        //-- specify the Content-Range,Content-Length headers
        res.setHeader("Content-Range","bytes "+range_init+
          "-"+range_end+"/"+cache.length);
        // For example, range 900..999 gives chunklen 100, no full chunks and a 100-byte remainder.
        res.setContentLength(chunklen);
        //-- send a 206 partial content
        res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        //-- send data
        long count = chunklen/8192;
        for(int i=0;i<count;i++){
          // Each full chunk starts 8192 bytes after the previous one, counted from range_init. For
          // example, chunklen 20000 gives chunks at range_init and range_init+8192, then a
          // 3616-byte remainder at range_init+16384.
          int off = (int)(i*8192+range_init);
          out.write(cache,off,
            8192);
        }
        int restlen = (int)(chunklen-
          count*8192);
        if(restlen> 0){
          int off = (int)(count*8192+
            range_init);
          out.write(cache,off,restlen);
        }
      }
      else{
        res.setContentLength(cache.length);
        //-- send data
        long count = cache.length/8192;
        for(int i=0;i<count;i++){
          int off = i*8192;
          out.write(cache,off,8192);
        }
        int restlen = (int)(cache.length-
          count*8192);
        if(restlen> 0){
          int off = (int)(count*8192);
          out.write(cache,off,restlen);
        }
      }
    }
    else{
      byte buf[]= new byte[8192];
      if(range_ok){
        //-- send a range of entity
        long chunklen = range_end-range_init+1;
        // RandomAccessFile allows seeking straight to the range start without reading the bytes
        // before it.
        RandomAccessFile raf = new RandomAccessFile(f,"r");
        //-- send range of entity
        //-- data is sent as chunks of 8192 bytes
        //-- specify the Content-Range,Content-Length headers
        res.setHeader("Content-Range","bytes "+range_init+
          "-"+range_end+"/"+f.length());
        res.setContentLength((int)chunklen);
        //-- send a 206 partial content
        res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        //-- send data
        try{
          raf.seek(range_init);
          long count = chunklen/8192;
          for(int i=0;i<count;i++){
            // Each pass sends whatever one read returns, up to 8192 bytes.
            out.write(buf,0,raf.read(buf));
          }
          int restlen = (int)(chunklen-
            count*8192);
          if(restlen> 0){
            out.write(buf,0,raf.read(buf,0,restlen));
          }
        }finally{
          if(raf!= null)raf.close();
        }
      }
      else{
        //-- set the Content-Length response header
        FilterInputStream in = new BufferedInputStream(
          new FileInputStream(f));
        // Content-Length is taken from the file length at this moment, before streaming begins.
        res.setContentLength((int)f.length());
        try{
          int read;
          //-- send data
          while((read = in.read(buf))> 0){
            out.write(buf,0,read);
          }
        }finally{
          if(in!= null)in.close();
        }
      }
    }
    out.flush();
    return;
  }

  /**
   * Send directory listing page to the client.
   *
   * @param req An HttpServletRequest object that contains the request the 
   * client has made of the servlet.
   * @param res An HttpServletResponse object that contains the response the 
   * servlet sends to the client.
   * @param f The file object.
   * @param ishead If this is a HEAD request only include the header fields.
   * @exception IOException if exception has occurred that
   * interferes with the servlet's normal operation.
   */
  private void sendDirectory(HttpServletRequest req,HttpServletResponse res,
    File f,boolean ishead)
    throws IOException{
    //-- Send a 200 status code
    res.setStatus(HttpServletResponse.SC_OK);
    //-- set mimetype to HTML
    res.setContentType("text/html");
    //-- set Date HTTP header
    res.setDateHeader("Date",new java.util.Date().getTime());
    //-- return no entity body?
    if(ishead){
      return;
    }
    //-- build the directory listing page
    String directory = new String(directoryTemplate);
    StringBuffer sb = new StringBuffer();
    //-- normalize the request URI
    String uri = Utils.normalizeURI(req.getRequestURI());
    //-- list directory
    String files[]= f.list();
    for(int i=0;(files!= null)&&(i<files.length);i++){
      String fname = files[i];
      // Names longer than ITEMLEN are cut for display only; the link still uses the full name.
      // Padding keeps the columns aligned: a 10-character name gets 15 spaces.
      if(files[i].length()> ITEMLEN){
        fname = files[i].substring(0,ITEMLEN);
      }
      File entry = new File(f,files[i]);
      if(entry.isDirectory()){
        // URI, file name and display text are escaped so names containing quotes or angle brackets
        // cannot break the markup.
        sb.append("<A HREF=\""+escapeHtml(Utils.concatPath(uri,files[i]))+"\">"+
            escapeHtml(fname)+"</A> "+
            DString.pad("",
              " ",ITEMLEN-fname.length(),'L')+
            DString.pad("DIR",
              " ",FSIZELEN,'L')+" "+
            Utils.formatDate(new Date(entry.lastModified()))+
            "<BR>");
      }
      else{
        sb.append("<A HREF=\""+escapeHtml(Utils.concatPath(uri,files[i]))+"\">"+
            escapeHtml(fname)+"</A> "+
            DString.pad("",
              " ",ITEMLEN-fname.length(),'L')+
            DString.pad(""+entry.length(),
              " ",FSIZELEN,'R')+" "+
            Utils.formatDate(
              new Date(entry.lastModified()))+
            "<BR>");
      }
    }
    // The parent link drops the last path segment: "/a/b" gives "/a". "/a" has its slash at index
    // 0, so it gives "/".
    int index = uri.lastIndexOf('/');
    String parent = "/";
    if((index!= -1)&&(index!= 0)){
      parent = uri.substring(0,index);
    }
    String data = directory;
    data = DString.replace(data,"%host%",
      escapeHtml(((RequestHandler)req).getHost()));    
    data = DString.replace(data,"%uri%",escapeHtml(uri));
    data = DString.replace(data,"%parent%",escapeHtml(parent));
    data = DString.replace(data,"%directory%",sb.toString());
    data = DString.replace(data,"%date%",(new java.util.Date()).toString());
    //-- set the Content-Length response header
    byte[] bytes = data.getBytes();
    res.setContentLength(bytes.length);
    OutputStream out = res.getOutputStream();
    out.write(bytes);
    out.flush();
    return;
  }

  /**
   * Null passes through unchanged. The five escaped characters cover both element text and double-
   * or single-quoted attributes.
   */
  private static String escapeHtml(String s)
  {
    if(s== null){
      return(s);
    }
    StringBuffer sb = new StringBuffer(s.length());
    for(int i=0;i<s.length();i++){
      char c = s.charAt(i);
      switch(c){
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c); break;
      }
    }
    return(sb.toString());
  }

  /**
   * Returns a string containing information about the file servlet,
   * such as name, version, and copyright. 
   *
   * @return String information about this servlet, including name, 
   * version and copyright
   */
  public String getServletInfo()
  {
    StringBuffer s = new StringBuffer();
    s.append("Examplesoft (R) iWS Web Server Version 1.0.0 01/26/99\n");
    s.append("Copyright (C) Examplesoft 1998-1999. All rights reserved.\n\n");
    s.append("FileServlet");
    return(s.toString());
  }
}
