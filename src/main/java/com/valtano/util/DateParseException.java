/*
 * Checked exception carrying an optional detail message and no other state.
 */
package com.valtano.util;

public class DateParseException extends Exception
{

    public DateParseException()
    {
        super();
    }

    public DateParseException(String detail)
    {
        super(detail);
    }
}
