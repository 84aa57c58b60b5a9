package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * This interface describes the general notions for a serializer: methods to set the output and to get it back, and
 * optionally access to the serializer as a ContentHandler.
 */
public interface Serializer
{
    /**
     * Sets the output destination of the document.
     * 
     * @param transformResult
     *            The output destination as a TrAX Result.
     */
    public void setResult(Result transformResult);

    /**
     * Sets the output destination of the document.
     * 
     * @param outputStream
     *            The output stream.
     */
    public void setOutputByteStream(OutputStream outputStream);

    /** Returns the output byte stream or null if it is a writer. */
    public OutputStream getOutputByteStream();

    /**
     * Sets the output character stream.
     * 
     * @param writer
     *            The output writer.
     */
    public void setOutputCharStream(Writer writer);

    /** Returns the output char stream or null if it is a byte stream. */
    public Writer getOutputCharStream();

    /** Return as a ContentHandler if available, otherwise null */
    public ContentHandler asContentHandler() throws IOException;

}
