package com.valtano.license;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Implemented by the licensed program: describes the code and talks to the user for
 * LicenseManager.
 */
public interface LicensedCode
{
    /** Name of the evaluation licence file, which LicenseManager keeps in the user's home. */
    String getEvalLicenseFileName();

    /** Whether an evaluation licence may be created and used. */
    boolean isAllowEval();

    /** Whether the user may register with a key. */
    boolean isAllowRegister();

    /** The licence to check, or null when there is none; a new stream on each call. */
    InputStream getLicenseStream();

    /** Where a licence from registration is written; getLicenseStream reads it from then on. */
    File getLicenseFileForCreation();

    /** Named in the messages that tell the user to extend the licence. */
    String getCompanyName();

    /**
     * Shows the licence and the message. Returns true once the user acted on it through
     * manager.register() or manager.cancel(), false when it was only dismissed.
     */
    boolean showLicense(LicenseManager manager, License license, String message,
                        boolean allowRegister, boolean allowExceptions);

    /**
     * Asks the user for a registration key, showing the message. Returns the key, or null for none;
     * manager.cancel() ends the registration.
     */
    String askForKey(LicenseManager manager, License license, int status, int reason,
                     String message, String key);

    /** The product id, which must be one of the licence's. */
    int getProductId();

    /** The code base id, which must be the licence's. */
    int getCodeBaseId();

    /** The version, which must equal the licence's when it names one. */
    String getCodeBaseVersion();

    /** The date of this build, which must not be after the licence's code-base date. */
    Date getCodeBaseDate();
}
