package com.valtano.license;

import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LicenseManager
{
    protected static final Logger _log = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Determine what should be done after failing to get a valid license.
     */
    public static final int ACTION_NOTHING = 0;

    /** Return null from licenseCheck if you cannot get a valid license. */
    public static final int ACTION_FAIL = 1;

    /** Ask for a key and create using that key. */
    public static final int ACTION_CREATE_USING_KEY = 2;

    /** Create an evaluation license. */
    public static final int ACTION_CREATE_EVAL = 3;

    /** Value returned when the license is valid and OK. */
    public static final int STATUS_OK = 0;

    /** No license was found in any of the possible locations. */
    public static final int STATUS_NO_LICENSE_FOUND = 1;

    /**
     * The license server could not be contacted, network or internet problem.
     */
    public static final int STATUS_COMMUNICATION_FAILURE = 2;

    /**
     * The quantity licsense for the registration key code has been used up and
     * additional licenses have not been purchased.
     */
    public static final int STATUS_QUANTITY_FOR_LICENSE_EXCEEDED = 3;

    /**
     * The user entered a key that was not found during registration.
     */
    public static final int STATUS_KEY_NOT_FOUND = 4;

    /**
     * The user entered an empty key during registration
     */
    public static final int STATUS_KEY_EMPTY = 5;

    /** Some problem with the license has occurred. */
    public static final int STATUS_LICENSE_INVALID = 6;

    protected static final String LICENSE = "license";

    /** Where we go looking for registration - in test or product */
    protected String _regHost;

    /** The directory and cgi */
    protected static String _regUrl = "/cgi-bin/register.pl";

    /**
     * Whether the eval license can still be tried
     */
    protected static final int EP_UNKNOWN = 0;

    protected static final int EP_POSSIBLE = 1;

    protected static final int EP_NOT_POSSIBLE = 2;

    protected int _evalPossible = EP_UNKNOWN;

    /**
     * Contains all of the information about this specific deployment of the
     * code.
     */
    protected LicensedCode _licCode;

    /** Contains the valid license, if any */
    protected License _license;

    protected String _key;

    protected boolean _registeredDuringCheck;

    protected boolean _registrationCanceled = false;

    public static final String TEST_HOST_PROP = "LIC_TEST_HOST";

    static final boolean IGNORE_WIRED = true;
    static final boolean ALLOW_EXCEPTIONS = true;

    public LicenseManager(LicensedCode licCode)
    {
        _licCode = licCode;

        // If we're in an applet, we can't get system properties
        try
        {
            _regHost = System.getProperty(TEST_HOST_PROP);
        }
        catch (SecurityException sex)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Probably in Applet - ignoring test host", sex);
            }
        }

        if (_regHost == null)
            _regHost = "www.licensing.example";
    }

    public File getEvalLicenseFile()
    {
        String fileName = _licCode.getEvalLicenseFileName();
        if (fileName == null)
        {
            Util.impossible("Must set evalLicenseFile");
        }
        String homeDir = System.getProperty("user.home");
        return (new File(homeDir + File.separator + fileName));
    }

    public License getLicense()
    {
        return _license;
    }

    public LicensedCode getLicensedCode()
    {
        return _licCode;
    }

    public URL getEvalLicenseUrl()
    {
        File file = getEvalLicenseFile();

        try
        {
            return (file.toURI().toURL());
        }
        catch (MalformedURLException e)
        {
            Util.impossible(e);
            // never reached
            return null;
        }
    }

    /**
     * Step through the license states and validate, get a valid license, etc.
     * @return A valid (can be used by the codeBase) license or null if one
     * cannot be obtained.
     */
    public License licenseCheck()
    {
        URL evalUrl = null;
        if (_licCode.isAllowEval())
        {
            evalUrl = getEvalLicenseUrl();
        }

        // Try the normal license
        InputStream licStream = _licCode.getLicenseStream();

        boolean tryingEval = false;

        for (;;)
        {
            _registeredDuringCheck = false;

            // Try eval after the regular license failes
            if (_licCode.isAllowEval() && _evalPossible == EP_UNKNOWN)
            {
                _evalPossible = EP_POSSIBLE;
            }

            if (tryingEval)
            {
                _evalPossible = EP_NOT_POSSIBLE;
            }

            if (licStream != null)
            {
                _license = readLicense(licStream);
            }

            int licStatus = STATUS_OK;

            // If we have a valid license, it stays here, even if it's an
            // invalid eval license.
            if (_license != null)
            {
                licStatus = _license.validate(_licCode);

                if (licStatus == STATUS_OK)
                {
                    // We have found a valid license
                    return _license;
                }
                // Show it even if we don't allow eval
                else if (_licCode.showLicense(this, _license,
                                              // Note - won't call after fail
                                              // it's not necessary
                                              reasonToMessage(licStatus),
                                              _licCode.isAllowRegister(),
                                              ALLOW_EXCEPTIONS))
                {
                    if (_registrationCanceled)
                    {
                        return null;
                    }

                    // When we register, we created a license file, we
                    // should now go looking for it in the correct location
                    if (_registeredDuringCheck)
                    {
                        licStream = _licCode.getLicenseStream();
                        continue;
                    }
                }
                else
                {
                    if (_licCode.isAllowRegister())
                    {
                        return _license;
                    }
                }

                if (_registrationCanceled)
                {
                    return null;
                }
            }

            if (_licCode.isAllowEval() && _evalPossible != EP_NOT_POSSIBLE)
            {
                // Try the eval license if we have not tried it yet
                try
                {
                    licStream = FileUtils.openStream(evalUrl);
                    licStream.close();
                    tryingEval = true;
                    continue;
                }
                catch (IOException e)
                {
                    _log.debug(new StringBuilder()
                                       .append("Failed to access eval license: ")
                                       .append(evalUrl).toString(), e);
                }
            }

            break;
        }

        // We need to ask the user what to do

        // Choose an appropriate action
        int action;
        if (_licCode.isAllowRegister())
        {
            action = ACTION_CREATE_USING_KEY;
        }
        else if (_licCode.isAllowEval())
        {
            action = ACTION_CREATE_EVAL;
        }
        else
        {
            return _license;
        }

        _license = askUser(_license,
                           STATUS_OK,
                           License.VALIDATE_REASON_VALID,
                           action);

        if (_registrationCanceled)
        {
            return null;
        }

        return _license;
    }

    protected License readLicense(URL licUrl)
    {
        if (licUrl == null)
            return null;

        try
        {
            InputStream is = FileUtils.openStream(licUrl);
            return readLicense(is);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    protected License readLicense(InputStream is)
    {
        License lic = null;

        if (is != null)
        {
            try
            {
                lic = LicenseFactory.create(is);
            }
            catch (IOException e)
            {
            }
        }

        // Always leaves license even if it is null
        _license = lic;
        return lic;
    }

    protected License askUser(License lic, int status, int reason, int action)
    {
        boolean done = false;
        while (!done)
        {
            switch (action)
            {
            case ACTION_CREATE_USING_KEY:
                callAskForKey(lic, status, reason);

                if (_registrationCanceled)
                {
                    // All done, exit
                    done = true;
                }

                if (_key == null)
                {
                    if (_licCode.isAllowEval())
                    {
                        // Can't create with the key, try creating eval
                        action = ACTION_CREATE_EVAL;
                        break;
                    }
                    done = true;
                    break;
                }

                status = createLicenseUsingKey();
                if (status == STATUS_OK)
                {
                    // Make and show new license
                    InputStream licStream = _licCode.getLicenseStream();
                    lic = readLicense(licStream);
                    _licCode.showLicense(this,
                                         lic,
                                         "Registration Successful",
                                         // No register option if succeeded,
                                         // can't be anything but eval
                                         false,
                                         // Can't be any more exceptions
                                         // big problem if there are!
                                         false);
                    done = true;
                }

                break;

            case ACTION_CREATE_EVAL:
                URL evalUrl = getEvalLicenseUrl();
                createEvalLicense();
                lic = readLicense(evalUrl);
                if (lic != null)
                {
                    int licStatus = _license.validate(_licCode);

                    if (licStatus != STATUS_OK)
                    {
                        _evalPossible = EP_NOT_POSSIBLE;
                        _licCode.showLicense(this,
                                             _license,
                                             // Note - won't call after fail
                                             // it's not necessary
                                             reasonToMessage(licStatus),
                                             _licCode.isAllowRegister(),
                                             // don't allow eval, we already
                                             // failed
                                             false);
                    }
                }
                done = true;
                break;

            default:
                Util.impossible("Invalid action: " + action);
                break;
            }
        }

        _license = lic;
        return lic;
    }

    public License register()
    {
        _registeredDuringCheck = true;
        return askUser(null, STATUS_OK,
                       License.VALIDATE_REASON_VALID,
                       ACTION_CREATE_USING_KEY);
    }

    public boolean isEvalPossible()
    {
        if (_evalPossible == EP_POSSIBLE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void cancel()
    {
        _registrationCanceled = true;
    }

    protected void createEvalLicense()
    {
        File licFile = getEvalLicenseFile();
        if (!licFile.exists())
        {
            License lic = LicenseFactory.create(_licCode);
            lic.setLicenseType(License.LICENSE_TYPE_EVAL);
            try
            {
                OutputStream os = new FileOutputStream(licFile);
                lic.save(os);
            }
            catch (FileNotFoundException e)
            {
                Util.impossible();
            }
            catch (IOException e)
            {
                Util.impossible();
            }
        }
    }

    /**
     * Attempts to communicate with registration server after the user has
     * entered a registration key; on success creates a license file containing
     * the registration response.
     * @return status
     */
    protected int createLicenseUsingKey()
    {
        // See what version, string, etc is made from an installed
        // eval version, and what happens if you get there through the web

        // Do the http registration request
        URL url = null;
        String hostName = Util.getHostName();

        try
        {
            url = new URL("http://"
                    + _regHost + _regUrl + "?register=" + _key
                    + "&hostName=" + hostName);
        }
        catch (MalformedURLException e1)
        {
            // Can't ever happen
            Util.impossible(e1);
        }

        // The registration key is not logged
        if (_log.isDebugEnabled())
            _log.debug("Request: http://" + _regHost + _regUrl);

        String respString = null;

        try
        {
            HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();

            int response = urlCon.getResponseCode();

            if (response != 200)
                throw new IOException("Response: " + response);

            InputStream respStream = urlCon.getInputStream();
            respString = Util.getStringFromInputStream(respStream);
        }
        catch (IOException e)
        {
            return STATUS_COMMUNICATION_FAILURE;
        }

        if (_log.isDebugEnabled())
            _log.debug("Response: " + respString);

        Document doc = null;
        try
        {
            // Note - nothing validates if the whole tag does not validate
            doc = XmlUtils.getDomDocument(new InputSource(
                                                          new StringReader(respString)));
        }
        catch (Exception e)
        {
            Util.impossible("Exception during DOM parsing of registration return: "
                    + respString, e);
        }

        NodeList nodes;

        nodes = doc.getElementsByTagName("errorCode");
        if (nodes.getLength() > 0)
        {
            String errorCode = XmlUtils.getInnerText((Element)nodes.item(0));
            if (errorCode.equals("nokey"))
                return STATUS_KEY_NOT_FOUND;

            if (errorCode.equals("quantity"))
                return STATUS_QUANTITY_FOR_LICENSE_EXCEEDED;

            Util.impossible("Invalid error code: " + errorCode);
        }

        // We have the code to make a reg
        License license = LicenseFactory.create();
        license.setHostName(hostName);
        license.setLicenseType(License.LICENSE_TYPE_REGISTERED);

        nodes = doc.getElementsByTagName("productId");
        if (nodes.getLength() > 0)
        {
            license.addProductId(Integer.parseInt(XmlUtils.getInnerText((Element)nodes.item(0))));
        }

        nodes = doc.getElementsByTagName("codeBaseId");
        if (nodes.getLength() > 0)
        {
            license.setCodeBaseId(Integer.parseInt(XmlUtils.getInnerText((Element)nodes.item(0))));
        }

        nodes = doc.getElementsByTagName("codeBaseVersion");
        if (nodes.getLength() > 0)
        {
            license.setCodeBaseVersion(XmlUtils.getInnerText((Element)nodes.item(0)));
        }

        nodes = doc.getElementsByTagName("codeBaseDate");
        if (nodes.getLength() > 0)
        {
            license.setCodeBaseDate(parseDate(XmlUtils.getInnerText((Element)nodes.item(0))));
        }

        nodes = doc.getElementsByTagName("expDate");
        if (nodes.getLength() > 0)
        {
            license.setExpirationDate(parseDate(XmlUtils.getInnerText((Element)nodes.item(0))));
        }

        nodes = doc.getElementsByTagName("name");
        if (nodes.getLength() > 0)
        {
            license.setName(XmlUtils.getInnerText((Element)nodes.item(0)));
        }

        nodes = doc.getElementsByTagName("registerOption");
        if (nodes.getLength() > 0)
        {
            license.setRegisterOption(true);
        }

        nodes = doc.getElementsByTagName("purchaseOption");
        if (nodes.getLength() > 0)
        {
            license.setPurchaseOption(true);
        }

        nodes = doc.getElementsByTagName("purchaseUrl");
        if (nodes.getLength() > 0)
        {
            license.setPurchaseUrl(XmlUtils.getInnerText((Element)nodes.item(0)));
        }

        try
        {
            OutputStream os = new FileOutputStream(_licCode.getLicenseFileForCreation());
            license.save(os);
        }
        catch (FileNotFoundException e)
        {
            Util.impossible(e);
        }
        catch (IOException e)
        {
            // Should not happen
            Util.impossible(e);
        }

        return STATUS_OK;
    }

    /**
     * Call this to ask the user for the registration key. It justs asks for the
     * key - that one thing. The status, reason, etc should not be used in the
     * message. The message should be simple and informative, no history of
     * events should be dumped into the message - right to the point and clear.
     * The message should be meaningful. The message is not displayed on the
     * value of the status return value, it is just more informative than
     * whatever may be under status. The status and reason may be displayed
     * (along with everything else) to the user when we really ask for support.
     */
    protected void callAskForKey(License lic, int status, int reason)
    {
        String message = null;

        switch (status)
        {
        case STATUS_OK:
        case STATUS_NO_LICENSE_FOUND:
            message = "Please enter your registration key.";
            break;

        case STATUS_COMMUNICATION_FAILURE:
            message = "Communication with the license server failed."
                    + "  Please be sure you have specified the proxy information if that's necessary."
                    + "  If you cannot communicate on the Internet, contact "
                    + "support@licensing.example to get a license file.  "
                    + "Please enter your registration key.";
            break;

        case STATUS_QUANTITY_FOR_LICENSE_EXCEEDED:
            message = "The licenses for the key you entered have been fully used.  Please purchase additional licenses or choose another key.";
            break;

        case STATUS_KEY_NOT_FOUND:
            message = "The key you entered was not found.  Please enter your registration key.";
            break;

        case STATUS_LICENSE_INVALID:
            if (lic.getLicenseType() == License.LICENSE_TYPE_EVAL)
            {
                message = "Your evaluation license is no longer valid.";
            }
            else
            {
                message = "Your current license is no longer valid.";
            }
            message += reasonToMessage(lic.validate(_licCode));
            message += "  Please enter your registration key.";
            break;

        default:
            break;
        }

        String key = _licCode.askForKey(this,
                                        lic,
                                        status,
                                        reason,
                                        message,
                                        _key);

        // Bit of a kluge
        if (_registrationCanceled)
        {
            return;
        }

        _key = key;

        if (_log.isDebugEnabled())
        {
            _log.debug("callAskForKey: " + lic + " message: " + message);
        }
    }

    /**
     * Parse a date for use in the licensing
     */
    public static Date parseDate(String dateTimeStr)
    {
        if (dateTimeStr.equals("") || dateTimeStr.startsWith("0000"))
        {
            // Anything being with 0000 is assumed to be invalid,
            // and meaning "never expire"
            dateTimeStr = "9999-01-01";
        }
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date result = null;
        try
        {
            result = df.parse(dateTimeStr);
        }
        catch (ParseException e)
        {
            Util
                    .impossible("Invalid format for date: " + dateTimeStr);
        }
        return result;
    }

    public static String statusToString(int status)
    {
        switch (status)
        {
        case STATUS_OK:
            return "OK";

        case STATUS_NO_LICENSE_FOUND:
            return "NO_LICENSE_FOUND";

        case STATUS_COMMUNICATION_FAILURE:
            return "COMMUNICATION_FAILURE";

        case STATUS_QUANTITY_FOR_LICENSE_EXCEEDED:
            return "QUANTITY_FOR_LICENSE_EXCEEDED";

        case STATUS_KEY_NOT_FOUND:
            return "KEY_NOT_FOUND";

        case STATUS_KEY_EMPTY:
            return "KEY_EMPTY";

        case STATUS_LICENSE_INVALID:
            return "LICENCE_INVALID";
        }

        Util.impossible("Invalid status: " + status);
        return null;
    }

    public static String actionToString(int action)
    {
        switch (action)
        {
        case ACTION_NOTHING:
            return "NOTHING";

        case ACTION_FAIL:
            return "FAIL";

        case ACTION_CREATE_USING_KEY:
            return "CREATE_USING_KEY";

        case ACTION_CREATE_EVAL:
            return "CREATE_EVAL";
        }

        Util.impossible("Invalid action: " + action);
        return null;
    }

    public static String reasonToString(int reason)
    {
        switch (reason)
        {
        case License.VALIDATE_REASON_VALID:
            return "VALID";
        case License.VALIDATE_REASON_INVALID_HOST:
            return "INVALID_HOST";
        case License.VALIDATE_REASON_INVALID_CODEBASE:
            return "INVALID_CODEBASE";
        case License.VALIDATE_REASON_INVALID_PRODUCT_ID:
            return "INVALID_PRODUCT_ID";
        case License.VALIDATE_REASON_INVALID_VERSION:
            return "INVALID_CODEBASE_VERSION";
        case License.VALIDATE_REASON_INVALID_CODEBASE_DATE:
            return "INVALID_CODEBASE_DATE";
        case License.VALIDATE_REASON_INVALID_EXPIRED:
            return "INVALID_EXPIRED";
        case License.VALIDATE_REASON_INVALID_PRIVATE_KEY:
            return "INVALID_ENCRYPT_KEY";
        }

        Util.impossible("Invalid reason: " + reason);
        return null;
    }

    public String reasonToMessage(int reason)
    {
        return reasonToMessage(reason, null);
    }

    public String reasonToMessage(int reason, License license)
    {
        String extend = "  Contact " + _licCode.getCompanyName()
                + " to extend the license.";

        switch (reason)
        {
        case License.VALIDATE_REASON_VALID:
            return "The license is valid.";

        case License.VALIDATE_REASON_INVALID_HOST:
            return "The license is for another host.";

        case License.VALIDATE_REASON_INVALID_CODEBASE:
            return "The license does not apply to this product set.";

        case License.VALIDATE_REASON_INVALID_PRODUCT_ID:
            return "The license is for a different product.";

        case License.VALIDATE_REASON_INVALID_VERSION:
            return "The license does not cover this product version." + extend;

        case License.VALIDATE_REASON_INVALID_CODEBASE_DATE:
            return "This product is newer than the license allows"
                    + (license != null ? " (allowed products until "
                            + license.getCodeBaseDate() + ")" : "") + "."
                    + extend;

        case License.VALIDATE_REASON_INVALID_EXPIRED:
            return "The license has expired"
                    + (license != null ? " on "
                            + license.getExpirationDate() : "") + "."
                    + extend;

        case License.VALIDATE_REASON_INVALID_PRIVATE_KEY:
            return "The license is corrupted.";
        }

        Util.impossible("Invalid reason: " + reason);
        return null;
    }

    public static String typeToString(int type)
    {
        switch (type)
        {
        case License.LICENSE_TYPE_REGISTERED:
            return "Standard License";

        case License.LICENSE_TYPE_EVAL:
            return "Evaluation License";
        }

        Util.impossible("Invalid type: " + type);
        return null;
    }
}
