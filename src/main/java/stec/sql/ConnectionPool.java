/*
 * Keeps a stack of idle pooled connections for one JDBC URL and set of connection properties. Each
 * constructor builds a Properties set and opens initSize connections up front. getConnection pops
 * an idle connection, or opens a new one while fewer than maxSize exist, and returns null once
 * that limit is reached. putConnection pushes a returned connection back, or kills it when enough
 * are already idle. destroyPool kills every idle connection and marks the pool as destroyed.
 */
package stec.sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Stack;

public class ConnectionPool
   {
   private static final String COPYRIGHT ="Copyright (c) 1998-1999 Example Author. All rights reserved.";

   /**
    * Idle wrapped connections; set to null by destroyPool, and putConnection checks for that null.
    */
   protected Stack connections;
   protected String url;
   protected Properties info;
   protected int initSize;
   /**
    * Counts connections that exist, idle or handed out, and is checked against maxSize before
    * another one is opened.
    */
   protected int currentSize;
   protected int maxSize;
   protected String driver;

   protected ConnectionPool(String driver,String url,Properties info,int initSize,int maxSize) throws Exception
      {
      createConnectionPool(driver,url,info,initSize,maxSize);
      }

   protected ConnectionPool(String driver,String url,int initSize,int maxSize) throws Exception
      {
      Properties info =new Properties();

      createConnectionPool(driver,url,info,initSize,maxSize);
      }

   /**
    * A null user or password is left out of the properties, so the driver sees no such key.
    */
   protected ConnectionPool(String driver,String url,String user,String password,int initSize,int maxSize) throws Exception
      {
      Properties info =new Properties();

      if (user !=null)
         info.put("user",user);

      if (password !=null)
         info.put("password",password);

      createConnectionPool(driver,url,info,initSize,maxSize);
      }

   private void createConnectionPool(String driver, String url, Properties info, int initSize, int maxSize) throws Exception
      {
      java.sql.Connection conn =null;
      Connection rc =null;

      // Sizes must satisfy 1 <= initSize <= maxSize: for example 2 and 5 pass, while 3 and 2 throw
      // before any connection is opened.
      if (initSize <1)
         throw new IllegalArgumentException("Illegal initial size: "+initSize);

      if (maxSize <1)
         throw new IllegalArgumentException("Illegal maximum size: "+maxSize);

      if (initSize >maxSize)
         throw new IllegalArgumentException("Illegal initial size > maximum size: "+initSize+" "+maxSize);

      // Loads the driver class so that DriverManager can find a driver for the URL.
      Class.forName(driver);

      try
         {
         connections =new Stack();

         for (int i =0; i <initSize; i++)
            {
            conn =DriverManager.getConnection(url,info);

            rc =new Connection(this,conn);
            // Once wrapped, the raw connection belongs to the wrapper; clearing conn keeps the
            // catch block from closing it directly, since wrappers are killed from the stack
            // instead.
            conn =null;
            connections.push(rc);
            }
         }
      catch (Exception e)
         {
         // A raw connection that was opened but not yet wrapped is closed, every wrapper already
         // pushed is killed, and the same exception is rethrown, so a failed constructor leaves
         // none of its connections open.
         if (conn !=null)
            conn.close();

         while (connections.size() >0)
            ((Connection)connections.pop()).kill();

         throw e;
         }

      // The fields are assigned only after every initial connection has opened.
      this.url =url;
      this.info =info;
      this.initSize =initSize;
      this.currentSize =initSize;
      this.maxSize =maxSize;
      this.driver =driver;
      }

   protected synchronized void destroyPool()
      {
      while (connections.size() >0)
         {
         try
            {
            ((Connection)connections.pop()).kill();
            }
         catch (Exception e)
            {
            }
         }
      connections =null;
      }

   protected boolean contains(Object rConn)
      {
      return connections.contains(rConn);
      }

   /**
    * With initSize 2, a stack already holding 3 idle connections kills the returned one and lowers
    * currentSize, while a stack of 2 takes it.
    */
   protected synchronized void putConnection(Connection conn) throws SQLException
      {
      // a destroyed pool keeps nothing
      if (connections ==null)
         conn.kill();
      else
         // if the pool contains more spare connections than what's the init size of the pool, kill them i.e. discard them
         if (connections.size() >initSize)
            {currentSize--; conn.kill();}
         else
            connections.push(conn);
      }

   protected synchronized Connection getConnection() throws Exception
      {
      java.sql.Connection conn =null;
      Connection rc =null;

      // if the stack is empty, create one more connection if the pool size allows
      if (connections.size() ==0)
         {
         // With maxSize 3 and currentSize 3, the caller gets null instead of an exception or a
         // wait.
         if (currentSize >=maxSize)
            return null;

         Class.forName(driver);

         try
            {
            conn =DriverManager.getConnection(url,info);

            rc =new Connection(this,conn);
            }
         catch(Exception e)
            {
            if (conn !=null)
               conn.close();

            throw e;
            }

         // Counted only after a successful open, so a failed open leaves currentSize unchanged.
         currentSize++;
         return rc;
         }
      else    // the stack contains unused connections
         {
         return (Connection)connections.pop();
         }
      }
   }
