package com.valtano.util;

/**
 * Various EDI utilities for general EDI tasks.
 */
public class EdiUtils
{

    /**
     * Returns true if this is an EDI document - this is not very scientific, it only checks that the first star
     * character is at position 2 or 3 (as in the start of the ISA etc.)
     */
    public static boolean isEdi(String data)
    {
        // With no '*' this is -1, so such data is never EDI; a '*' at position 2 or 3 is enough.
        int starPos = data.indexOf("*");

        if (starPos != 2 && starPos != 3)
        {
            return false;
        }

        return true;

    }

    /**
     * Places each individual segment of the EDI document on its own line (each segment is followed by a newline).
     * 
     * <P>
     * This routine assumes there is only one line in the EDI document (i.e. not segmented already)
     */
    public static String normalizeEdi(String data)
    {
        int len = data.length();
        int offset = 0;
        StringBuffer sb = new StringBuffer(len * 2);

        while (true)
        {
            int nextSeg = data.indexOf("~", offset);
            if (nextSeg == -1)
            {
                // Catch the last segment (even if it isn't terminated with '~')
                sb.append(data.substring(offset));
                // Terminate the last line
                sb.append("\n");
                break;
            }
            // Step past the '~' so the terminator stays at the end of its own line.
            nextSeg++;
            sb.append(data.substring(offset, nextSeg));
            sb.append("\n");
            // "A~B" gives "A~\nB\n", while "A~B~" gives "A~\nB~\n\n" because the empty tail still
            // gets a newline.
            offset = nextSeg;
        }
        return sb.toString();
    }

}
