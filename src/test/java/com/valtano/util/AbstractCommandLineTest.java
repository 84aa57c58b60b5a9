/*
 * Exercises AbstractCommandLine through a subclass that records each command it receives, counts
 * runtime creations and notes disposal. Each test calls run, which sends System.out and System.err
 * to one buffer while process runs and restores them afterwards, so printed help, version and
 * timing text can be checked. setUp sets the static _testSuppressErrors flag before every test.
 * Tests then read failure text from the static _testErrorMessage.
 */
package com.valtano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractCommandLineTest
{
    /**
     * Gives each test a fresh directory, removed afterwards, for the command files that
     * commandFile writes.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** A command line as the library's callers write theirs. */
    static class TestCommandLine extends AbstractCommandLine
    {
        /**
         * Each processCommandLine call appends the list form of its arguments, such as "[-in, a
         * b.edi]", so tests can compare whole commands as strings.
         */
        List<String> _commands = new ArrayList<String>();
        /**
         * Counts createRuntime calls, including the one that throws when _failRuntime is set.
         */
        int _runtimes;
        boolean _failRuntime;
        boolean _disposed;
        /**
         * Holds the last value parsed from -date and is overwritten by every command.
         */
        Date _date;

        TestCommandLine()
        {
            // Sets the inherited _version field, which the -version output is expected to print
            // after "Version".
            _version = "1.5";
        }

        protected String getProductName()
        {
            return "Test Tool";
        }

        protected String getCommandName()
        {
            return "testtool";
        }

        protected void setupOptions()
        {
            // Calling super first keeps the options the base class registers; the true argument
            // makes each added option take one value.
            super.setupOptions();
            _options.addOption("in", null, true, "input");
            _options.addOption("date", null, true, "date");
        }

        protected void createRuntime() throws Exception
        {
            // The counter rises before the failure check, so a failing runtime is still counted.
            _runtimes++;
            if (_failRuntime)
                throw new Exception("no runtime", new IllegalStateException("no memory"));
        }

        protected void processCommandLine(String[] args) throws Exception
        {
            _commands.add(Arrays.asList(args).toString());
            // An unparsable value such as "May 6" is expected to set _testErrorMessage to "Invalid
            // date format: May 6".
            _date = processDateArg("date", "yyyy-MM-dd");
        }

        public void dispose()
        {
            _disposed = true;
        }
    }

    @Before
    public void setUp()
    {
        // The flag is static and shared by every test in the run, so it is set again before each
        // one.
        AbstractCommandLine._testSuppressErrors = true;
    }

    /** Runs the command line, returning what it printed to System.out and System.err. */
    static String run(TestCommandLine cl, String... args)
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        // Both streams write into this one buffer, so the returned text interleaves them in write
        // order; autoflush keeps nothing held back in the PrintStreams.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try
        {
            cl.process(args);
        }
        finally
        {
            // Restoring in finally means a process that throws cannot leave later tests writing
            // into this buffer.
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    File commandFile(String... lines) throws Exception
    {
        File file = _tmp.newFile();
        // Files.write puts each string on its own line, in UTF-8.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    @Test
    public void testDirectCommandSubstitutesProperties()
    {
        // The property is set JVM-wide and stays set after this test.
        System.setProperty("acl.test.dir", "/data");
        TestCommandLine cl = new TestCommandLine();
        // No property is named acl.unknown, and the expected command keeps that placeholder
        // unchanged.
        run(cl, "-in", "${acl.test.dir}/x.edi", "${acl.unknown}");

        assertEquals(Arrays.asList("[-in, /data/x.edi, ${acl.unknown}]"), cl._commands);
        assertEquals(1, cl._runtimes);
        assertTrue(cl._disposed);
        assertNull(AbstractCommandLine._testErrorMessage);
    }

    @Test
    public void testCommandFileRunsEachLine() throws Exception
    {
        // The comment, empty and blank lines are expected to be skipped, quotes keep "a b.edi" as
        // one argument, and leading spaces are dropped, which leaves two commands.
        File file = commandFile("# a comment", "", "  ", "-in \"a b.edi\"", "  -in c.edi");
        TestCommandLine cl = new TestCommandLine();
        run(cl, "-commandfile", file.getPath());

        assertEquals(Arrays.asList("[-in, a b.edi]", "[-in, c.edi]"), cl._commands);
    }

    @Test
    public void testHelpAndVersionRunNoCommand()
    {
        TestCommandLine cl = new TestCommandLine();
        assertTrue(run(cl, "-help").contains("usage: testtool"));
        assertTrue(cl._disposed);

        // The same instance is reused, so the zero counts below cover both the -help and the
        // -version runs.
        String printed = run(cl, "-version");
        assertTrue(printed, printed.contains("Test Tool\nVersion 1.5\n"));
        assertEquals(0, cl._runtimes);
        assertTrue(cl._commands.isEmpty());
    }

    @Test
    public void testMissingLicenseFileStops()
    {
        TestCommandLine cl = new TestCommandLine();
        // The license check is expected to stop before any runtime or command, yet disposal still
        // happens.
        run(cl, "-license", "no-such.lic", "-in", "x");

        assertEquals("The specified license file: 'no-such.lic' does not exist",
                     AbstractCommandLine._testErrorMessage);
        assertEquals(0, cl._runtimes);
        assertTrue(cl._commands.isEmpty());
        assertTrue(cl._disposed);
    }

    @Test
    public void testFailingRuntimeIsReported()
    {
        TestCommandLine cl = new TestCommandLine();
        cl._failRuntime = true;
        String printed = run(cl, "-in", "x");

        assertEquals("no runtime", AbstractCommandLine._testErrorMessage);
        assertTrue(printed, printed.contains("Caused by: no memory"));
        assertTrue(cl._commands.isEmpty());
        assertTrue(cl._disposed);
    }

    @Test
    public void testTimingCountsCommands() throws Exception
    {
        File file = commandFile("-in a", "-in b");
        String printed = run(new TestCommandLine(), "-timing", "-commandfile", file.getPath());

        // Two lines in the command file give a count of 2, and the per-iteration time is printed
        // with a decimal point.
        assertTrue(printed, printed.contains("Times executed:    2\n"));
        assertTrue(printed, printed.matches("(?s).*Time/iteration:    \\d+\\.\\d+\\n.*"));
    }

    @Test
    public void testDateArg() throws Exception
    {
        TestCommandLine cl = new TestCommandLine();
        run(cl, "-date", "2010-05-06");
        // The expected Date is parsed with the same pattern in the default time zone, so both
        // sides agree.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2010-05-06"), cl._date);

        // The same instance is reused; this run's bad value is what sets the error message.
        run(cl, "-date", "May 6");
        assertEquals("Invalid date format: May 6", AbstractCommandLine._testErrorMessage);
    }
}
