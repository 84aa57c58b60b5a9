package com.valtano.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General utilities used throughout the library.
 */
public class Util
{
    /** Passed as forUser to getExceptionMessage; the bug reports pass !FOR_USER. */
    public static final boolean FOR_USER = true;

    protected static final Set<String> JAVA_KEYWORDS = new HashSet<String>(Arrays.asList(
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
            "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
            "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "package", "private", "protected", "public",
            "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
            "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false",
            "null"));

    protected static final Pattern PROPERTY_REF = Pattern.compile("\\$\\{([^}]*)\\}");

    private Util()
    {
        // Utility class
    }

    public static void impossible()
    {
        impossible("Impossible condition", null);
    }

    public static void impossible(String message)
    {
        impossible(message, null);
    }

    public static void impossible(Throwable cause)
    {
        impossible(String.valueOf(cause), cause);
    }

    /**
     * Always throws an ImpossibleException carrying the message and the cause.
     */
    public static void impossible(String message, Throwable cause)
    {
        ImpossibleException ex = new ImpossibleException(message);
        if (cause != null)
        {
            ex.initCause(cause);
        }
        throw ex;
    }

    /**
     * For the user, only the message (the simple class name when there is none); otherwise the
     * class name and message as Throwable.toString() gives them.
     */
    public static String getExceptionMessage(Throwable ex, boolean forUser)
    {
        if (!forUser)
        {
            return ex.toString();
        }
        String message = ex.getMessage();
        return message != null ? message : ex.getClass().getSimpleName();
    }

    /**
     * The stack trace as text, each line ending in "\n" and each cause introduced by a line
     * starting with "caused by: ".
     */
    public static String getExceptionString(Throwable ex)
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = ex; t != null; t = t.getCause())
        {
            if (t != ex)
            {
                sb.append("caused by: ");
            }
            sb.append(t).append("\n");
            for (StackTraceElement frame : t.getStackTrace())
            {
                sb.append("\tat ").append(frame).append("\n");
            }
        }
        return sb.toString();
    }

    public static Throwable getExceptionCause(Throwable ex)
    {
        return ex.getCause();
    }

    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            impossible(e);
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException
    {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The elements separated by single spaces.
     */
    public static String arrayToString(Object[] array)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Replaces each ${name} with the system property of that name; unknown names stay as written.
     */
    public static String substituteProperties(String str)
    {
        Matcher m = PROPERTY_REF.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String value = System.getProperty(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Appends "_" to a Java keyword or literal; anything else comes back unchanged.
     */
    public static String fixJavaKeyword(String name)
    {
        return JAVA_KEYWORDS.contains(name) ? name + "_" : name;
    }

    /**
     * Writes each char outside printable ASCII as \\uXXXX.
     */
    public static String printMaybeBinaryString(String str)
    {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c >= 0x20 && c < 0x7f)
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format("\\u%04x", (int)c));
            }
        }
        return sb.toString();
    }
}
