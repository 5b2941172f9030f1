package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Vector;

/**
 * Callers queue messages, and a separate thread running run() writes them out. Targets are 1
 * access, 2 errors and 3 events; any other number goes to stderr.
 */
class Logger implements Runnable
{
  // ----------------------------Constants
  private static final String COPYRIGHT =
    "Copyright (c) 1998-1999 Jane Q. Developer. All rights reserved.";

  class Item
  {
    int to;
    String msg;
    Item(int to,String msg)
    {
      this.to = to;
      this.msg = msg;
    }
  }
  class Log
  {
    private Vector items = new Vector();
    synchronized void add(Item item)
    {
      items.addElement(item);
    }
    /**
     * Returns entries in FIFO order, or null when the queue is empty.
     */
    synchronized Item next()
    {
      Item item = null;
      if(items.size()> 0){
        item = (Item)items.elementAt(0);
        items.removeElementAt(0);
      }
      return(item);
    }
    synchronized int size()
    {
      return(items.size());
    }
  }

  // ----------------------------Instance Variables
  Log log = new Log();
  //-- logging
  PrintStream accesslog;
  PrintStream errorslog;
  PrintStream eventslog;

  /**
   * Initializes the Logger object. 
   *
   * @param root The root directory of the IWS.
   * @exception IOException If an I/O error occurs while opening the log files
   */
  protected Logger(String root)
    throws IOException{
    //-- log files
    if(iws.logAccess){
      // Log files are opened for append under root, and only when that log is enabled. Otherwise
      // the stream stays null.
      accesslog =
        new PrintStream(
          new BufferedOutputStream(
            new FileOutputStream(
              new File(root,"./logs/access.log").getCanonicalPath(),true)));
    }
    if(iws.logErrors){
      errorslog =
        new PrintStream(
          new BufferedOutputStream(
            new FileOutputStream(
              new File(root,"./logs/errors.log").getCanonicalPath(),true)));
    }
    if(iws.logEvents){
      eventslog =
        new PrintStream(
          new BufferedOutputStream(
            new FileOutputStream(
              new File(root,"./logs/events.log").getCanonicalPath(),true)));
    }
  }

  /**
   * Logging thread implementation. 
   */
  public void run()
  {
    while(!iws.shutdown){
      // Waits on this object's monitor, which log() notifies under the same lock. The loop
      // checks size under that lock, so no notify is missed, and rechecks it after every wakeup.
      synchronized(this)
      {
        while(log.size()== 0){
          try{
            wait();
          }catch(InterruptedException ex)
           {
          }
        }
      }
      output();
    }
  }

  /**
   * Write all entries in the logs to the output. 
   */
  protected void output()
  {
    try{
      while(true){
        Item item;
        if((item = log.next())== null){
          return;
        }
        switch(item.to){
          case 1:
            //-- write message to access.log
            accesslog.println(item.msg);
            accesslog.flush();
            break;
          case 2:
            //-- write message to errors.log
            errorslog.print("["+(new Date()).toString()+"] ");
            // Uses print with no newline, since exception entries already end with the stack
            // trace's own line break.
            errorslog.print(item.msg);
            errorslog.flush();
            break;
          case 3:
            //-- write message to events.log
            eventslog.print("["+(new Date()).toString()+"] ");
            eventslog.println(item.msg);
            eventslog.flush();
            break;
          default:
            //-- write message to stderr
            System.err.print("["+(new Date()).toString()+"] ");
            System.err.println(item.msg);
            System.err.flush();
            break;
        }
      }
    }catch(Exception e){
      e.printStackTrace();
      //-- unexpected exception
      return;
    }
  }

  /**
   * Close the logging streams. 
   */
  protected synchronized void stop()
  {
    // Drains queued entries before the streams are closed, so pending messages are written.
    output();
    //-- close log files
    try{
      if(accesslog!= null)accesslog.close();
    }catch(Exception e){
      iws.logger.log(2,e,"");
    }
    try{
      if(errorslog!= null)errorslog.close();
    }catch(Exception e){
      iws.logger.log(2,e,"");
    }
    try{
      if(eventslog!= null)eventslog.close();
    }catch(Exception e){
      iws.logger.log(2,e,"");
    }
  }

  /**
   * Check if we are to log to this stream. 
   *
   * @param to The target logging stream (1 access, 2 errors, 3 events)
   * @return True if target logging stream is enabled
   */
  private static boolean isActive(int to)
  {
    switch(to){
      case 1:
        // Disabled targets are dropped here because their streams were never opened.
        return((iws.logAccess)?true:false);
      case 2:
        return((iws.logErrors)?true:false);
      case 3:
        return((iws.logEvents)?true:false);
      default:
        return(true);
    }
  }

  /**
   * Write message to the specified logging stream. 
   *
   * @param to The target logging stream
   * @param msg The message to log
   */
  protected synchronized void log(int to,String msg)
  {
    if(!isActive(to)){
      return;
    }
    Item item = new Item(to,msg);
    //-- add item to the logs FIFO queue
    log.add(item);
    //-- notify logging thread the log has a new entry
    notify();
  }
  
  /**
   * Write exception information to the specified logging stream. 
   *
   * @param to The target logging stream
   * @param e The exception
   * @param msg The message to log that occurred with the exception
   */
  protected synchronized void log(int to,Exception e,String msg)
  {
    if(!isActive(to)){
      return;
    }
    //-- extract inner exception if necessary
    Throwable t = e;
    while(t instanceof InvocationTargetException){
      t = ((InvocationTargetException)t).getTargetException();
    }
    //-- write message to stderr
    CharArrayWriter w = new CharArrayWriter();
    PrintWriter pw = new PrintWriter(w);
    pw.print(msg);
    t.printStackTrace(pw);
    String s = w.toString();
    // Exception entries are always echoed to stderr as well as queued for their log.
    System.err.println(s);
    Item item = new Item(to,s);
    //-- add item to the logs FIFO queue
    log.add(item);
    //-- notify logging thread the log has a new entry
    notify();
  }
}
