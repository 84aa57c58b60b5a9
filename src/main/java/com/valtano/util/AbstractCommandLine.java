package com.valtano.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the command line arguments.
 */
public abstract class AbstractCommandLine
  {

    protected static final Logger _log = LoggerFactory.getLogger(AbstractCommandLine.class);

    // Options common to all command lines.
    public static final String OPT_VERSION = "version";
    public static final String OPT_HELP = "help";

    public static final String OPT_COMMANDFILE = "commandfile";
    public static final String OPT_TIMING = "timing";
    public static final String OPT_LICENSE = "license";

    protected String _version;

    protected Options _options = new Options();

    protected CommandLine _cl;
    protected String[] _args;

    // This can be set to have test cases access the failure message after an
    // error.
    public static String _testErrorMessage = null;
    /**
     * When true, error() still logs and records _testErrorMessage, but prints nothing to
     * System.err and never shows help.
     */
    public static boolean _testSuppressErrors;

    protected File _licenseFile;

    protected boolean _timing;
    protected long _startTime;
    /**
     * Counts the commands that callProcessCommandLine runs, for the timing report.
     */
    protected int _timesExecuted;

    // Some of the arguments in the error calls are a convention of the usage
    // of this method in this class so they are referred to symbolically
    // rather than with a true/false value.
    protected static final boolean SHOW_HELP = true;
    /**
     * These flags are passed by position to the five-argument error(). !WARNING means a real error
     * and !DO_THROW would mean report and return.
     */
    protected static final boolean DO_THROW = true;
    protected static final boolean WARNING = true;

    // Can be called within error handling code to do any cleanup that needs
    // to be done before the program exits.
    public void dispose()
    {

    }

    protected abstract String getProductName();

    protected abstract String getCommandName();

    /**
     * Used to create the runtime bridge, after root arguments are processed
     */
    protected abstract void createRuntime() throws Exception;

    /**
     * Used to process the directly entered command line arguments (i.e. the
     * ones starting with a "-")
     */
    protected abstract void processCommandLine(String[] args) throws Exception;

    /**
     * Reads arguments from the given file. Returns a list of String arrays.
     */
    public static List readArgsFromFile(File file) throws IOException
    {
        // Holds one String[] per line in file order. Blank and '#' lines are kept here;
        // processFile skips them.
        List lines = new ArrayList();
        LineNumberReader rd = new LineNumberReader(
                        new BufferedReader(new FileReader(file)));
        String line;
        while ((line = rd.readLine()) != null)
          {
            String[] args = CommandLineTokenizer.tokenize(line);
            lines.add(args);
        }

        rd.close();
        return lines;
    }

    /**
     * Constructor
     */
    public AbstractCommandLine()
    {
        // clear the error message
        _testErrorMessage = null;
    }

    protected void warning(String message)
    {
        error(message, null, false, false, WARNING);
    }

    protected void warning(String message, Throwable ex)
    {
        error(message, ex, false, false, WARNING);
    }

    protected void error(String message)
    {
        // Throws IllegalArgumentException after reporting, so nothing after the call runs.
        // process() catches it.
        error(message, null, false, DO_THROW, !WARNING);
    }

    protected void errorNoThrow(String message)
    {
        // Reports and returns normally, so the caller must stop on its own.
        error(message, null, false, false, !WARNING);
    }

    protected void error(String message, boolean showHelp)
    {
        error(message, null, showHelp, DO_THROW, !WARNING);
    }

    /**
     * Unlike error(message), this form does not throw even though it reports an error.
     */
    protected void error(String message, Throwable ex)
    {
        error(message, ex, false, false, !WARNING);
    }

    /**
     * This method is called to indicate a problem with the command line
     * arguments or the generator configuration
     */
    protected void error(String message,
                    Throwable ex,
                    boolean showHelp,
                    boolean doThrow,
                    boolean warning)
    {
        // The prefix is added before the message is stored, so tests see "Warning: ..." in
        // _testErrorMessage.
        if (warning)
          {
            message = "Warning: " + message;
        }

        // This is used for test cases to determine the failure that
        // occurred
        _testErrorMessage = message;

        if (warning)
          {
            _log.warn("Current command: " + Util.arrayToString(_args));
            _log.warn(message, ex);
        }
        else
          {
            _log.error("Current command: " + Util.arrayToString(_args));
            _log.error(message, ex);
        }

        if (!_testSuppressErrors)
          {
            System.err.println("Current command: " + Util.arrayToString(_args));
            System.err.println(message);

            if (ex != null)
              {
                ex.printStackTrace(System.err);
            }

            if (showHelp)
              {
                printHelp();
            }
        }

        // The exception carries no message. process() catches it, skips every later step and still
        // runs dispose().
        if (doThrow)
          {
            // Throw this away, because we we have already indicated a problem,
            // it just
            // causes the error path to be followed
            throw new IllegalArgumentException();
        }
    }

    protected void printHelp()
    {
        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp(getCommandName(), _options);
    }

    protected void printVersion()
    {
        String version = "Sample Vendor " + getProductName() + "\n"
                        + "Version " + _version + "\n"
                        + "Copyright 2003-2010, Sample Vendor Incorporated";
        _log.info(version);
        System.out.println(version);
    }

    protected boolean isHelp(String arg)
    {
        if (arg == null)
          {
            return false;
        }

        // Only "-h" and "-help" match, in any case, so "-HELP" counts but "--help" does not.
        if (!arg.equalsIgnoreCase("-h") && !arg.equalsIgnoreCase("-help"))
          {
            return false;
        }

        return true;
    }

    /**
     * Returns a date for the arg value that is passed
     */
    protected Date processDateArg(String argName, String dateFormat)
    {
        String str = _cl.getOptionValue(argName);
        if (str == null)
          {
            return null;
        }

        // SimpleDateFormat is lenient by default. With "yyyy-MM-dd", "2010-13-01" rolls over to
        // January 2011 instead of failing.
        DateFormat df = new SimpleDateFormat(dateFormat);

        Date date = null;
        try
          {
            date = df.parse(str);
        }
        catch (ParseException e)
          {
            // error() throws, so the null date below is never returned for bad input. An absent
            // option returns null above.
            error("Invalid date format: " + str);
        }

        return date;
    }

    /**
     * Setup common options, override this to setup option specific to your
     * command.
     */
    protected void setupOptions()
    {
        // Options are registered with short names only, so they are typed as "-version",
        // "-timing", "-commandfile path".
        _options.addOption(OPT_VERSION, null, false, "show version information");
        _options.addOption(OPT_HELP, null, false, "print help");

        Option option = new Option(OPT_COMMANDFILE, null, true,
                        "run commands from a file");
        option.setArgName("filePath");
        _options.addOption(option);

        _options.addOption(OPT_TIMING, null, false, "print timing statistics");

        option = new Option(OPT_LICENSE, null, true, "license file");
        option.setArgName("filePath");
        _options.addOption(option);
    }

    /**
     * Process the file with commands
     */
    protected void processFile() throws Exception
    {
        // Only called when the commandfile option is present, and that option requires a value.
        File file = new File(_cl.getOptionValue(OPT_COMMANDFILE));
        if (!file.exists())
          {
            // error() throws, so a missing file stops the run before it is read.
            error("The specified file: " + file + " does not exist");
        }

        List argsList = readArgsFromFile(file);
        Iterator it = argsList.iterator();
        while (it.hasNext())
          {
            // _args is replaced per line so error messages and logs show the line being processed.
            _args = (String[])it.next();
            if (_args.length == 0)
              {
                continue;
            }
            else if (_args[0].trim().startsWith("#"))
              {
                // Ignore comment lines
                continue;
            }

            substituteAndLog("Processing from file: ");

            // Each line is parsed against the same _options and replaces _cl, so option lookups
            // see that line's values. A bad line ends the whole run, because error() with
            // SHOW_HELP throws.
            CommandLineParser parser = new GnuParser();
            try
              {
                _cl = parser.parse(_options, _args);
            }
            catch (Exception exp)
              {
                error(exp.getMessage(), SHOW_HELP);
                return;

            }

            callProcessCommandLine(_args);
        }
    }

    private void substituteAndLog(String source)
    {
        // Substitution writes into the array in place. From process() this is the caller's array,
        // so the later hooks receive the substituted values too.
        for (int i = 0; i < _args.length; i++)
          {
            // Substitute any system properties into the arguments
            _args[i] = Util.substituteProperties(_args[i]);
        }

        // log the command
        if (_log.isInfoEnabled())
          {
            _log.info(source + Util.arrayToString(_args));
        }
    }

    /**
     * processCommandLine can be overridden to do extra stuff (like log the
     * command being executed). This method calls processCommandLine. It is
     * called in processFile and process. Subclasses can override this
     * function and do extra stuff.
     */
    protected void callProcessCommandLine(String[] args) throws Exception
    {
        _timesExecuted++;
        processCommandLine(args);
    }

    /**
     * initialProcessCommandLine is called within the process algorithm after
     * the root options are processed (and it is still OK to finish after these
     * options are processed)
     */
    protected void initialProcessCommandLine(String[] args) throws Exception
    {
    }
    
    /**
     * preRuntimeProcessCommandLine is called within the process algorithm after
     * the root options are processed and before the runtime is created
     */
    protected void preRuntimeProcessCommandLine(String[] args) throws Exception
    {
    }

    /**
     * Parse the command line.
     */
    protected void process(String[] args)
    {

        try
          {

            _args = args;

            // Must run before parsing, because the parser only accepts options already registered
            // in _options.
            setupOptions();

            // Substitution runs before parsing, so properties can appear inside option values.
            substituteAndLog("Processing command: ");

            CommandLineParser parser = new GnuParser();
            try
              {
                _cl = parser.parse(_options, _args);
            }
            catch (MissingOptionException mi)
              {
                error("Missing required option: " + mi.getMessage(),
                                SHOW_HELP);
                return;

            }
            catch (org.apache.commons.cli.ParseException exp)
              {
                error(exp.getMessage(), SHOW_HELP);
                return;

            }

            // Help and version return before the license check and runtime creation. Help wins if
            // both are given.
            if (_cl.hasOption(OPT_HELP))
              {
                printHelp();
                return;
            }

            if (_cl.hasOption(OPT_VERSION))
              {
                printVersion();
                return;
            }

            if (_cl.hasOption(OPT_LICENSE))
              {
                String str = _cl.getOptionValue(OPT_LICENSE);
                _licenseFile = new File(str);

                // error() throws, so a missing license file stops the run before the runtime is
                // created.
                if (!_licenseFile.exists())
                  {
                    error("The specified license file: '" + _licenseFile
                                    + "' does not exist");
                }
            }

            preRuntimeProcessCommandLine(args);
            
            try
              {
                // A failure here is reported without throwing, with its cause chain printed, and
                // process returns. dispose() still runs.
                createRuntime();
            }
            catch (Exception ex)
              {
                errorNoThrow(ex.getMessage());
                // Print all causes recursively
                Throwable cause = Util.getExceptionCause(ex);
                while (cause != null)
                  {
                    System.err.println("Caused by: " + cause.getMessage());
                    cause = Util.getExceptionCause(cause);
                }
                return;
            }

            // The clock starts after runtime creation, so its setup time is not included in the
            // figures.
            if (_cl.hasOption(OPT_TIMING))
              {
                _timing = true;
                _startTime = System.currentTimeMillis();
            }

            // This hook runs before either the command file or the direct command is executed.
            initialProcessCommandLine(args);

            if (_cl.hasOption(OPT_COMMANDFILE))
              {
                // Execute the commands found in the given file
                processFile();

            }
            else
              {
                // Process the commands directly entered on this
                // command line
                callProcessCommandLine(_args);
            }

            if (_timing)
              {
                // Have to do this here because when we are processing
                // a commandfile, this line needs to appear at the end
                long elapsedTime = System.currentTimeMillis() - _startTime;
                System.err.println("Elapsed time (ms): " + elapsedTime);
                System.err.println("Times executed:    " + _timesExecuted);
                System.err.println("Time/iteration:    "
                                + (((float)elapsedTime) / _timesExecuted));
            }

        }
        catch (IllegalArgumentException iaex)
          {
            // Throw this away, because we we have already indicated a problem,
            // it just
            // causes the error path to be followed. Shown on System.err only, so it never mixes
            // with the program's output.
            System.err.println(iaex);
            return;

        }
        catch (Exception ex)
          {

            // Anything other than the error() signal is only dumped to System.err here.
            ex.printStackTrace();
            return;
        }
        finally
          {
            // Runs on every exit path, including the help and version returns and every error
            // path.
            dispose();
        }
    }
}
