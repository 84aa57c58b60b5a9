package com.valtano.util;

import java.io.IOException;

/**
 * Base class for URI Exceptions<br/>
 * Presently used to indicate a parsing issue with URI strings<br/>
 * 
 */
public class URIException extends IOException
{

    /**
     * Uncategorized exception
     */
    public static final int UNKNOWN = 0;

    /**
     * Problem during parsing
     */
    public static final int PARSING = 1;

    /**
     * Unsupported encoding
     */
    public static final int UNSUPPORTED_ENCODING = 2;

    /**
     * Problem with character escaping/unescaping
     */
    public static final int ESCAPING = 3;

    /**
     * The reason code for the general exception
     */
    protected int reasonCode;

    /**
     * The detail message
     */
    protected String reason;

    // Constructors

    /**
     * Default constructor
     */
    public URIException()
    {
        // The reason code stays 0 (UNKNOWN) and the reason stays null.
        super();
    }

    /**
     * Constructor with code for reason
     * 
     * @param reasonCode
     *            use static final ints
     */
    public URIException(int reasonCode)
    {
        // No message is passed on, so getMessage and getReason both return null.
        super();
        setReasonCode(reasonCode);
    }

    /**
     * Constructor with code for reason and a detailed message
     * 
     * @param reasonCode
     *            use static final ints
     * @param reason
     *            the detail message
     */
    public URIException(int reasonCode, String reason)
    {
        super(reason);
        // The reason is kept apart from the exception message; later setReason calls change only
        // getReason.
        this.reason = reason;
        setReasonCode(reasonCode);
    }

    /**
     * Constructor with a detailed message. Sets the reason code to UNKNOWN.
     * 
     * @param reason
     *            the detail message
     */
    public URIException(String reason)
    {
        super(reason);
        this.reason = reason;
        setReasonCode(UNKNOWN);
    }

    // Attribute Getters

    /**
     * Get the reason code
     *
     */
    public int getReasonCode()
    {
        return this.reasonCode;
    }

    /**
     * Set the reason code
     *
     */
    public void setReasonCode(int reasonCode)
    {
        // Any int is accepted; it is not checked against the constants above.
        this.reasonCode = reasonCode;
    }

    /**
     * Get the detailed reason
     *
     */
    public String getReason()
    {
        return this.reason;
    }

    /**
     * Set the detailed reason
     *
     */
    public void setReason(String reason)
    {
        // getMessage keeps returning the reason given to the constructor.
        this.reason = reason;
    }

}
