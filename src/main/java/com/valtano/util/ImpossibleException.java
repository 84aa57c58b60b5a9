/*
 * Unchecked exception that holds only the message passed to RuntimeException.
 */
package com.valtano.util;

public class ImpossibleException extends RuntimeException
{

    public ImpossibleException(String msg)
    {
        super(msg);
    }

}
