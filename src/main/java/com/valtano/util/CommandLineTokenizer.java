package com.valtano.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into arguments.
 */
public class CommandLineTokenizer
{
    private CommandLineTokenizer()
    {
        // Utility class
    }

    /**
     * Splits on white space; double quotes keep spaces inside one argument and are dropped. A
     * blank line gives an empty array.
     */
    public static String[] tokenize(String line)
    {
        List<String> args = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inArg = false;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
                inArg = true;
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (inArg)
                {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            }
            else
            {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg)
        {
            args.add(current.toString());
        }
        return args.toArray(new String[args.size()]);
    }
}
