/*
 * Builds License objects three ways: blank, parsed from the XML that License.save writes, or as an
 * evaluation licence for the current host. Parsing maps each element back through the setters. An
 * absent optional element leaves null, an absent flag element leaves false, and any parse or
 * number failure surfaces as an IOException. The input stream is closed on every path. An
 * evaluation licence covers only the code's own product, code base and version, and expires
 * EVAL_DAYS after the moment it is made.
 */
package com.valtano.license;

import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Creates licences: empty, read from what License.save wrote, or for evaluation.
 */
public class LicenseFactory
{
    /** How long an evaluation licence lasts */
    protected static final int EVAL_DAYS = 30;

    /**
     * It is a long, so EVAL_DAYS * DAY_MILLIS is computed in long arithmetic. Thirty days is
     * 2,592,000,000 ms, which is more than the int maximum of 2,147,483,647.
     */
    protected static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private LicenseFactory()
    {
        // Factory class
    }

    public static License create()
    {
        return new License();
    }

    /**
     * Reads the licence that License.save wrote and closes the stream; anything else is an
     * IOException.
     */
    public static License create(InputStream is) throws IOException
    {
        try
        {
            // Any parser exception falls into the generic catch below and becomes "Invalid
            // license".
            Document doc = XmlUtils.getDomDocument(new InputSource(is));
            Element root = doc.getDocumentElement();
            if (!LicenseManager.LICENSE.equals(root.getTagName()))
                throw new IOException("Not a license: " + root.getTagName());

            License license = create();
            // licenseType and codeBaseId are required. When either is missing, getText gives null,
            // parseInt throws, and the result is an IOException.
            license.setLicenseType(Integer.parseInt(getText(doc, "licenseType")));
            license.setHostName(getText(doc, "hostName"));
            // Every productId element in the document is collected, in document order.
            NodeList nodes = doc.getElementsByTagName("productId");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                license.addProductId(Integer.parseInt(XmlUtils.getInnerText((Element)nodes.item(i))));
            }
            license.setCodeBaseId(Integer.parseInt(getText(doc, "codeBaseId")));
            // A missing codeBaseVersion stays null, which validate treats as any version.
            license.setCodeBaseVersion(getText(doc, "codeBaseVersion"));
            String date = getText(doc, "codeBaseDate");
            if (date != null)
                license.setCodeBaseDate(LicenseManager.parseDate(date));
            date = getText(doc, "expDate");
            if (date != null)
                license.setExpirationDate(LicenseManager.parseDate(date));
            license.setName(getText(doc, "name"));
            // Presence alone sets the flag, matching how save writes an empty element only when
            // the flag is true.
            license.setRegisterOption(getText(doc, "registerOption") != null);
            license.setPurchaseOption(getText(doc, "purchaseOption") != null);
            license.setPurchaseUrl(getText(doc, "purchaseUrl"));
            return license;
        }
        catch (IOException e)
        {
            // An IOException is rethrown as it is, so the root-name message above is not wrapped a
            // second time.
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, such as bad numbers, parser errors or a missing root, keep their
            // cause.
            throw new IOException("Invalid license: " + e.getMessage(), e);
        }
        finally
        {
            // The stream is closed whether or not parsing succeeded, so callers hand over
            // ownership of it.
            is.close();
        }
    }

    /**
     * An evaluation licence for this host and the code's product, code base and version,
     * expiring EVAL_DAYS days from today.
     */
    public static License create(LicensedCode code)
    {
        License license = create();
        license.setHostName(Util.getHostName());
        license.addProductId(code.getProductId());
        license.setCodeBaseId(code.getCodeBaseId());
        license.setCodeBaseVersion(code.getCodeBaseVersion());
        // No code-base date is set, so builds of any date pass. Because save keeps only the day,
        // the expiry reads back as a bare day.
        license.setExpirationDate(new Date(System.currentTimeMillis() + EVAL_DAYS * DAY_MILLIS));
        return license;
    }

    private static String getText(Document doc, String name)
    {
        // The whole document is searched and the first match wins. A missing element gives null,
        // and the callers above rely on that for optional fields.
        NodeList nodes = doc.getElementsByTagName(name);
        if (nodes.getLength() == 0)
            return null;
        return XmlUtils.getInnerText((Element)nodes.item(0));
    }
}
