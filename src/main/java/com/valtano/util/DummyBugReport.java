/*
 * Fills the report fields from JVM system properties, the message, the what-happened text and the
 * exception, while submit sends nothing and returns an empty string.
 */
package com.valtano.util;

public class DummyBugReport extends AbstractBugReport
{

    public DummyBugReport(String url, String username, String proxyHost, int proxyPort)
    {
        super(url, username, proxyHost, proxyPort);
    }

    @Override
    public void calcFields()
    {
        StringBuffer extraInfo = new StringBuffer();

        // System.getProperty returns null for an unset property, and string concatenation then
        // writes "null", as the eclipse lines show outside that platform.
        extraInfo.append("Java version: " + System.getProperty("java.version") + "\n");

        extraInfo.append("OS version: " + System.getProperty("os.name") + " - " + System.getProperty("os.arch") + " - "
                + System.getProperty("os.version") + "\n");

        extraInfo.append("user.dir: " + System.getProperty("user.dir") + "\n");
        extraInfo.append("user.home: " + System.getProperty("user.home") + "\n");

        extraInfo.append("eclipse.product: " + System.getProperty("eclipse.product") + "\n");
        extraInfo.append("eclipse.buildId: " + System.getProperty("eclipse.buildId") + "\n");

        if (_message != null)
        {
            extraInfo.append(_message + "\n");
        }
        if (_whatHappened != null)
        {
            extraInfo.append(_whatHappened + "\n");
        }

        if (_exception != null)
        {
            extraInfo.append(Util.getExceptionString(_exception));
        }

        _extraInformation = extraInfo.toString();

        // The description comes from the exception when one is set, otherwise from the plain
        // message, which may itself be null.
        if (_exception != null)
        {
            _description = getExceptionDescription(_exception);
        }
        else
        {
            _description = getMessage();
        }

        if (_description != null)
        {
            // Cuts to at most DESC_SIZE characters, so a 150-character description keeps its first
            // 100.
            _description = _description.substring(0, Math.min(DESC_SIZE, _description.length()));
        }

        // The version is appended after truncation, so 100 characters plus "-" and a version such
        // as "2.1" give 104 characters.
        if (_version != null && _description != null)
        {
            _description += "-" + _version;
        }
    }

    @Override
    public String submit() throws BugReportSubmitException
    {
        // Returns at once, so this report never raises BugReportSubmitException.
        return "";
    }

}
