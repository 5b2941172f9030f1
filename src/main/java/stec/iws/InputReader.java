/*
 * Copies all bytes from an input stream to an output stream on its own thread, then closes the
 * input and wakes a caller blocked in waitFor. Both methods share the done flag under this
 * object's monitor, so waitFor returns once the copy ends, whether by end of stream or an error,
 * or when the wait is interrupted.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputReader extends Thread
{
  private static final String COPYRIGHT =
    "Copyright (c) 1998-1999 Jane Q. Developer. All rights reserved.";

  boolean done = false;
  InputStream is;
  OutputStream os;

  public InputReader(InputStream is,OutputStream os)
  {
    this.is = is;
    this.os = os;
  }

  public synchronized void waitFor()
  {
    try{
      while(!done){
        wait();
      }
    }catch(InterruptedException ie){
      //-- 2 is the errors log
      iws.logger.log(2,ie,"");
    }
    return;
  }

  public synchronized void run()
  {
    try{
      int read;
      byte buf[]= new byte[8192];
      // The loop stops only when read returns -1 at end of stream.
      while((read = is.read(buf,0,buf.length))>=0){
        os.write(buf,0,read);
      }
      return;
    }catch(IOException ie)
     {
      iws.logger.log(2,ie,"");
      return;
    }
    finally{
      try{
        if(is!= null)is.close();
      }catch(IOException ie)
      {
        iws.logger.log(2,ie,"");
      }
      // This is set in finally so a failed copy still releases waitFor.
      done = true;
      notify();
    }
  }
}
