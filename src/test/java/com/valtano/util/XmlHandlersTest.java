/*
 * Tests three XML helpers: DataWriter writing indented data XML from SAX-style calls,
 * LoggingContentHandler passing parser events on to the handler it wraps, and ByteLocatorImpl
 * ordering positions by byte offset or by line and column. writeOrder is shared so that the same
 * event sequence can be written before and after a reset.
 */
package com.valtano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

public class XmlHandlersTest
{
    /**
     * A static block sets the level when the class loads, before any test creates a
     * LoggingContentHandler.
     */
    static
    {
        // The debug log of LoggingContentHandler is part of what it does
        System.setProperty("org.slf4j.simpleLogger.log.com.valtano.util.LoggingContentHandler", "debug");
    }

    static void writeOrder(DataWriter w) throws Exception
    {
        AttributesImpl atts = new AttributesImpl();
        w.startDocument();
        w.startElement("", "order", "order", atts);
        // Whitespace-only text between elements is expected to be dropped, with indentation from
        // the indent step written in its place.
        w.characters("\n   ".toCharArray(), 0, 4);
        w.startElement("", "item", "item", atts);
        // The two chunks are expected to join and have their ends trimmed: "  Blue " plus " pen\n"
        // becomes "Blue  pen", keeping the inner two spaces.
        w.characters("  Blue ".toCharArray(), 0, 7);
        w.characters(" pen\n".toCharArray(), 0, 5);
        w.endElement("", "item", "item");
        // The attribute is added only now, so the elements started earlier got an empty list;
        // emptyElement writes a self-closed "<ship id=\"7\"/>".
        atts.addAttribute("", "id", "id", "CDATA", "7");
        w.emptyElement("", "ship", "ship", atts);
        w.endElement("", "order", "order");
        w.endDocument();
    }

    @Test
    public void testDataWriterIndentsDataXml() throws Exception
    {
        StringWriter out = new StringWriter();
        DataWriter w = new DataWriter(out);
        w.setIndentStep(2);
        writeOrder(w);
        // Expected output: the declaration, a blank line, two spaces per nesting level, and two
        // newlines after the root closes.
        String expected = "<?xml version=\"1.0\" standalone=\"yes\"?>\n\n"
                + "<order>\n  <item>Blue  pen</item>\n  <ship id=\"7\"/>\n</order>\n\n";
        assertEquals(expected, out.toString());

        // Abandoned half way, then reset and used again
        out.getBuffer().setLength(0);
        w.startDocument();
        w.startElement("", "order", "order", new AttributesImpl());
        w.characters("lost".toCharArray(), 0, 4);
        // reset is expected to drop the open element and its "lost" text, so the second document
        // matches the first exactly.
        w.reset();
        // The buffer is cleared again after reset, so only the second document is compared.
        out.getBuffer().setLength(0);
        writeOrder(w);
        assertEquals(expected, out.toString());
    }

    @Test
    public void testLoggingContentHandlerPassesEventsOn() throws Exception
    {
        final List<String> events = new ArrayList<String>();
        LoggingContentHandler logger = new LoggingContentHandler("test");
        logger.setContentHandler(new DefaultHandler()
        {
            public void startElement(String uri, String localName, String qName, Attributes atts)
            {
                events.add("start " + qName + " " + XmlUtils.attrsToString(atts));
            }

            public void characters(char[] ch, int start, int length)
            {
                events.add("chars " + new String(ch, start, length));
            }

            public void endElement(String uri, String localName, String qName)
            {
                events.add("end " + qName);
            }

            public void endDocument()
            {
                events.add("endDocument");
            }
        });

        SAXParserFactory factory = SAXParserFactory.newInstance();
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(logger);
        // The parser decodes "&lt;" in the attribute, and the empty element b still produces both
        // start and end events.
        reader.parse(new InputSource(new StringReader("<a x=\"1\" y=\"&lt;\">caf\u00e9<b/></a>")));

        // attrsToString joins name="value" pairs with spaces, and no attributes give an empty
        // string, hence "start b ".
        assertEquals("[start a x=\"1\" y=\"<\", chars caf\u00e9, start b , end b, end a, endDocument]",
                     events.toString());
    }

    static ByteLocatorImpl locator(int line, int column, int offset, boolean byteLocator)
    {
        LocatorImpl plain = new LocatorImpl();
        plain.setLineNumber(line);
        plain.setColumnNumber(column);
        ByteLocatorImpl locator = new ByteLocatorImpl(plain);
        locator.setOffset(offset);
        // This flag picks the comparison mode, byte offset or line and column.
        locator._byteLocator = byteLocator;
        return locator;
    }

    @Test
    public void testByteLocatorOrdering()
    {
        ByteLocatorImpl early = locator(9, 1, 10, true);
        ByteLocatorImpl late = locator(1, 1, 20, true);
        // In byte mode only offsets count: offset 10 comes before 20 even though its line is 9,
        // and equality ignores line and column.
        assertEquals(-1, early.compareTo(late));
        assertEquals(1, late.compareTo(early));
        assertEquals(early, locator(5, 5, 10, true));
        assertEquals("offset: 10", early.toString());

        ByteLocatorImpl lineCol = locator(3, 7, 99, false);
        // In line/column mode the offset is ignored: on the same line the column decides, and a
        // lower line comes first.
        assertEquals(1, lineCol.compareTo(locator(3, 6, 0, false)));
        assertEquals(-1, lineCol.compareTo(locator(4, 1, 0, false)));
        assertEquals(lineCol, locator(3, 7, 0, false));
        assertEquals("3/7", lineCol.toString());

        // A plain Locator is compared by line and column; a non-locator never equals
        assertEquals(0, new ByteLocatorImpl(lineCol).compareTo(new LocatorImpl(lineCol)));
        assertTrue(!lineCol.equals("3/7"));
    }
}
