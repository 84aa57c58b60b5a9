package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a stream that allows writes to it but throws away the data.
 */
public class NullOutputStream extends OutputStream
{

    /**
     * Only the single-byte write is overridden; OutputStream's array writes call it for each byte.
     */
    public void write(int b) throws IOException
    {
        return;
    }

}
