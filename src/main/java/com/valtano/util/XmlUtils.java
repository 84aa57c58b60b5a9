/*
 * Small static XML helpers: they parse a source into a DOM document, read an element's full text,
 * escape text for element content, and render SAX attributes as name="value" pairs.
 */
package com.valtano.util;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers for DOM and SAX.
 */
public class XmlUtils
{
    private XmlUtils()
    {
        // Utility class
    }

    /**
     * Parses the source into a DOM document; the parser's exceptions are thrown.
     */
    public static Document getDomDocument(InputSource source)
            throws ParserConfigurationException, SAXException, IOException
    {
        // A new factory and builder are made per call, with default settings, so the parse is not
        // namespace-aware.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    }

    public static String getInnerText(Element element)
    {
        // The text of all descendants is joined with nothing trimmed. A value of " 7 " comes back
        // with its spaces, and Integer.parseInt rejects it.
        return element.getTextContent();
    }

    /**
     * Escapes the XML special characters; null gives "".
     */
    public static String escapeString(String str)
    {
        if (str == null)
        {
            // A null input gives an empty string rather than a NullPointerException.
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            switch (c)
            {
            // All five predefined XML entities are escaped. For example, a<b & 'c' becomes a&lt;b
            // &amp; &apos;c&apos;, and every other char is copied unchanged.
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The attributes as name="value" pairs separated by spaces.
     */
    public static String attrsToString(Attributes atts)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < atts.getLength(); i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            // Qualified names are used, and values are written as given, without escaping.
            sb.append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append('"');
        }
        return sb.toString();
    }
}
