/*
 * Checked exception that holds only the message passed to Exception.
 */
package com.valtano.util;

public class NotFoundException extends Exception
{

    public NotFoundException(String msg)
    {
        super(msg);
    }

}
