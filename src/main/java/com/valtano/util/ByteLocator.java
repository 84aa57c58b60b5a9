package com.valtano.util;

import org.xml.sax.Locator;

/**
 * A Locator that may also give the byte offset of the current event.
 */
public interface ByteLocator extends Locator
{
    /** True when getOffset holds the position to use. */
    boolean isByteLocator();

    int getOffset();
}
