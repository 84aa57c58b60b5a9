/*
 * Checked exception that pairs a message with an HTTP response code; toString joins them with a
 * space, so message "Upload failed" and code 500 give "Upload failed 500".
 */
package com.valtano.util;

public class BugReportSubmitException extends Exception
{
    protected int             _httpResponse;

    public BugReportSubmitException(String message, int httpResponse)
    {
        super(message);
        _httpResponse = httpResponse;
    }

    public int getHttpResponse()
    {
        return _httpResponse;
    }

    public void setHttpResponse(int httpResponse)
    {
        _httpResponse = httpResponse;
    }

    @Override
    public String toString()
    {
        return getMessage() + " " + _httpResponse;
    }
}
