package stec.lang;

/**
 * Static methods to manipulate dlm (data layout strings): Strings where the values are separated by a common delimiter.
 */
public class DString
   {
   /**
    * Fields are split on a delimiter string. count and dcount skip delimiters inside single
    * quotes, while extract, and the find methods built on it, split on every occurrence.
    */
   private static final String COPYRIGHT = "Copyright (c) 1998-1999 Example Author. All rights reserved.";

   /**
    * Returns the number of occurrences of delimiter delimiter in the source data layout string (dlm).<P>
    * Delimiters enclosed in single quotes are not counted. Returns 0 if the source string is empty or the delimiter
    * was not found.<P>
    * @param dlm           String to search.
    * @param delimiter     Field separator.
    * @return int, number of occurrences.
    */
   public static int count(String dlm, String delimiter)
      {
      // A null dlm throws here, before the empty check.
      int  init =0,count =0,dl =dlm.length();
      boolean inside =false;

      if (dlm.equals(""))
         return 0;

      while (init < dl) // scan for the delimiter but skip values enclosed in quotes
         {
         // A quote toggles the quoted state before the delimiter test, so "a,'b,c',d" with ","
         // counts 2.
         if (dlm.charAt(init) == '\'') // check if we are inside or outside the quotes
            inside =(!inside);

         if (!inside && dlm.startsWith(delimiter, init))
           {
            // On a match the cursor jumps past the whole delimiter, so matches never overlap:
            // "aaa" with "aa" counts 1.
            init +=delimiter.length(); // if it's not a quoted delimiter, count and shift the cursor beyond it
            count++;
           }
         else
            init++;
      }
      return count;
   }

    /**
    * Returns the number of fields in the source data layout string (dlm).<P>
    * Returns 0 if the string is empty.<P>
    * @param dlm           String to search.
    * @param mark          Field separator.
    * @return int, number of fields.
    */
   public static int dcount(String dlm, String mark)
      {
      int count =count(dlm,mark);

      // Fields are delimiters plus one: "a,b" gives 2 and "," gives 2, but "" gives 0 rather than
      // one empty field.
      if ((count != 0) || (dlm.length() != 0)) // don't count if string len is 0 and no mark
         count++;
      return count;
      }

    /**
    * Return the fieldNumber-th value (starting at 0) from dlm data layout string separated by a common delimiter.<P>
    * @param dlm               Source data layout string.
    * @param delimiter         Value delimiter.
    * @param fieldNumber       Value number (starting at 0).
    * @return Specified token, or null if not found within the data layout string.
    */
   public static String extract(String dlm,String delimiter,int fieldNumber)
      {
      // Field 0 starts at offset 0 with nothing in front. Every later field starts right after
      // the whole delimiter found at init. Example: "a,b,c", field 1 gives init 1 and end 3, so
      // the result is "b"; ",a", field 0 gives "".
      int k,init =0, end;

      for (k =0; k < fieldNumber; k++)
         {
         // Stops early when there are too few delimiters, and extract then returns null: "a,b",
         // field 5 gives null.
         if ((init =dlm.indexOf(delimiter, (k == 0) ? 0 : init +delimiter.length())) == -1)
            break;
         }
      if (init == -1)
         return null;

      end =dlm.indexOf(delimiter, (fieldNumber == 0) ? 0 : init +delimiter.length());

      if (end == -1)
         if (fieldNumber == 0)
            return dlm.substring(init, dlm.length());
         else
            return dlm.substring(init +delimiter.length(), dlm.length());
      else
         if (fieldNumber == 0)
            return dlm.substring(init, end);
         else
            return dlm.substring(init +delimiter.length(), end);
      }

   /**
    * Global replace string1 with string2 string in source.<P>
    * @param source     source string.
    * @param from       substring to be replaced.
    * @param to         substring replacement.
    * @return String with substrings replaced.
    */
   public static String replace(String source,String from,String to)
      {
      int tl =to.length();
      int fl =from.length();
      int sf =source.indexOf(from);

      while (sf != -1)
         {
         // The search resumes after the inserted text, so a replacement that contains the searched
         // text is not replaced again: "aa" with "a" to "aa" gives "aaaa".
         source =source.substring(0, sf) +to +
            source.substring(sf +fl);

         sf =source.indexOf(from, sf +tl);
         }
       return source;
      }

   /**
    * Replace the first occurrence of string1 with string2 in source.<P>
    * @param source     source string.
    * @param from       substring to be replaced.
    * @param to         substring replacement string.
    * @return String with substring replaced.
    */
   public static String change(String source,String from,String to)
      {
      int fl =from.length();
      int sf =source.indexOf(from);

      if (sf != -1)
         source =source.substring(0, sf) +to +
            source.substring(sf +fl);
      return source;
      }

   /**
    * Return padded source padChar string left-justified, truncated or filled with padChar on the right to specified length.<P>
    * @param source   Sring to pad.
    * @param padChar  Char to pad the string with.
    * @param length   Length of the resulting string.
    * @param justify  Justification of the source string within the resulting string: <code>'r'</code> for right-justification, anything else for left justification.
    * @return Padded string.
    */
   public static String pad(String source, String padChar, int length, char justify)
      {
      StringBuffer aux =new StringBuffer(source);

      // After lowering, 'R' right-justifies too.
      justify =Character.toLowerCase(justify); // justify is to be one char,
                                               // solve case discrepancy

      while (aux.length() < length) // instead of doing several calcs and try to find the exact number of times we'll have
                                 // to add padChar, we lazily loop and chop
         {
         // A padChar longer than one character may overshoot the length; the substring below cuts
         // the surplus.
         if (justify == 'r')
            aux.insert(0, padChar);
         else
            aux.append(padChar);
         }

      // Right justification keeps the rightmost length characters, so a longer source loses its
      // start. "abcdef" padded to 3 gives "def" with 'r' and "abc" otherwise; "42" padded with "0"
      // to 5 with 'r' gives "00042".
      if (justify == 'r')
         return aux.toString().substring(aux.length() -length, aux.length());

      return aux.toString().substring(0, length);
      }

   /**
    * Return trim source string i.e. zero length string if there's
    * nothing but white space in it or left slide the string
    * to remove blanks and terminators from the rightmost part of the string.
    * @param source    Source string.
    * @return Trimmed string.
    */
   public static String trim(String source)
      {
      int init, end;

      if (source.length() == 0)
         return source;

      // Character.isWhitespace decides what is stripped. An all-blank string leaves init at its
      // length, end cannot pass below it, and the result is empty: "   " gives "".
      for (init =0; ((init < source.length()) && Character.isWhitespace(source.charAt(init))); init++);
      for (end =source.length() -1; ((end > init) && Character.isWhitespace(source.charAt(end))); end--);

      return source.substring(init, end +1);
      }

   /**
    * Return the <b>offset</b> from the first occurrence of string <B>find</B> from a dlm string field list separated with
    * delimiters <B>delimiter</B>.<P>
    * @param dlm           dlm dlm string list.
    * @param delimiter     String delimiter.
    * @param find          string to search.
    * @return offset of the first occurrence of the string <B>find</B>, relative to zero, or -1 if not found.
    */
   public static int find(String dlm, String delimiter, String find)
      {
      return find(dlm, delimiter, 0, find);
      }

   /**
    * Return the <b>offset</b> from the first occurrence of string <B>find</B> from a dlm string field list separated with
    * delimiters <B>delimiter</B>.<P>
    * @param dlm           dlm dlm string list.
    * @param delimiter     String delimiter.
    * @param offset        beggining offset.
    * @param find          string to search.
    */
   public static int find(String dlm, String delimiter, int offset, String find)
      {
      // Each field is re-extracted from the start, so the cost grows with the square of the field
      // count. An offset at or past the field count returns -1.
      int i, end = dcount(dlm, delimiter);

      for (i =offset; i < end; i++)
         if (extract(dlm, delimiter, i).equals(find))
            return i;
      return -1;
      }

   /**
    * Return the <b>offset</b> from the first occurrence of string <B>find</B>, ignoring case.<P>
    * @param dlm           dlm dlm string list.
    * @param delimiter     String delimiter.
    * @param find          string to search.
    * @return offset of the first occurrence of the string <B>find</B>, relative to zero, or -1 if not found.
    */
   public static int findIgnoreCase(String dlm, String delimiter, String find)
      {
      return findIgnoreCase(dlm, delimiter, 0, find);
      }

   /**
    * Return the <b>offset</b> from the first occurrence of string <B>find</B>, ignoring case.<P>
    * @param dlm           dlm dlm string list.
    * @param delimiter     String delimiter.
    * @param offset        beggining offset.
    * @param find          string to search.
    */
   public static int findIgnoreCase(String dlm, String delimiter, int offset, String find)
      {
      // Same rules as find, but compares with equalsIgnoreCase.
      int i, end = dcount(dlm, delimiter);

      for (i =offset; i < end; i++)
         if (extract(dlm, delimiter, i).equalsIgnoreCase(find))
            return i;
      return -1;
      }
   }
