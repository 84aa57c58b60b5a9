/*
 * Sits between an event source and a real ContentHandler. Each ContentHandler callback writes a
 * debug line tagged with _name, then passes the same arguments unchanged to the handler set
 * through setContentHandler. It also implements XMLReader so it can be plugged in where a reader
 * is expected, but only the content-handler getter and setter do anything. The other reader
 * methods return null or false, or do nothing. The handler must be set before the first event,
 * because every callback calls through _handler.
 */
package com.valtano.util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Logs the calls made on a particular ContentHandler and passes them on to
 * it.
 */
public class LoggingContentHandler
        implements ContentHandler,
        XMLReader
{
    /**
     * One logger is shared by all instances, so every instance's debug output follows one level.
     */
    protected static final Logger _log = LoggerFactory.getLogger(LoggingContentHandler.class);

    /**
     * Receives every forwarded event; only setContentHandler assigns it.
     */
    protected ContentHandler _handler;
    /**
     * Prefix on each log line to tell instances apart; with the no-argument constructor it stays
     * null and is logged as "null".
     */
    protected String _name;

    public LoggingContentHandler()
    {

    }

    public LoggingContentHandler(String name)
    {
        this();
        _name = name;
    }

    /**
     * setContentHandler should be called from XMLReader if using a LoggingContentHandler
     */
    @Override
    public void setContentHandler(ContentHandler handler)
    {
        _handler = handler;
    }

    @Override
    public void endDocument() throws SAXException
    {
        // The isDebugEnabled guard skips building the message when debug is off; forwarding
        // happens either way.
        if (_log.isDebugEnabled())
            _log.debug(_name + " endDocument");
        _handler.endDocument();
    }

    @Override
    public void startDocument() throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " startDocument");
        _handler.startDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
        // The String copy exists only for the log; the handler receives the original array, start
        // and length. With ch "hello world", start 6 and length 5, the log shows "(len 5)" and
        // "world".
        if (_log.isDebugEnabled())
          {
            String str = new String(ch, start, length);
            _log.debug(_name + " characters: (len " + length + ") "
                            + Util.printMaybeBinaryString(str));
        }
        _handler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException
    {
        // Only the length is logged, not the whitespace itself.
        if (_log.isDebugEnabled())
            _log.debug(_name + " ignorableWhitespace len: " + length);
        _handler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " endPrefixMapping: " + prefix);
        _handler.endPrefixMapping(prefix);
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " skippedEntity: " + name);
        _handler.skippedEntity(name);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " setDocumentLocator: " + locator);
        _handler.setDocumentLocator(locator);
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " processingInstruction: " + target + " " + data);
        _handler.processingInstruction(target, data);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " startPrefixMapping: " + prefix + " uri: " + uri);
        _handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        if (_log.isDebugEnabled())
            _log.debug(_name + " endElement: " + namespaceURI + " "
                            + localName + " " + qName);
        _handler.endElement(namespaceURI, localName, qName);
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException
    {
        // Attributes are rendered through XmlUtils.attrsToString only when debug is on.
        if (_log.isDebugEnabled())
            _log.debug(_name + " startElement: " + namespaceURI + " "
                            + localName + " " + qName + " attrs: "
                            + XmlUtils.attrsToString(atts));
        _handler.startElement(namespaceURI, localName, qName, atts);
    }

    // -----------------------------------------------------
    // XMLReader implementation
    // -----------------------------------------------------
    @Override
    public ContentHandler getContentHandler()
    {
        // Returns whatever setContentHandler stored, or null before that.
        return _handler;
    }

    @Override
    public DTDHandler getDTDHandler()
    {
        // No DTD handler, entity resolver or error handler is kept, so these getters return null
        // even after the matching setter is called.
        return null;
    }

    @Override
    public EntityResolver getEntityResolver()
    {
        return null;
    }

    @Override
    public ErrorHandler getErrorHandler()
    {
        return null;
    }

    @Override
    public boolean getFeature(String name)
            throws SAXNotRecognizedException,
            SAXNotSupportedException
    {
        // Reports false for every feature name; setFeature stores nothing.
        return false;
    }

    @Override
    public Object getProperty(String name)
            throws SAXNotRecognizedException,
            SAXNotSupportedException
    {
        return null;
    }

    /**
     * Reads nothing and fires no events; events arrive only when something calls the
     * ContentHandler methods directly.
     */
    @Override
    public void parse(InputSource input) throws IOException, SAXException
    {

    }

    @Override
    public void parse(String systemId) throws IOException, SAXException
    {

    }

    /**
     * Discards the handler.
     */
    @Override
    public void setDTDHandler(DTDHandler handler)
    {

    }

    @Override
    public void setEntityResolver(EntityResolver resolver)
    {

    }

    @Override
    public void setErrorHandler(ErrorHandler handler)
    {

    }

    @Override
    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException,
            SAXNotSupportedException
    {

    }

    @Override
    public void setProperty(String name, Object value)
            throws SAXNotRecognizedException,
            SAXNotSupportedException
    {

    }

}
