package com.valtano.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * File and resource helpers.
 */
public class FileUtils
{
    private FileUtils()
    {
        // Utility class
    }

    /**
     * Reads the whole resource into memory, so the stream returned stays readable after close.
     */
    public static InputStream openStream(URL url) throws IOException
    {
        InputStream is = url.openStream();
        try
        {
            return new ByteArrayInputStream(is.readAllBytes());
        }
        finally
        {
            is.close();
        }
    }
}
