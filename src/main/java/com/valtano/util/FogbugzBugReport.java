/*
 * Gathers runtime details and the report text into form fields and posts them, URL-encoded, to a
 * bug-tracking endpoint, optionally through an HTTP proxy. calcFields must run before submit,
 * because submit reads the _description and _extraInformation that calcFields sets, along with the
 * project, area, email and version fields inherited from AbstractBugReport. submit requires a
 * non-empty description, project and area, sends the request, and hands an HTTP 200 reply to
 * parseResult. parseResult extracts the text of a Success element, or turns an Error element into
 * a BugReportSubmitException.
 */
package com.valtano.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang3.StringUtils;

public class FogbugzBugReport extends AbstractBugReport
{
    protected static final int REQUEST_LIMIT = 16108;

    private static final boolean USE_POST = true;

    public FogbugzBugReport(String url, String username, String proxyHost,
            int proxyPort)
    {
        super(url, username, proxyHost, proxyPort);
    }

    @Override
    public void calcFields()
    {
        // Extra information joins the Java, OS and Eclipse system properties, then the message,
        // the what-happened text and the exception trace, each only when non-null; a property that
        // is not set appends as the text null.
        StringBuffer extraInfo = new StringBuffer();

        extraInfo.append("Java version: "
                + System.getProperty("java.version") + "\n");
        extraInfo.append("OS version: " + System.getProperty("os.name") + " - "
                + System.getProperty("os.arch") + " - "
                + System.getProperty("os.version") + "\n");

        // Standard eclipse things
        extraInfo.append("user.dir: " + System.getProperty("user.dir") + "\n");
        extraInfo
                .append("user.home: " + System.getProperty("user.home") + "\n");
        extraInfo.append("eclipse.product: "
                + System.getProperty("eclipse.product") + "\n");
        extraInfo.append("eclipse.buildId: "
                + System.getProperty("eclipse.buildId") + "\n");

        if (_message != null)
            extraInfo.append(_message + "\n");

        if (_whatHappened != null)
            extraInfo.append(_whatHappened + "\n");

        if (_exception != null)
        {
            extraInfo.append(Util.getExceptionString(_exception));
        }

        _extraInformation = extraInfo.toString();
        // When an exception is present it takes priority over the message as the source of the
        // description.
        if (_exception != null)
        {
            _description = getExceptionDescription(_exception);
        }
        else
        {
            _description = getMessage();
        }

        // Truncation happens before the version is appended, so the final description can be
        // longer than DESC_SIZE; a description abc with version 2.1 becomes abc-2.1.
        if (_description != null)
        {
            _description = _description.substring(0, Math.min(DESC_SIZE, _description
                    .length()));
        }

        if ((_version != null) && (_description != null))
        {
            _description += "-" + _version;
        }
    }

    @Override
    public String submit() throws BugReportSubmitException
    {
        // These checks sit outside the try block, so an IllegalArgumentException reaches the
        // caller directly instead of being wrapped in BugReportSubmitException.
        if ((_description == null) || (_description.length() == 0))
        {
            throw new IllegalArgumentException("Description");
        }

        if ((_project == null) || (_project.length() == 0))
        {
            throw new IllegalArgumentException("Project");
        }

        if ((_area == null) || (_area.length() == 0))
        {
            throw new IllegalArgumentException("Area");
        }

        try
        {
            StringBuffer queryString = new StringBuffer();

            // Fields are joined as name=value pairs separated by ampersands. The optional email,
            // user name and extra information are left out entirely when null, while ForceNewBug
            // is always sent as 1 or 0.
            queryString.append("Description=");
            queryString.append(URIUtil.encodeWithinQuery(_description));
            if (_customerEmail != null)
            {
                queryString.append("&Email=");
                queryString.append(URIUtil.encodeWithinQuery(_customerEmail));
            }
            if (_userName != null)
            {
                queryString.append("&ScoutUserName=");
                queryString.append(URIUtil.encodeWithinQuery(_userName));
            }

            queryString.append("&ScoutProject=");
            queryString.append(URIUtil.encodeWithinQuery(_project));
            queryString.append("&ScoutArea=");
            queryString.append(URIUtil.encodeWithinQuery(_area));

            queryString.append("&ForceNewBug=");
            queryString.append(_forceNewBug ? "1" : "0");

            if (_extraInformation != null)
            {
                queryString.append("&Extra=");
                queryString.append(URIUtil.encodeWithinQuery(_extraInformation));
            }

            URL url = new URL(_url);
            HttpURLConnection urlCon = null;
            // A non-blank proxy host routes the request through an HTTP proxy on _proxyPort;
            // otherwise the connection is direct.
            if (StringUtils.isNotBlank(_proxyHost))
            {
              Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(_proxyHost, _proxyPort));
              urlCon = (HttpURLConnection) url.openConnection(proxy);
            }
            else
              urlCon = (HttpURLConnection) url.openConnection();

            urlCon.setDoOutput(true);
            urlCon.setRequestMethod("POST");

            OutputStream os = urlCon.getOutputStream();
            // The body is written as ASCII, so every value above must already be encoded by
            // encodeWithinQuery.
            os.write(queryString.toString().getBytes("ASCII"));
            os.close();

            // Reading the response code completes the exchange, and storing it in _response lets
            // each BugReportSubmitException thrown later carry it.
            _response = urlCon.getResponseCode();

            if (_response == HttpURLConnection.HTTP_OK)
            {

                InputStream inStr = urlCon.getInputStream();
                String str = Util.getStringFromInputStream(inStr);
                inStr.close();

                String responseText = parseResult(str);

                // An empty Success element yields the default message instead of an empty string.
                return "".equals(responseText) ? _defaultMsg : responseText;
            }
            else
            {
                throw new BugReportSubmitException("HTTP Request Failed",
                        _response);
            }
        }
        catch (URIException e)
        {
            Util.impossible(e);
        }
        catch (MalformedURLException e)
        {
            Util.impossible(e);
        }
        catch (BugReportSubmitException brex)
        {
            // Rethrown unchanged so that the HTTP failure above is not rewrapped by the generic
            // handler below.
            throw brex;
        }
        catch (Exception ex)
        {
            // Any other failure, such as an I/O error, is wrapped with its cause; _response may
            // still hold an earlier value if the failure came before the response code was read.
            BugReportSubmitException brex = new BugReportSubmitException(
                    "Submission failed", _response);
            brex.initCause(ex);
            throw brex;
        }

        // Reached only if one of the Util.impossible calls above returns normally.
        Util.impossible("should not be here");
        return null;
    }

    private String parseResult(String result) throws BugReportSubmitException
    {
        // matches() must cover the whole reply, so text before and after the tags is allowed, and
        // DOTALL lets "." take line breaks. For "<r><Success>ok</Success></r>\n" the result is "ok".
        Pattern p = Pattern.compile(".*<Success>(.*)</Success>.*",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // Both patterns start with a greedy .*, so if a tag appears more than once, the capture
        // begins after its last opening tag.
        Matcher m = p.matcher(result);
        if (m.matches())
        {
            return m.group(1);
        }

        p = Pattern.compile(".*<Error>(.*)</Error>.*",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        m = p.matcher(result);
        if (m.matches())
        {
            // An Error element becomes a submit failure whose message is the element's text,
            // paired with the 200 code already stored in _response.
            throw new BugReportSubmitException(m.group(1), _response);
        }

        // A reply with neither element is passed to Util.impossible along with its full text.
        Util.impossible("Unknown format: " + result);

        return null;
    }
}
