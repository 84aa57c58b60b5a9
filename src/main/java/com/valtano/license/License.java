/*
 * Holds the terms of one licence and checks them against a LicensedCode. validate runs host, code
 * base, product, version, code-base date and expiration checks in that order and reports the first
 * that fails. save writes the terms as XML that LicenseFactory.create(InputStream) reads back.
 * Null optional fields are left out, so they read back as null, and the two boolean options appear
 * as empty elements only when true. The setters fill an instance in, usually through
 * LicenseFactory.
 */
package com.valtano.license;

import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A licence: what it covers, for which host and until when.
 */
public class License
{
    /** Values returned by validate; VALID equals LicenseManager.STATUS_OK. */
    public static final int VALIDATE_REASON_VALID = 0;
    /**
     * The reasons run from 1 to 7 in the order validate checks them. PRIVATE_KEY is one that
     * validate itself never returns.
     */
    public static final int VALIDATE_REASON_INVALID_HOST = 1;
    public static final int VALIDATE_REASON_INVALID_CODEBASE = 2;
    public static final int VALIDATE_REASON_INVALID_PRODUCT_ID = 3;
    public static final int VALIDATE_REASON_INVALID_VERSION = 4;
    public static final int VALIDATE_REASON_INVALID_CODEBASE_DATE = 5;
    public static final int VALIDATE_REASON_INVALID_EXPIRED = 6;
    public static final int VALIDATE_REASON_INVALID_PRIVATE_KEY = 7;

    /**
     * Saved as the licenseType element; the default 0 is neither type.
     */
    public static final int LICENSE_TYPE_REGISTERED = 1;
    public static final int LICENSE_TYPE_EVAL = 2;

    /**
     * Day precision only: formatDate drops the time of day both when saving and when comparing
     * expiry.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd";

    protected int _licenseType;

    /**
     * Compared with the local host name ignoring case. When null, every host check fails.
     */
    protected String _hostName;

    /**
     * A licence may cover several products; the code's id only needs to be one of them.
     */
    protected List<Integer> _productIds = new ArrayList<Integer>();

    protected int _codeBaseId;

    /**
     * Null means any version is accepted.
     */
    protected String _codeBaseVersion;

    /**
     * Null means builds of any date are accepted.
     */
    protected Date _codeBaseDate;

    /**
     * Null means the licence never expires.
     */
    protected Date _expirationDate;

    protected String _name;

    protected boolean _registerOption;

    protected boolean _purchaseOption;

    protected String _purchaseUrl;

    /**
     * Returns the reason of the first check that fails, in the order host, code base, product,
     * version, code-base date and expiration, else VALIDATE_REASON_VALID.
     */
    public int validate(LicensedCode code)
    {
        // An upper-case copy of the host name still passes, because case is ignored.
        if (!Util.getHostName().equalsIgnoreCase(_hostName))
            return VALIDATE_REASON_INVALID_HOST;

        if (_codeBaseId != code.getCodeBaseId())
            return VALIDATE_REASON_INVALID_CODEBASE;

        // The int is boxed, and contains matches by Integer.equals, so the value is compared, not
        // the identity.
        if (!_productIds.contains(code.getProductId()))
            return VALIDATE_REASON_INVALID_PRODUCT_ID;

        if (_codeBaseVersion != null && !_codeBaseVersion.equals(code.getCodeBaseVersion()))
            return VALIDATE_REASON_INVALID_VERSION;

        // after is strict. A build dated the same day as the licence's code-base date passes, and
        // one dated a day later fails with reason 5.
        if (_codeBaseDate != null && code.getCodeBaseDate().after(_codeBaseDate))
            return VALIDATE_REASON_INVALID_CODEBASE_DATE;

        // Dates are whole days: the licence is still valid on its expiration date
        if (_expirationDate != null
                && formatDate(new Date()).compareTo(formatDate(_expirationDate)) > 0)
            return VALIDATE_REASON_INVALID_EXPIRED;

        return VALIDATE_REASON_VALID;
    }

    /**
     * Writes the licence as XML with the element names of the registration reply, and closes the
     * stream.
     */
    public void save(OutputStream os) throws IOException
    {
        // The whole document is built before anything is written, so a stream is never left with
        // half a licence.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // create(InputStream) rejects any other root name.
        sb.append("<" + LicenseManager.LICENSE + ">\n");
        // The two numeric fields are always written, since they cannot be null.
        appendElement(sb, "licenseType", Integer.toString(_licenseType));
        appendElement(sb, "hostName", _hostName);
        // There is one productId element per id, in list order, and reading back keeps that order.
        for (Integer productId : _productIds)
        {
            appendElement(sb, "productId", productId.toString());
        }
        appendElement(sb, "codeBaseId", Integer.toString(_codeBaseId));
        appendElement(sb, "codeBaseVersion", _codeBaseVersion);
        // Only the day survives saving, so a date with a time of day reads back as a bare day.
        appendElement(sb, "codeBaseDate", _codeBaseDate != null ? formatDate(_codeBaseDate) : null);
        appendElement(sb, "expDate", _expirationDate != null ? formatDate(_expirationDate) : null);
        appendElement(sb, "name", _name);
        // The reply marks these options by the element alone
        appendElement(sb, "registerOption", _registerOption ? "" : null);
        appendElement(sb, "purchaseOption", _purchaseOption ? "" : null);
        appendElement(sb, "purchaseUrl", _purchaseUrl);
        sb.append("</" + LicenseManager.LICENSE + ">\n");

        try
        {
            // The bytes are UTF-8 to match the declaration written above.
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            // The stream is closed even when the write fails, so the caller must not use it
            // afterwards.
            os.close();
        }
    }

    private static void appendElement(StringBuilder sb, String name, String value)
    {
        // A null value writes no element at all. An empty string still writes an empty element,
        // which is how the option flags are marked.
        if (value != null)
        {
            // Only the value is escaped; the element names are fixed literals.
            sb.append("  <" + name + ">" + XmlUtils.escapeString(value) + "</" + name + ">\n");
        }
    }

    protected static String formatDate(Date date)
    {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
        // Both dates in validate use the same default time zone.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public int getLicenseType()
    {
        return _licenseType;
    }

    public void setLicenseType(int licenseType)
    {
        _licenseType = licenseType;
    }

    public void setHostName(String hostName)
    {
        _hostName = hostName;
    }

    /**
     * Duplicates are not filtered out; each copy is saved as its own element.
     */
    public void addProductId(int productId)
    {
        _productIds.add(productId);
    }

    public void setCodeBaseId(int codeBaseId)
    {
        _codeBaseId = codeBaseId;
    }

    public void setCodeBaseVersion(String codeBaseVersion)
    {
        _codeBaseVersion = codeBaseVersion;
    }

    public Date getCodeBaseDate()
    {
        return _codeBaseDate;
    }

    public void setCodeBaseDate(Date codeBaseDate)
    {
        _codeBaseDate = codeBaseDate;
    }

    public Date getExpirationDate()
    {
        return _expirationDate;
    }

    public void setExpirationDate(Date expirationDate)
    {
        _expirationDate = expirationDate;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setRegisterOption(boolean registerOption)
    {
        _registerOption = registerOption;
    }

    public void setPurchaseOption(boolean purchaseOption)
    {
        _purchaseOption = purchaseOption;
    }

    public void setPurchaseUrl(String purchaseUrl)
    {
        _purchaseUrl = purchaseUrl;
    }
}
