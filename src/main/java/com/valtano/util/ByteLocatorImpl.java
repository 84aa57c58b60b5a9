/*
 * Extends the SAX LocatorImpl with a byte offset and a flag saying whether that offset applies,
 * and orders locators by it. The constructors copy line, column and ids through the superclass,
 * then initFrom copies the offset and flag when the source is itself a ByteLocator. compareTo
 * compares offsets when the target reports isByteLocator, and otherwise compares line then column
 * through compareLocator. equals, hashCode and toString follow the same split.
 */
package com.valtano.util;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Implementation of Byte Locator Interface. This can be based on either offset
 * information or line/column information. If offset information is available it
 * will be used for all comparisons.
 */
public class ByteLocatorImpl
        extends LocatorImpl
        implements ByteLocator
{
    /**
     * Stays 0 unless initFrom copies it or setOffset assigns it.
     */
    protected int _byteOffset;
    protected boolean _byteLocator;
    public static final boolean BYTE_LOCATOR = true;

    /**
     * When given a plain Locator, the offset stays 0 and the flag stays false, so comparisons fall
     * back to line and column.
     */
    public ByteLocatorImpl(Locator locator)
    {
        super(locator);
        // locator is optional in the SAX API
        if (locator instanceof ByteLocator)
          {
            initFrom((ByteLocator)locator);
        }
    }

    public ByteLocatorImpl(ByteLocator locator)
    {
        super(locator);
        initFrom(locator);
    }

    public void initFrom(ByteLocator locator)
    {
        _byteLocator = locator.isByteLocator();
        _byteOffset = locator.getOffset();
    }

    public boolean isByteLocator()
    {
        return _byteLocator;
    }

    public int getOffset()
    {
        return _byteOffset;
    }

    public void setOffset(int offset)
    {
        _byteOffset = offset;
    }

    protected int compareLocator(Locator locator2)
    {
        if (getLineNumber() > locator2.getLineNumber())
          {
            return 1;
        }
        else if (getLineNumber() < locator2.getLineNumber())
          {
            return -1;
        }

        if (getColumnNumber() > locator2.getColumnNumber())
          {
            return 1;
        }
        else if (getColumnNumber() < locator2.getColumnNumber())
          {
            return -1;
        }

        return 0;

    }

    /**
     * The target's flag picks the mode, not this object's. A non-Locator, including null, gives
     * -1. With offsets 10 and 25 the result is -1.
     */
    public int compareTo(Object target)
    {

        if (!(target instanceof Locator))
          {
            return -1;
        }

        if (target instanceof ByteLocator)
          {
            ByteLocator bl = (ByteLocator)target;

            if (bl.isByteLocator())
              {
                if (getOffset() > bl.getOffset())
                  {
                    return 1;
                }
                else if (getOffset() < bl.getOffset())
                  {
                    return -1;
                }
                return 0;
            }
            return compareLocator(bl);

        }
        return compareLocator((Locator)target);

    }

    @Override
    public boolean equals(Object obj)
    {
        // True exactly when compareTo gives 0, so two byte locators at offset 12 are equal
        // whatever their lines.
        if (compareTo(obj) == 0)
            return true;
        return false;
    }

    /**
     * Follows equals: byte locators hash by offset, the others by line and column.
     */
    @Override
    public int hashCode()
    {
        return isByteLocator() ? getOffset() : 31 * getLineNumber() + getColumnNumber();
    }

    @Override
    public String toString()
    {
        if (isByteLocator())
          {
            return "offset: " + Integer.toString(getOffset());
        }
        return getLineNumber() + "/" + getColumnNumber();
    }
}
