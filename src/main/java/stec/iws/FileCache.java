package stec.iws;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import stec.lang.QuickSort;

/**
 * Caches file contents in memory, keyed by absolute path, with the total bytes held kept at or
 * under maxSize. When room is needed, the least recently accessed entries are evicted first.
 */
class FileCache
{
  // ----------------------------Constants
  private static final String COPYRIGHT =
    "Copyright (c) 1998-1999 Jane Q. Developer. All rights reserved.";

  class Item
  {
    String fname;
    long lastAccessed;
    byte[]bytes;
    long lastModified;
  }

  // ----------------------------Instance Variables
  private int maxSize;
  private int currentSize;
  private Hashtable table = new Hashtable();
  private Vector entries = new Vector();

  FileCache(int maxSize)
  {
    this.maxSize = maxSize;
  }

  /**
   * A file exactly maxSize bytes long still counts as cacheable, though caching it evicts
   * everything else.
   */
  protected boolean canCache(File f)
  {
    if(f.length( )> maxSize){
      return(false);
    }
    else{
      return(true);
    }
  }

  protected void remove(File f)
  {
    String fname = f.getAbsolutePath();
    Object o = table.get(fname);
    //-- do we have this entry?
    if(o!=null){
      removeItem(fname,(Item)o);
    }
  }

  /**
   * currentSize, table and entries change together under one lock so the three stay
   * consistent; an entry another thread removed or replaced first is not counted twice.
   */
  private synchronized void removeItem(String fname,Item item)
  {
    if(table.get(fname)== item){
      currentSize-=item.bytes.length;
      entries.removeElement(item);
      table.remove(fname);
    }
  }

  protected byte[]get(File f)throws FileNotFoundException,IOException
  {
    byte[]bytes = null;
    String fname = f.getAbsolutePath();
    Object o = table.get(fname);
    //-- do we have this entry?
    long flength = f.length();
    if(o==null){
      //-- no it's not there
      //-- if file is too large ignore !!
      if(flength> maxSize){
        return(null);
      }
      else{
        bytes = addItem(f,fname);
      }
    }
    else{
      //-- yes it's probably there
      Item cached = (Item)o;
      //-- has file changed since we cached it?
      long flastModified = f.lastModified();
      // A change in either modification time or length marks the entry stale. It is dropped before
      // the file is re-read.
      if((flastModified!=cached.lastModified)||
        (flength!=cached.bytes.length)){
        //-- yes file has changed
        removeItem(fname,cached);
        //-- if file is too large ignore !!
        if(flength> maxSize){
          return(null);
        }
        bytes = addItem(f,fname);
      }
      else{
        //-- file has not changed
        cached.lastAccessed = System.currentTimeMillis();
        bytes = cached.bytes;
      }
    }
    return(bytes);
  }

  private byte[]addItem(File f,String fname)
    throws FileNotFoundException,IOException
  {
    byte[]bytes = getFile(f);
    int flength = (int)f.length();
    // free is the room left. For example, with maxSize 1000, currentSize 900 and a 300-byte
    // file, 100 bytes are free, so makeSpace(200) is called.
    int free = maxSize-currentSize;
    if (flength> free){
      makeSpace(flength-free);
    }
    Item i = new Item();
    i.bytes = bytes;
    i.lastModified = f.lastModified();
    i.fname = fname;
    i.lastAccessed = System.currentTimeMillis();
    synchronized(this)
    {
      currentSize+=flength;
      Item old = (Item)table.put(fname,i);
      if(old!= null){
        currentSize-=old.bytes.length;
        entries.removeElement(old);
      }
      entries.addElement(i);
    }
    return(bytes);
  }

  /**
   * Evicts entries in ascending lastAccessed order until at least space bytes are freed. For
   * example, with currentSize 900 and space 200, the target is 700.
   */
  private synchronized void makeSpace(int space)
  {
    QuickSortFileCacheItems sorter = new QuickSortFileCacheItems();
    int count = entries.size();
    Item list[]= new Item[count];
    entries.copyInto(list);
    Item sorted[]= sorter.sort(list);
    //-- size the cache has to shrink to
    int target = currentSize-space;
    for(int i=0;i<count;i++){
      if(currentSize <= target){
        //-- we have enough space now
        break;
      }
      removeItem(sorted[i].fname,sorted[i]);
    }
  }

  private byte[]getFile(File f)throws FileNotFoundException,IOException
  {
    byte[]bytes = null;
    FilterInputStream r = new BufferedInputStream(new FileInputStream(f));
    try{
      int len = (int)f.length();
      byte[]buf = new byte[len];
      // Reads until the whole buffer is filled; a file that got shorter raises an error.
      new DataInputStream(r).readFully(buf);
      bytes = buf;
    }finally{
      if(r!= null)r.close();
    }
    return(bytes);
  }

  //-----------------------------------------------------------------------
  //-- inner classes
  //-----------------------------------------------------------------------
  class QuickSortFileCacheItems
    extends QuickSort{
    public Item[]sort(Item[]list){
      return((Item[])super.sort(list));
    }
    public int compare(Object a,Object b){
      Item nodeA = (Item)a;
      Item nodeB = (Item)b;
      // Ascending order puts the least recently accessed item first, which makeSpace evicts first.
      return((nodeA.lastAccessed< nodeB.lastAccessed)? -1:
        ((nodeA.lastAccessed> nodeB.lastAccessed)? 1: 0));
    }
    public int count(Object list){
      return(((Item[])list).length);
    }
    public Object extract(Object list,int index){
      return(((Item[])list)[index]);
    }
    public Object replace(Object list,int index,Object value){
      Item[]l= (Item[])list;
      l[index]= (Item)value;
      return(l);
    }
  };
}
