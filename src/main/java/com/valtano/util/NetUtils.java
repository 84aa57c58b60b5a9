/*
 * Formats a URL connection's header fields as "key: value" lines, one per header, in a single
 * string.
 */
package com.valtano.util;

import java.net.URLConnection;

public class NetUtils
{
    public static String dumpHeaders(URLConnection urlCon)
    {
        StringBuffer buf = new StringBuffer();
        // Indexes run from zero until getHeaderField returns null; a null key, as HTTP's status
        // line usually has, is appended as "null".
        for (int i = 0; urlCon.getHeaderField(i) != null; i++)
        {
            buf.append(urlCon.getHeaderFieldKey(i));
            buf.append(": ");
            buf.append(urlCon.getHeaderField(i));
            buf.append("\n");
        }

        return buf.toString();

    }
}
