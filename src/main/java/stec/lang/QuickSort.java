package stec.lang;

/**
 * This class sorts the elements of an entity (array, List, Collection, etc). Subclasses must specify methods to do the following:
 * <UL>
 * <LI>Compare the elements
 * <LI>Return the element count
 * <LI>Extract an element from the entity given its offset
 * <LI>Replace an element of the entity
 * </UL>
 * Methods extract and replace take elements of class Object as arguments to gain generality.<br>
 */
public abstract class QuickSort
   {
   private static final String COPYRIGHT = "Copyright (c) 1998-1999 Example Author. All rights reserved.";

   /**
    * Compares two elements.<P>
    * If element1 is greater than element2, a number bigger than zero must be returned.<br>
    * If element1 is equal to element2, zero must be returned.<br>
    * If element1 is smaller than element2, a number less than zero must be returned.<P>
    * @param element1  Element to compare.
    * @param element2  Another element to compare.
    * @return  A number less than, equal to, or greater than zero
    * if element1 is less than, equal to, or greater than element2.
    */
   public abstract int compare(Object element1, Object element2);

   /**
    * <b>Subclasses must override this method to return the size of the entity to be sorted.</b><P>
    * Returns the number of elements in the array to be sorted.
    * @param entity The entity to be sorted.
    * @return  Number of elements in entity.
    */
   public abstract int count(Object entity);

   /**
    * <b>Subclasses must override this method to extract the offset-th element of a data structure.</b>
    * @param entity Entity to extract the element from.
    * @param offset Offset of the element in the entity.
    * @return Offset-th element of entity.
    */
   public abstract Object extract(Object entity, int offset);

   /**
    * <b>Subclasses must override this method to replace the index-th element of a data structure.</b>
    * @param entity Entity which will have an element replaced.
    * @param index offset of the element in the entity.
    * @param newValue New value to assign to the index-th element.
    */
   public abstract Object replace(Object entity, int index, Object newValue);

   /**
    * Sorts the elements of an entity.<P>
    * @param entity The entity to be sorted.
    * @return The sorted entity.
    */
   public Object sort(Object entity)
      {
      // An empty entity has no pivot to take, and is already sorted.
      if (count(entity) == 0)
         return entity;
      return sort(entity, 0, count(entity) -1);
      }

   /**
    * Hoare-style partition of the inclusive range lo0..hi0. Elements move only through replace, so
    * replace must change entity in place; its return value is ignored. Equal elements may change
    * order.
    */
   private Object sort(Object entity, int lo0, int hi0)
      {
      int lo = lo0;
      int hi = hi0;
      Object mid;
      Object aux;

      // The pivot is held as a value, not an index, so swaps that move its slot don't change later
      // comparisons.
      mid =extract(entity, (lo0 +hi0) /2);

      while (true)
         {
         // Both scans stop on an element equal to mid, which keeps lo and hi inside the range
         // without bound checks. This holds only if compare is consistent.
         while (compare(extract(entity, lo), mid) < 0)
            ++lo;
         while (compare(mid, extract(entity, hi)) < 0)
            --hi;
         if (lo <= hi)
            {
            aux =extract(entity, lo);
            replace(entity, lo, extract(entity, hi));
            replace(entity, hi, aux);
            // Stepping past the swapped pair keeps runs of equal elements from stalling the loop.
            ++lo; --hi;
            }
         if (lo > hi) // partitions are done, sort each side
            {
            // Recurse on lo0..hi and lo..hi0; a side with fewer than two elements is skipped.
            if (lo0 < hi)
               entity =sort(entity, lo0, hi);

            if (lo < hi0)
              entity =sort(entity, lo, hi0);

            return entity;
            }
         }
      }
   }
