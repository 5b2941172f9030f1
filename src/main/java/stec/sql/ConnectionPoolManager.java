/*
 * Registers connection pools by name in one static table, so code anywhere in the program can
 * create, borrow from and destroy them. Each create method checks the name and builds the pool
 * while holding the table's lock, so two callers cannot register the same name. getConnection
 * hands off to the named pool, and the destroy methods take a pool out of the table before killing
 * its idle connections.
 */
package stec.sql;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ConnectionPoolManager
   {
   private static final String COPYRIGHT ="Copyright (c) 1998-1999 Example Author. All rights reserved.";

   /**
    * Maps each pool name to its ConnectionPool and is shared by every caller in the process.
    */
   private static Hashtable  pools =new Hashtable();

   public static void createConnectionPool(String poolName, String driver, String url, int initSize, int maxSize)  throws Exception
      {
      synchronized(pools)
         {
         // if it's already in the hashtable then throw an exception
         if (pools.containsKey(poolName))
            throw new SQLException("Pool "+poolName+" already exists.");

         // The pool is stored only after its constructor succeeds, so a failed creation leaves the
         // name free for another try.
         ConnectionPool cp =new ConnectionPool(driver,url,initSize,maxSize);

         pools.put(poolName,cp);
         }
      }

   public static void createConnectionPool(String poolName,String driver,String url,String user,String password,int initSize,int maxSize) throws Exception
      {
      synchronized(pools)
         {
         // if it's already in the hashtable then throw an exception
         if (pools.containsKey(poolName))
            throw new SQLException("Pool "+poolName+" already exists.");

         ConnectionPool cp =new ConnectionPool(driver,url,user,password,initSize,maxSize);

         pools.put(poolName,cp);
         }
      }

   public static void createConnectionPool(String poolName,String driver,String url,Properties info,int initSize,int maxSize) throws Exception
      {
      synchronized(pools)
         {
         // if it's already in the hashtable then throw an exception
         if (pools.containsKey(poolName))
            throw new SQLException("Pool "+poolName+" already exists.");

         ConnectionPool cp =new ConnectionPool(driver,url,info,initSize,maxSize);

         pools.put(poolName,cp);
         }
      }

   public static void destroyConnectionPool(String poolName)
      {
      ConnectionPool cp;

      // Removing the pool first means lookups by this name miss while destroyPool runs; an unknown
      // name is ignored.
      cp =(ConnectionPool)pools.remove(poolName);
      if (cp ==null)
         return;

      cp.destroyPool();
      }

   public static void destroyAllConnectionPools()
      {
      synchronized(pools)
         {
         Enumeration poolNames =pools.keys();

         while (poolNames.hasMoreElements())
            {
            try
               {
               // A failure on one pool is swallowed so the remaining pools are still destroyed.
               destroyConnectionPool((String)poolNames.nextElement());
               }
            catch (Exception ignore)
               {
               }
            }
         pools.clear();
         }
      }

   public static Connection getConnection(String poolName) throws Exception
      {
      ConnectionPool cp;

      cp =(ConnectionPool)pools.get(poolName);
      // Null is returned for an unknown pool name, and the pool itself also returns null once
      // maxSize connections are in use.
      if (cp ==null)
         return null;

      return cp.getConnection();      
      }

   public static Enumeration getConnectionPools()
      {
      return pools.keys();
      }
   }
