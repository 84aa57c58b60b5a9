package com.valtano.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holder of a name and number, implements hashCode, equals, and toString so it
 * can be compared or used in a map.
 */
public class NameNumberHolder
  {

    private static final String DELIM = "|";
    private static final char DELIM_CHAR = '|';

    /**
     * Public and mutable. Changing _name while the holder is a HashMap key changes its hash and
     * breaks lookups.
     */
    public String _name;
    public int _number;

    public NameNumberHolder(String name)
    {
      this(name, 0);
    }

    public NameNumberHolder(String name, int number)
    {

      _name = name;
      _number = number;
    }

    @Override
    public int hashCode()
    {
      // Hashes the name only. Holders with the same name and different numbers share a bucket but
      // stay distinct keys. A null name throws here.
      return _name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof NameNumberHolder))
        {
          return false;
      }

      NameNumberHolder oh = (NameNumberHolder)obj;

      if (StringUtils.equals(_name, oh._name) && _number == oh._number)
        {
          return true;
      }

      return false;
    }

    @Override
    public String toString()
    {
      return _name + DELIM + _number;
    }

    /**
     * Split a string along the '|' delimiter.
     * 
     * @param str
     *          the string to split
     * 
     *          Strings are split based on a '|' delimiter The actual '|' is '||'
     *          It is terminated with '|'
     * 
     *          Example: The following strings can be interpreted as
     *          <BR>
     *          "300|1||23|2" --> name "300", number 1 <BR>
     *          "||234|1|" --> name "|234", number 1 <BR>
     *          "//|sdf|5|" --> name "//", number 5 <BR>
     */
    private static List splitString(String str)
    {

      List list = new ArrayList();

      int i = 0;
      int start = 0;
      int len = str.length();
      // listInd will be even for the name and odd for the
      // number
      int listInd = 0;
      boolean match = false;

      for (; i < len; i++)
        {
          if (str.charAt(i) == DELIM_CHAR)
            {

              // Only match two '|' not on the name part
              if ((listInd % 2) == 0 && i + 1 < len
                              && str.charAt(i + 1) == DELIM_CHAR)
                {
                  i++; // Just skip over to the next one
                  continue;
              }

              // A name is kept even when empty or only escaped '|', so "|5|" yields "" and "5".
              // Empty number tokens are dropped.
              if (match || (listInd % 2) == 0)
                {
                  // A name keeps its "||" escapes here. stringToMap turns them back into "|".
                  list.add(str.substring(start, i));
                  listInd++;
                  match = false;
              }
              start = i + 1;

            }
            else
              {
                match = true;
            }

        }

      // Text after the last '|' is dropped, so "a|1" gives only "a". "a||b|7|" gives ["a||b",
      // "7"].
      return list;

    }

    public static Map stringToMap(String str)
    {
      Map outMap = new HashMap();
      NameNumberHolder holder;

      List strings = splitString(str);
      int len = strings.size();

      String splitStr;
      // Reads tokens in pairs. An odd count makes get(i + 1) throw, and a non-numeric number makes
      // parseInt throw.
      for (int i = 0; i < len; i += 2)
        {
          splitStr = (String)strings.get(i);
          splitStr = StringUtils.replace(splitStr, DELIM + DELIM, DELIM);

          holder = new NameNumberHolder(splitStr);
          splitStr = (String)strings.get(i + 1);
          holder._number = Integer.parseInt(splitStr);

          // The holder is both key and value. Repeated name and number pairs collapse to one
          // entry.
          outMap.put(holder, holder);
      }

      return outMap;
    }

    /**
     * Interpret the strings as a '|' seprated name/number pair The following
     * string with 3 pairs, can be interpreted as <BR>
     * "300|1||232|" --> name "300", number 1 <BR>
     * "||234|1|" --> name "|234", number 1 <BR>
     * "//|sdf|5|" --> name "//", number 5 <BR>
     * 
     * Strings are split based on a '|' delimiter The actual '|' is '||'
     */
    public static String collectionToString(Collection collection)
    {

      StringBuffer sb = new StringBuffer();

      NameNumberHolder holder;

      String escString;
      for (Iterator it = collection.iterator(); it.hasNext(); )
        {
          holder = (NameNumberHolder)it.next();
          // Escaping mirrors splitString. Name "a|b" with number 3 gives "a||b|3|", and every pair
          // ends with '|'.
          escString = StringUtils.replace(holder._name, DELIM, DELIM + DELIM);
          sb.append(escString);
          sb.append(DELIM).append(holder._number).append(DELIM);

      }

      return sb.toString();
    }

    /**
     * Interpret the strings as a '|' seprated name/number pair The following
     * string with 3 pairs, can be interpreted as <BR>
     * "300|1||232|" --> name "300", number 1 <BR>
     * "||234|1|" --> name "|234", number 1 <BR>
     * "//|sdf|5|" --> name "//", number 5 <BR>
     */
    public static String mapToString(Map map)
    {

      Collection collection = map.values();
      // Output order follows the map's iteration order, which HashMap does not fix.
      return collectionToString(collection);
    }
}
