/*
 * Holds the state of one bug report or support request and turns an exception into a short
 * description. Callers get an instance from one of the two static factories, fill fields through
 * the setters and setException, then call getInfoToShow to preview and submit to send. Subclasses
 * implement calcFields, which fills _description and _extraInformation from the other fields, and
 * submit. getInfoToShow always runs calcFields before it reads those two fields, and
 * resetCalculatedFields clears them. Fields are protected so subclasses read and write them
 * directly.
 */
package com.valtano.util;

public abstract class AbstractBugReport
{
    protected String _userName;

    protected String _project;

    protected String _area;

    protected String _description;

    protected String _extraInformation;

    protected String _customerEmail;

    protected boolean _forceNewBug;

    protected String _url;

    protected String _defaultMsg;

    protected String _version;

    protected Throwable _exception;

    protected String _message;

    protected String _whatHappened;

    protected int _response;

    /**
     * Proxy host and port are fixed at construction and never validated, so the host may be null.
     */
    protected final String _proxyHost;
    
    protected final int _proxyPort;

    // Maximum length of the description
    protected static final int DESC_SIZE = 100;

    public AbstractBugReport(String url, String username, String proxyHost, int proxyPort)
    {
        // Only url and username are checked, and only here; setFogBugzUrl and setUserName accept
        // any value later.
        if (url == null || url.length() == 0)
            throw new IllegalArgumentException("url");
        if (username == null || username.length() == 0)
            throw new IllegalArgumentException("username");
        _url = url;
        _userName = username;
        _proxyHost = proxyHost;
        _proxyPort = proxyPort;
    }

    /**
     * A bug report is sent as a form POST (FogbugzBugReport), a support request as an XML ticket
     * (ZendeskBugReport).
     */
    public static AbstractBugReport createBugReport(String url, String username, String proxyHost, int proxyPort)
    {
        return new FogbugzBugReport(url, username, proxyHost, proxyPort);
    }

    public static AbstractBugReport createSupportRequest(String url, String username, String proxyHost, int proxyPort)
    {
        return new ZendeskBugReport(url, username, proxyHost, proxyPort);
    }

    /**
     * Implementations derive _description and _extraInformation from the current field values;
     * getInfoToShow calls this on every preview.
     */
    public abstract void calcFields();

    public abstract String submit() throws BugReportSubmitException;

    public void setException(Throwable ex)
    {
        if (ex == null)
            throw new IllegalArgumentException("ex");

        // Because null is rejected, this method can replace an exception but can never clear it.
        _exception = ex;

    }

    public void resetCalculatedFields()
    {
        // Clears only the two values calcFields derives, including a description set earlier
        // through setDescription.
        _description = null;
        _extraInformation = null;
    }

    // Builds a short description from the exception message and the first
    // stack line within our framework
    protected String getExceptionDescription(Throwable ex)
    {
        if (ex == null)
            throw new IllegalArgumentException("ex");

        // Strip newlines from exception message
        String message = Util.getExceptionMessage(ex, !Util.FOR_USER).replace('\n', ':');

        // The frame search below runs over the full trace text, while the message part comes from
        // the separate message call above.
        String exceptionString = Util.getExceptionString(ex);
        String firstLine = null;
        // This finds the "secondary" exception if there is one - helps to
        // distinguish the error
        int start = exceptionString.indexOf("\n");
        // When the trace names ImpossibleException, the search starts at the first "caused by" so
        // the reported frame comes from the underlying cause; otherwise it starts at the first
        // newline, past the exception's own header line.
        if (exceptionString.indexOf(ImpossibleException.class.getName()) >= 0)
        {
            int newStart = exceptionString.indexOf("caused by");
            if (newStart >= 0)
            {
                start = newStart;
            }
        }

        while (true)
        {
            // Each pass finds the next framework frame at or after start; a frame such as "at
            // com.valtano.ui.Editor.save(Editor.java:42)" yields "Editor.java:42".
            start = exceptionString.indexOf("com.valtano", start);
            if (start == -1)
            {
                // We didn't find any lines within our framework, use the first
                // line
                int newLineIndex = exceptionString.indexOf('\n');
                // With no framework frame the whole first line of the trace is used, or the whole
                // string if it has no newline.
                if (newLineIndex == -1)
                {
                    firstLine = exceptionString;
                }
                else
                {
                    firstLine = exceptionString.substring(0, newLineIndex);
                }
                break;
            }

            String line = exceptionString.substring(start, exceptionString.indexOf('\n', start));
            // Frames containing Util.impossible are skipped; start moves forward one character so
            // the next indexOf finds the following occurrence and not the same one.
            if (line.indexOf("Util.impossible") >= 0)
            {
                // Ignore this, keep looking
                start++;
                continue;
            }

            // Find the code line
            start = exceptionString.indexOf('(', start);
            // The code location is taken between the first '(' after the frame start and the next
            // ")\n", so it relies on the frame line ending in ')' right before its newline.
            int end = exceptionString.indexOf(")\n", start);
            firstLine = exceptionString.substring(start + 1, end);
            break;
        }
        // With the message "Bad input" and the frame above, the result is "Bad
        // input-Editor.java:42"; no length limit is applied here.
        return message + "-" + firstLine;
    }

    /**
     * Calculates the fields and returns the information that would be
     * submitted
     * 
     */
    public String getInfoToShow()
    {

        // Recomputed on every call so the preview reflects the field values as they are now.
        calcFields();

        StringBuffer sb = new StringBuffer();
        // Null parts are skipped; email and description each end with a newline, extra information
        // is appended as is, and when all three are null the result is an empty string.
        if (_customerEmail != null)
        {
            sb.append(_customerEmail + "\n");
        }
        if (_description != null)
        {
            sb.append(_description + "\n");
        }
        if (_extraInformation != null)
        {
            sb.append(_extraInformation);
        }

        return sb.toString();
    }

    public String getArea()
    {
        return _area;
    }

    public void setArea(String area)
    {
        _area = area;
    }

    public String getCustomerEmail()
    {
        return _customerEmail;
    }

    public void setCustomerEmail(String customerEmail)
    {
        _customerEmail = customerEmail;
    }

    public String getDefaultMsg()
    {
        return _defaultMsg;
    }

    public void setDefaultMsg(String defaultMsg)
    {
        _defaultMsg = defaultMsg;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getExtraInformation()
    {
        return _extraInformation;
    }

    public String getFogBugzUrl()
    {
        return _url;
    }

    public void setFogBugzUrl(String fogBugzUrl)
    {
        _url = fogBugzUrl;
    }

    public boolean isForceNewBug()
    {
        return _forceNewBug;
    }

    public void setForceNewBug(boolean forceNewBug)
    {
        _forceNewBug = forceNewBug;
    }

    public String getProject()
    {
        return _project;
    }

    public void setProject(String project)
    {
        _project = project;
    }

    public int getResponse()
    {
        return _response;
    }

    public void setResponse(int response)
    {
        _response = response;
    }

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getVersion()
    {
        return _version;
    }

    public void setVersion(String version)
    {
        _version = version;
    }

    public String getWhatHappened()
    {
        return _whatHappened;
    }

    public void setWhatHappened(String whatHappened)
    {
        _whatHappened = whatHappened;
    }

    /**
     * DummyBugReport appends this text to the extra information and uses it as the description
     * when no exception is set.
     */
    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String message)
    {
        _message = message;
    }

}
