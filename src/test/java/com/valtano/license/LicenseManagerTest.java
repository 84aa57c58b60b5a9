/*
 * Drives LicenseManager.licenseCheck through a scripted LicensedCode that records every message
 * shown and every prompt asked, and answers prompts from a queue of prepared keys. Each test
 * points user.home at a fresh temporary folder so evaluation licence files land there. tearDown
 * restores user.home and clears the host property that sends registration to a local HttpPeer. The
 * cases cover a valid licence accepted silently, an invalid one shown with its reason, an
 * evaluation licence that is created, reused and expired, refused and cancelled registration, and
 * each reason validate returns.
 */
package com.valtano.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtano.util.HttpPeer;
import com.valtano.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest
{
    /**
     * TestCode reports these values, and registeredLicense is built to match them.
     */
    static final int PRODUCT = 7;
    static final int CODE_BASE = 3;
    static final String VERSION = "2.1";
    static final Date CODE_BASE_DATE = LicenseManager.parseDate("2010-06-01");

    /**
     * A new folder is made for each test and removed after it.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    protected String _oldHome;

    /** The licensed program's side, as a caller of the library writes it. */
    class TestCode implements LicensedCode
    {
        /**
         * When false, together with _allowRegister, licenseCheck may neither create an evaluation
         * licence nor ask for a key.
         */
        boolean _allowEval;
        boolean _allowRegister;
        File _licenseFile;
        /**
         * askForKey pops keys from here in order. Once the queue is empty, poll gives null,
         * meaning no key.
         */
        LinkedList<String> _keys = new LinkedList<String>();
        /**
         * When set, askForKey calls cancel before returning its key, to check that no request goes
         * out afterwards.
         */
        boolean _cancelOnAsk;
        List<String> _shown = new ArrayList<String>();
        List<String> _asked = new ArrayList<String>();

        public String getEvalLicenseFileName() { return "eval.lic"; }
        public boolean isAllowEval() { return _allowEval; }
        public boolean isAllowRegister() { return _allowRegister; }
        /**
         * The same file is read by getLicenseStream, so a licence written by registration would be
         * found on the next check.
         */
        public File getLicenseFileForCreation() { return _licenseFile; }
        public String getCompanyName() { return "Test Co"; }
        public int getProductId() { return PRODUCT; }
        public int getCodeBaseId() { return CODE_BASE; }
        public String getCodeBaseVersion() { return VERSION; }
        public Date getCodeBaseDate() { return CODE_BASE_DATE; }

        public InputStream getLicenseStream()
        {
            try
            {
                // No file set, or a file that does not exist, gives null, meaning there is no
                // licence.
                return _licenseFile != null ? new FileInputStream(_licenseFile) : null;
            }
            catch (FileNotFoundException e)
            {
                return null;
            }
        }

        public boolean showLicense(LicenseManager manager, License license, String message,
                                   boolean allowRegister, boolean allowExceptions)
        {
            _shown.add(message);
            // false tells the manager the message was only dismissed.
            return false;
        }

        public String askForKey(LicenseManager manager, License license, int status, int reason,
                                String message, String key)
        {
            _asked.add(message);
            if (_cancelOnAsk)
                manager.cancel();
            return _keys.poll();
        }
    }

    @Before
    public void setUp()
    {
        _oldHome = System.getProperty("user.home");
        // The evaluation licence is then looked for and written in the temporary folder, where
        // testEvalLicenseCreatedFoundAgainAndExpires expects eval.lic.
        System.setProperty("user.home", _tmp.getRoot().getPath());
    }

    @After
    public void tearDown()
    {
        System.setProperty("user.home", _oldHome);
        // Cleared so that a test which redirects registration does not affect the next one.
        System.clearProperty(LicenseManager.TEST_HOST_PROP);
    }

    static License registeredLicense()
    {
        License lic = LicenseFactory.create();
        lic.setLicenseType(License.LICENSE_TYPE_REGISTERED);
        // The upper case checks that the host match ignores case.
        lic.setHostName(Util.getHostName().toUpperCase());
        // The extra product 1 checks that PRODUCT only needs to be one of the ids.
        lic.addProductId(1);
        lic.addProductId(PRODUCT);
        lic.setCodeBaseId(CODE_BASE);
        lic.setCodeBaseVersion(VERSION);
        // A code-base date after the build date, and a far expiry, keep this licence valid.
        lic.setCodeBaseDate(LicenseManager.parseDate("2011-01-01"));
        lic.setExpirationDate(LicenseManager.parseDate("9999-01-01"));
        return lic;
    }

    File saveLicense(License lic) throws Exception
    {
        File file = _tmp.newFile();
        // save closes the stream itself.
        lic.save(new FileOutputStream(file));
        return file;
    }

    @Test
    public void testValidLicenseReturnedWithoutAsking() throws Exception
    {
        TestCode code = new TestCode();
        code._allowEval = true;
        code._allowRegister = true;
        code._licenseFile = saveLicense(registeredLicense());

        License lic = new LicenseManager(code).licenseCheck();

        assertNotNull(lic);
        assertEquals(License.LICENSE_TYPE_REGISTERED, lic.getLicenseType());
        assertEquals(License.VALIDATE_REASON_VALID, lic.validate(code));
        assertTrue(code._shown.isEmpty() && code._asked.isEmpty());
        // A valid registered licence must not cause an evaluation file to be made.
        assertTrue(!new LicenseManager(code).getEvalLicenseFile().exists());
    }

    @Test
    public void testInvalidLicenseShownWithReason() throws Exception
    {
        License other = registeredLicense();
        // Only the host differs, and neither evaluation nor registration is allowed, so showing
        // the reason is the only thing the manager can do.
        other.setHostName("another-host.example");
        TestCode code = new TestCode();
        code._licenseFile = saveLicense(other);

        LicenseManager manager = new LicenseManager(code);
        manager.licenseCheck();

        assertEquals(Arrays.asList(manager.reasonToMessage(License.VALIDATE_REASON_INVALID_HOST)),
                     code._shown);
        assertTrue(code._asked.isEmpty());
    }

    @Test
    public void testEvalLicenseCreatedFoundAgainAndExpires() throws Exception
    {
        TestCode code = new TestCode();
        code._allowEval = true;

        // Without a licence file and with evaluation allowed, the first check creates and saves an
        // evaluation licence.
        License eval = new LicenseManager(code).licenseCheck();
        File evalFile = new File(_tmp.getRoot(), "eval.lic");
        assertTrue(evalFile.exists());
        assertEquals(License.LICENSE_TYPE_EVAL, eval.getLicenseType());
        assertEquals(License.VALIDATE_REASON_VALID, eval.validate(code));
        // Integer division truncates, so an expiry just under 30 days away counts as 29; the range
        // accepts 29 or 30.
        long days = (eval.getExpirationDate().getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
        assertTrue("days left: " + days, days >= 29 && days <= 30);

        // The second check must find the saved evaluation file and accept it without showing or
        // asking anything.
        License again = new LicenseManager(code).licenseCheck();
        assertEquals(License.VALIDATE_REASON_VALID, again.validate(code));
        assertTrue(code._shown.isEmpty() && code._asked.isEmpty());

        String text = new String(Files.readAllBytes(evalFile.toPath()), "UTF-8");
        // The expiry is moved to a day long past, so the next check sees an expired licence.
        Files.write(evalFile.toPath(),
                    text.replaceAll("<expDate>[^<]*</expDate>", "<expDate>2020-01-01</expDate>").getBytes("UTF-8"));
        License expired = new LicenseManager(code).licenseCheck();
        assertEquals(License.VALIDATE_REASON_INVALID_EXPIRED, expired.validate(code));
        // Registration is not allowed, so the expiry message is shown and no key is asked for.
        assertTrue(code._shown.get(0), code._shown.get(0).startsWith("The license has expired."));
        assertTrue(code._asked.isEmpty());
    }

    @Test
    public void testRegistrationRefusedAsksAgainUntilNoKeyOrCancel() throws Exception
    {
        HttpPeer server = new HttpPeer();
        try
        {
            // The local server answers every request with the error code nokey.
            server._reply = "<?xml version=\"1.0\"?><register><errorCode>nokey</errorCode></register>";
            System.setProperty(LicenseManager.TEST_HOST_PROP, server.getHost());
            TestCode code = new TestCode();
            code._allowRegister = true;
            code._licenseFile = new File(_tmp.getRoot(), "registered.lic");
            // There is only one key. The first prompt gets KEY-1, which is refused; the second
            // gets null, which ends the check with no licence.
            code._keys.add("KEY-1");

            assertNull(new LicenseManager(code).licenseCheck());
            // The key and this host's name go to the server as query parameters.
            assertEquals("register=KEY-1&hostName=" + Util.getHostName(), server._query);
            assertEquals(Arrays.asList("Please enter your registration key.",
                                       "The key you entered was not found.  Please enter your registration key."),
                         code._asked);
            // A refused key must not leave a licence file behind.
            assertTrue(!code._licenseFile.exists());

            TestCode canceling = new TestCode();
            canceling._allowRegister = true;
            // The cancel made during the prompt outweighs the returned KEY-2, so the request count
            // stays at the one from the first case.
            canceling._cancelOnAsk = true;
            canceling._keys.add("KEY-2");
            assertNull(new LicenseManager(canceling).licenseCheck());
            assertEquals(1, server._requests);
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void testValidateReasons() throws Exception
    {
        TestCode code = new TestCode();
        License lic = registeredLicense();
        // The unchanged licence is the valid baseline; each case below breaks one field in check
        // order.
        assertEquals(License.VALIDATE_REASON_VALID, lic.validate(code));

        lic = registeredLicense();
        lic.setHostName("another-host.example");
        assertEquals(License.VALIDATE_REASON_INVALID_HOST, lic.validate(code));

        lic = registeredLicense();
        lic.setCodeBaseId(CODE_BASE + 1);
        assertEquals(License.VALIDATE_REASON_INVALID_CODEBASE, lic.validate(code));

        // Host and code base match, so the product id is the first check to fail.
        lic = LicenseFactory.create();
        lic.setHostName(Util.getHostName());
        lic.setCodeBaseId(CODE_BASE);
        lic.addProductId(PRODUCT + 1);
        assertEquals(License.VALIDATE_REASON_INVALID_PRODUCT_ID, lic.validate(code));

        lic = registeredLicense();
        lic.setCodeBaseVersion("2.0");
        assertEquals(License.VALIDATE_REASON_INVALID_VERSION, lic.validate(code));

        lic = registeredLicense();
        // A code-base date one day before the build date fails. Setting it equal to the build date
        // passes, since the comparison is strict.
        lic.setCodeBaseDate(LicenseManager.parseDate("2010-05-31"));
        assertEquals(License.VALIDATE_REASON_INVALID_CODEBASE_DATE, lic.validate(code));
        lic.setCodeBaseDate(CODE_BASE_DATE);
        assertEquals(License.VALIDATE_REASON_VALID, lic.validate(code));

        // An expiry of yesterday fails, and one of today passes, because only days are compared.
        lic.setExpirationDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        assertEquals(License.VALIDATE_REASON_INVALID_EXPIRED, lic.validate(code));
        lic.setExpirationDate(new Date());
        assertEquals(License.VALIDATE_REASON_VALID, lic.validate(code));

        // The saved form reads back to the same result
        File file = saveLicense(registeredLicense());
        // Saving and reading back through LicenseFactory keeps the licence valid.
        assertEquals(License.VALIDATE_REASON_VALID, LicenseFactory.create(new FileInputStream(file)).validate(code));
    }
}
