/*
 * Example: a licensed command-line tool written on the library. It checks its licence with
 * LicenseManager before it runs, then prints an EDI file one segment a line.
 *
 *   java -cp CLASSES_AND_DEPENDENCIES example/EdiTool.java -normalize FILE
 */
import com.valtano.license.License;
import com.valtano.license.LicenseManager;
import com.valtano.license.LicensedCode;
import com.valtano.util.AbstractCommandLine;
import com.valtano.util.EdiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.cli.Option;

/**
 * Runs a licensed command-line program that prints the EDI file named by -normalize in the form
 * EdiUtils.normalizeEdi gives it. main hands the arguments to the inherited process. createRuntime
 * refuses to go on unless LicenseManager yields a licence that validates against this class.
 * Through the LicensedCode methods, the class answers LicenseManager's questions: it reads the
 * licence from _licenseFile or ~/.editool.lic, names a home-folder evaluation file, reports
 * product 1, code base 1 and version "1.0", prints messages to standard error and reads
 * registration keys from standard input.
 */
public class EdiTool extends AbstractCommandLine implements LicensedCode
{
    /**
     * These four values are what License.validate compares against. A licence must list product 1
     * and code base 1, name version "1.0" or no version, and carry a code-base date no earlier
     * than this build date.
     */
    static final int PRODUCT_ID = 1;
    static final int CODE_BASE_ID = 1;
    static final String VERSION = "1.0";
    static final Date CODE_BASE_DATE = LicenseManager.parseDate("2010-06-01");

    static final String OPT_NORMALIZE = "normalize";

    /**
     * One reader over standard input serves every askForKey call, so text that one call has
     * buffered is still there for the next.
     */
    protected BufferedReader _in = new BufferedReader(new InputStreamReader(System.in));

    public EdiTool()
    {
        _version = VERSION;
    }

    public static void main(String[] args)
    {
        new EdiTool().process(args);
    }

    protected String getProductName()
    {
        return "EDI Tool";
    }

    protected String getCommandName()
    {
        return "editool";
    }

    protected void setupOptions()
    {
        super.setupOptions();
        // In Commons CLI this is a short option "-normalize" with no long form, and it takes
        // exactly one argument, the file path.
        Option option = new Option(OPT_NORMALIZE, null, true, "print an EDI file one segment a line");
        option.setArgName("filePath");
        _options.addOption(option);
    }

    protected void createRuntime() throws Exception
    {
        // licenseCheck may hand back a licence that it has just shown as invalid
        License license = new LicenseManager(this).licenseCheck();
        // A null result means no licence was found. An invalid one fails validate here, so either
        // way the program stops before any file is read.
        if (license == null || license.validate(this) != License.VALIDATE_REASON_VALID)
            throw new Exception("No valid license for " + getProductName());
    }

    protected void processCommandLine(String[] args) throws Exception
    {
        // Without -normalize there is no work, so the help is asked for.
        if (!_cl.hasOption(OPT_NORMALIZE))
            error("Nothing to do", SHOW_HELP);

        File file = new File(_cl.getOptionValue(OPT_NORMALIZE));
        // The whole file is read into memory and decoded as UTF-8.
        String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!EdiUtils.isEdi(data))
            error("Not an EDI file: " + file);
        // print, not println: the trailing line end is whatever normalizeEdi returns.
        System.out.print(EdiUtils.normalizeEdi(data));
    }

    // LicensedCode

    public String getEvalLicenseFileName()
    {
        return ".editool-eval.lic";
    }

    public boolean isAllowEval()
    {
        return true;
    }

    public boolean isAllowRegister()
    {
        return true;
    }

    public InputStream getLicenseStream()
    {
        try
        {
            // A licence file set on the inherited _licenseFile wins. Otherwise the file that
            // registration writes is read, so a registered licence is found on later runs.
            return new FileInputStream(_licenseFile != null ? _licenseFile : getLicenseFileForCreation());
        }
        catch (FileNotFoundException e)
        {
            // A missing file gives null, which LicensedCode defines as "no licence".
            return null;
        }
    }

    public File getLicenseFileForCreation()
    {
        // This is also the fallback in getLicenseStream, so a licence written here is the one read
        // next time.
        return new File(System.getProperty("user.home"), ".editool.lic");
    }

    public String getCompanyName()
    {
        return "Example Company";
    }

    public boolean showLicense(LicenseManager manager, License license, String message,
                               boolean allowRegister, boolean allowExceptions)
    {
        System.err.println(message);
        // Only printing the message means the user dismissed it without registering or cancelling,
        // so false is returned.
        return false;
    }

    public String askForKey(LicenseManager manager, License license, int status, int reason,
                            String message, String key)
    {
        System.err.println(message + " (an empty line for none)");
        try
        {
            String line = _in.readLine();
            // The key is trimmed. End of input or a blank line gives null, meaning no key.
            return line == null || line.trim().isEmpty() ? null : line.trim();
        }
        catch (IOException e)
        {
            // A read failure is treated the same as entering no key.
            return null;
        }
    }

    public int getProductId()
    {
        return PRODUCT_ID;
    }

    public int getCodeBaseId()
    {
        return CODE_BASE_ID;
    }

    public String getCodeBaseVersion()
    {
        return VERSION;
    }

    public Date getCodeBaseDate()
    {
        return CODE_BASE_DATE;
    }
}
