/*
 * Builds an XML ticket from the report text and runtime details and posts it with Basic
 * authentication to a ticketing endpoint, optionally through an HTTP proxy. calcFields only copies
 * the message into _description. submit then gathers the environment details itself and wraps the
 * subject, the description, two custom field entries and an optional requester email in a ticket
 * element before sending it. A copy of the request body is also written to a temporary file, and
 * only an HTTP 201 reply counts as success.
 */
package com.valtano.util;

import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

public class ZendeskBugReport extends AbstractBugReport
{

    public ZendeskBugReport(String url, String username, String proxyHost,
            int proxyPort)
    {
        super(url, username, proxyHost, proxyPort);
    }

    @Override
    public void calcFields()
    {
        // No truncation, version suffix or extra information is computed here; submit gathers the
        // environment details at send time.
        _description = getMessage();
    }

    @Override
    public String submit() throws BugReportSubmitException
    {
        // Checked outside the try block, so the IllegalArgumentException reaches the caller
        // unwrapped.
        if ((_description == null) || (_description.length() == 0))
        {
            throw new IllegalArgumentException("Description");
        }

        try
        {
            StringBuffer extraInfo = new StringBuffer();

            extraInfo.append("Java version: "
                    + System.getProperty("java.version") + "\n");
            extraInfo.append("OS version: " + System.getProperty("os.name")
                    + " - " + System.getProperty("os.arch") + " - "
                    + System.getProperty("os.version") + "\n");

            // Standard eclipse things
            extraInfo.append("user.dir: " + System.getProperty("user.dir")
                    + "\n");
            extraInfo.append("user.home: " + System.getProperty("user.home")
                    + "\n");
            extraInfo.append("eclipse.product: "
                    + System.getProperty("eclipse.product") + "\n");
            extraInfo.append("eclipse.buildId: "
                    + System.getProperty("eclipse.buildId") + "\n");

            StringBuffer sb = new StringBuffer();

            sb.append("<ticket>");
            // Subject, description, extra information and email pass through XmlUtils.escapeString
            // before being placed between tags. The description joins the what-happened text and,
            // when present, the message with a blank line between them.
            sb.append("<subject>" + XmlUtils.escapeString(_description)
                    + "</subject>");
            sb.append("<description>"
                    + XmlUtils.escapeString(_whatHappened)
                    + (_message != null ? "\n\n"
                            + XmlUtils.escapeString(_message) : "")
                    + "</description>");
            // The environment details and the version each go into a custom field entry identified
            // by its numeric field id.
            sb.append("<ticket-field-entries type=\"array\">");
            sb.append("<ticket-field-entry>");
            sb.append("<ticket-field-id>20488282</ticket-field-id>");
            sb.append("<value>" + XmlUtils.escapeString(extraInfo.toString())
                    + "</value>");
            sb.append("</ticket-field-entry>");
            sb.append("<ticket-field-entry>");
            sb.append("<ticket-field-id>20488207</ticket-field-id>");
            sb.append("<value>" + _version + "</value>");
            sb.append("</ticket-field-entry>");
            sb.append("</ticket-field-entries>");
            if (_customerEmail != null)
            {
                sb.append("<requester-email>"
                        + XmlUtils.escapeString(_customerEmail)
                        + "</requester-email>");
            }
            sb.append("</ticket>");

            // Replaces the JVM-wide default authenticator with one that supplies no credentials,
            // so authentication rests on the Authorization header set below.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                  return null;
                }
              });
            // The credential is the Base64 form of the whole _userName string, taken as bytes in
            // the platform default charset and then read back as ASCII for the header.
            String credential = new String(Base64.encode(_userName.getBytes()), "ASCII");

            URL url = new URL(_url);

            HttpURLConnection urlCon = null;
            if (StringUtils.isNotBlank(_proxyHost))
            {
              Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(_proxyHost, _proxyPort));
              urlCon = (HttpURLConnection) url.openConnection(proxy);
            }
            else
              urlCon = (HttpURLConnection) url.openConnection();

            urlCon.setRequestProperty(
                    "Authorization", "Basic " + credential);
            urlCon.setRequestProperty("Content-Type", "application/xml");
            urlCon.setDoOutput(true);
            urlCon.setRequestMethod("POST");

            OutputStream os = urlCon.getOutputStream();
            os.write(sb.toString().getBytes("ASCII"));
            os.close();

            // A copy of the exact request body goes to a new temporary file with prefix br; any
            // failure there is swallowed, so it never affects the submission.
            try {
            // A new file of the temp folder, readable by this user alone
            File file = Files.createTempFile("br", ".txt").toFile();
            OutputStream fileOs = new BufferedOutputStream(new FileOutputStream(file));
            fileOs.write(sb.toString().getBytes("ASCII"));
            fileOs.close();
            }
            catch (Exception e)
            {
              // Don't care
            }

            _response = urlCon.getResponseCode();

            // Success means HTTP 201 Created. The response body is not read, and the default
            // message is returned.
            if (_response == HttpURLConnection.HTTP_CREATED)
            {
                return _defaultMsg;
            }
            else
            {
              // Any other code fails with the server's status message appended to the text.
              throw new BugReportSubmitException("HTTP Request Failed: " + urlCon.getResponseMessage(),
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
            // Rethrown as is so that the status failure is not rewrapped below.
            throw brex;
        }
        catch (Exception ex)
        {
            // Other failures are wrapped with their cause and whatever value _response held at
            // that moment.
            BugReportSubmitException brex = new BugReportSubmitException(
                    "Submission failed", _response);
            brex.initCause(ex);
            throw brex;
        }

        // Reached only if a Util.impossible call above returns normally.
        Util.impossible("should not be here");
        return null;
    }

}
