package com.valtano.util;

import java.io.Writer;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.megginson.sax.XMLWriter;

/**
 * DataWriter is a special derived XMLWriter that tries to remove the unnecessary whitespace between
 * elements. In some cases, it does not deal with mixed content properly, if the intent was to only have data elements in
 * an element this works fine.
 */

// Do we need to check for "preserve" attribute for white space?
public class DataWriter extends XMLWriter
{
    /**
     * The three states are compared with ==, so only these exact objects count; the strings just
     * make them readable when printed.
     */
    private static final Object SEEN_NOTHING = "SEEN_NOTHING";

    private static final Object SEEN_ELEMENT = "SEEN_ELEMENT";

    private static final Object SEEN_DATA = "SEEN_DATA";

    private Object state = SEEN_NOTHING;

    /**
     * Each open element pushes its parent's future state; endElement pops it, so a closed child
     * leaves its parent in SEEN_ELEMENT.
     */
    private Stack stateStack = new Stack();

    private int indentStep;

    private int depth;

    private StringBuffer _sb = new StringBuffer(1000);

    public DataWriter()
    {
    }

    public DataWriter(XMLReader xmlreader)
    {
        super(xmlreader);
    }

    public DataWriter(Writer writer)
    {
        super(writer);
    }

    public DataWriter(XMLReader xmlreader, Writer writer)
    {
        super(xmlreader, writer);
    }

    /** Returns the indent step. */
    public int getIndentStep()
    {
        return indentStep;
    } // getIndentStep():int

    /** Sets the indent step. */
    public void setIndentStep(int step)
    {
        indentStep = step;
    } // setIndentStep(int)

    /** Resets the document context for reuse. */
    public void reset()
    {
        // The indent step is kept across a reset.
        depth = 0;
        state = SEEN_NOTHING;
        stateStack = new Stack();
        _sb.setLength(0);
        super.reset();
    } // reset()

    // ContentHandler methods
    /** Start element event. */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Pending text of the enclosing element must be written before this tag, or it would land
        // inside it.
        checkBuffer();
        // Once this element closes, its parent counts as having an element child, so the parent's
        // end tag goes on its own indented line.
        stateStack.push(SEEN_ELEMENT);
        state = SEEN_NOTHING;
        // The root element gets no leading newline.
        if (depth > 0)
        {
            characters("\n");
        }
        doIndent();
        super.startElement(uri, localName, qName, atts);
        ++depth;
    } // startElement(String,String,String,Attributes)

    /** End element event. */
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        checkBuffer();
        // Depth drops before indenting so the end tag lines up with its start tag.
        --depth;
        // Only elements that had child elements close on a new line; text-only elements close
        // right after their text.
        if (state == SEEN_ELEMENT)
        {
            characters("\n");
            doIndent();
        }
        super.endElement(uri, localName, qName);
        state = stateStack.pop();
    } // endElement(String,String,String)

    public void emptyElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        checkBuffer();
        // No push or pop here, so the state is set directly to mark that the parent now has an
        // element child.
        state = SEEN_ELEMENT;
        if (depth > 0)
        {
            characters("\n");
        }
        doIndent();
        super.emptyElement(uri, localName, qName, atts);
    }

    /** Characters. */
    public void characters(char ch[], int start, int length) throws SAXException
    {
        // Determine if any non-whitespace characters exist in the
        // array.
        int i = 0;
        // Once data has been seen, i stays 0 and every later chunk, whitespace included, is
        // buffered whole.
        if (state != SEEN_DATA)
        {
            for (; i < length; ++i)
            {
                if (!Character.isWhitespace(ch[start + i]))
                {
                    state = SEEN_DATA;
                    break;
                }
            } // for
        }
        // An all-whitespace chunk before any data leaves i equal to length and is dropped.
        if (i < length)
        {
            _sb.append(ch, start + i, length - i);
        }
    }

    private void doIndent() throws SAXException
    {
        if (indentStep > 0 && depth > 0)
        {
            // For example, step 2 at depth 3 writes 6 spaces.
            int n = indentStep * depth;
            char ch[] = new char[n];
            for (int i = 0; i < n; ++i)
            {
                ch[i] = ' ';
            } // for
            super.characters(ch, 0, n);
        } // if indent step
    } // doIndent()

    /**
     * Goes straight to the parent writer, skipping the buffering override, so newlines, indents
     * and flushed text are never filtered.
     */
    public void characters(String data) throws SAXException
    {
        char[] ch = data.toCharArray();
        super.characters(ch, 0, ch.length);
    }

    private void checkBuffer() throws SAXException
    {
        if (state == SEEN_DATA)
        {
            // Only the outer whitespace of the buffered text is stripped; inner whitespace is
            // kept.
            String out = StringUtils.strip(_sb.toString());
            characters(out);
            _sb.setLength(0);
        }
    }

    private boolean isBufferWhiteSpace()
    {
        return StringUtils.isBlank(_sb.toString());
    }

} // class DataWriter
