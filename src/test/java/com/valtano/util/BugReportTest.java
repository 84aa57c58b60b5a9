/*
 * Checks AbstractBugReport and BugReport against an HttpPeer on loopback, which records the last
 * request and answers with a status and body the test picks. bugReport builds a report through the
 * factory, fills it and calls calcFields before submit. formFields then URL-decodes the posted
 * form body so each field can be compared. The tests cover the form-style bug report, the XML
 * ticket request with basic authentication, field checks that fail before any request is sent, and
 * the description built from an exception's class, message, a stack frame and the version.
 */
package com.valtano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BugReportTest
{
    /**
     * A fresh peer per test, stopped in tearDown so its port is released.
     */
    protected HttpPeer _peer;

    @Before
    public void setUp() throws Exception
    {
        _peer = new HttpPeer();
    }

    @After
    public void tearDown()
    {
        _peer.stop();
    }

    /**
     * Splits on '&' and then at the first '=' of each pair, so every pair must contain '='. A
     * repeated name keeps its last value.
     */
    static Map<String, String> formFields(String body)
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    AbstractBugReport bugReport(Throwable ex)
    {
        // "scout" is the user name the form is expected to carry as ScoutUserName.
        AbstractBugReport report = AbstractBugReport.createBugReport(_peer.getUrl(), "scout", null, 0);
        report.setProject("Tools");
        report.setArea("Misc");
        report.setCustomerEmail("ann@example.com");
        report.setVersion("2.1");
        report.setDefaultMsg("Thank you");
        report.setException(ex);
        // calcFields derives the submitted fields from the setters, so it runs after them and
        // before submit or getDescription.
        report.calcFields();
        return report;
    }

    @Test
    public void testBugReportPostsForm() throws Exception
    {
        // The '&' and '+' in the message check that form encoding survives the round trip through
        // formFields.
        IllegalStateException ex = new IllegalStateException("bad port & host+1");
        // The top stack frame is this line, which the Description field is expected to name.
        int line = ex.getStackTrace()[0].getLineNumber();
        AbstractBugReport report = bugReport(ex);
        _peer._reply = "<Success>Case 12, occurrences: 1</Success>";

        assertEquals("Case 12, occurrences: 1", report.submit());
        Map<String, String> fields = formFields(_peer._body);
        // The Description is expected to read "class: message-File:line-version", ending here in
        // "-2.1".
        assertEquals("java.lang.IllegalStateException: bad port & host+1-BugReportTest.java:" + line + "-2.1",
                     fields.get("Description"));
        assertEquals("ann@example.com", fields.get("Email"));
        assertEquals("scout", fields.get("ScoutUserName"));
        assertEquals("Tools", fields.get("ScoutProject"));
        assertEquals("Misc", fields.get("ScoutArea"));
        assertEquals("0", fields.get("ForceNewBug"));
        assertTrue(fields.get("Extra").contains("\tat com.valtano.util.BugReportTest.testBugReportPostsForm"));

        // An empty Success element makes submit fall back to the default message, "Thank you".
        _peer._reply = "<Success></Success>";
        assertEquals("Thank you", report.submit());

        // The Success text is still expected to be found inside an XML declaration and a wrapping
        // element.
        _peer._reply = "<?xml version=\"1.0\"?>\n<response><Success>Case 12, occurrences: 2</Success></response>\n";
        assertEquals("Case 12, occurrences: 2", report.submit());
    }

    @Test
    public void testBugReportFailures() throws Exception
    {
        AbstractBugReport report = bugReport(new IllegalStateException("bad port"));
        // An Error reply is expected to raise BugReportSubmitException with the element's text as
        // its message.
        _peer._reply = "<Error>Missing field: ScoutArea</Error>\n";
        try
        {
            report.submit();
            fail();
        }
        catch (BugReportSubmitException e)
        {
            assertEquals("Missing field: ScoutArea", e.getMessage());
        }

        // With status 500 the exception is expected to carry the status code, whatever the body
        // says.
        _peer._status = 500;
        try
        {
            report.submit();
            fail();
        }
        catch (BugReportSubmitException e)
        {
            assertEquals(500, e.getHttpResponse());
        }

        // An empty area, like a null project below, is expected to fail with
        // IllegalArgumentException naming the field.
        report.setArea("");
        try
        {
            report.submit();
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Area", e.getMessage());
        }
        report.setArea("Misc");
        report.setProject(null);
        try
        {
            report.submit();
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Project", e.getMessage());
        }
        // Only the first two submits reached the peer, so the field checks fail before anything is
        // sent.
        assertEquals(2, _peer._requests);
    }

    @Test
    public void testSupportRequestPostsTicket() throws Exception
    {
        // The second argument is a user:password pair, which the request is expected to send
        // Base64-encoded as Basic authorization.
        AbstractBugReport request = AbstractBugReport.createSupportRequest(_peer.getUrl(), "ann:secret", null, 0);
        request.setMessage("Printer <on> fire");
        request.setWhatHappened("Printed & burned");
        request.setCustomerEmail("ann@example.com");
        request.setVersion("2.1");
        request.setDefaultMsg("Ticket created");
        request.calcFields();
        // 201 is expected to count as success, so submit returns the default message.
        _peer._status = 201;
        // The file at this fixed path is expected to keep its modification time across submit;
        // lastModified is 0 when the file does not exist.
        File shared = new File("/tmp/br.txt");
        long sharedModified = shared.lastModified();

        assertEquals("Ticket created", request.submit());
        assertEquals(sharedModified, shared.lastModified());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes("ASCII")),
                     _peer._headers.getFirst("Authorization"));
        assertEquals("application/xml", _peer._headers.getFirst("Content-Type"));
        // The body escapes '<', '>' and '&', and the description is whatHappened, a blank line,
        // then the message.
        assertTrue(_peer._body, _peer._body.startsWith("<ticket><subject>Printer &lt;on&gt; fire</subject>"
                + "<description>Printed &amp; burned\n\nPrinter &lt;on&gt; fire</description>"));
        assertTrue(_peer._body, _peer._body.endsWith("<value>2.1</value></ticket-field-entry></ticket-field-entries>"
                + "<requester-email>ann@example.com</requester-email></ticket>"));

        // A 401 status is expected to raise BugReportSubmitException carrying that code.
        _peer._status = 401;
        try
        {
            request.submit();
            fail();
        }
        catch (BugReportSubmitException e)
        {
            assertEquals(401, e.getHttpResponse());
        }
    }

    /**
     * Builds an ImpossibleException from Util.impossible whose cause is a NumberFormatException,
     * so the two traces start at different lines of this class. It returns null only if
     * Util.impossible does not throw.
     */
    static Throwable wrappedCause()
    {
        try
        {
            Integer.parseInt("x");
        }
        catch (NumberFormatException e)
        {
            try
            {
                Util.impossible("wrapped", e);
            }
            catch (ImpossibleException ie)
            {
                return ie;
            }
        }
        return null;
    }

    /**
     * Returns "File:line" for the first frame of this test class, or null if there is none.
     */
    static String frameOf(Throwable ex)
    {
        for (StackTraceElement frame : ex.getStackTrace())
        {
            if (frame.getClassName().equals(BugReportTest.class.getName()))
                return frame.getFileName() + ":" + frame.getLineNumber();
        }
        return null;
    }

    @Test
    public void testInfoToShowDescriptions()
    {
        AbstractBugReport report = AbstractBugReport.createBugReport(_peer.getUrl(), "scout", null, 0);
        StringBuilder longMessage = new StringBuilder();
        // 15 times 10 gives 150 characters; the shown info is expected to keep the first 100,
        // followed by "-2.1".
        for (int i = 0; i < 15; i++)
            longMessage.append("0123456789");
        report.setMessage(longMessage.toString());
        report.setVersion("2.1");
        assertTrue(report.getInfoToShow().startsWith(longMessage.substring(0, 100) + "-2.1\nJava version: "));

        Throwable wrapped = wrappedCause();
        report = AbstractBugReport.createBugReport(_peer.getUrl(), "scout", null, 0);
        report.setException(wrapped);
        report.calcFields();
        // For a wrapped exception the description takes the outer class and message but the
        // cause's frame.
        assertEquals("com.valtano.util.ImpossibleException: wrapped-" + frameOf(wrapped.getCause()),
                     report.getDescription());
        // Confirms that the two frames differ, so the assertion above tells which one was used.
        assertTrue(!frameOf(wrapped.getCause()).equals(frameOf(wrapped)));
        // getInfoToShow and getDescription are expected to send nothing to the peer.
        assertEquals(0, _peer._requests);
    }

    @Test
    public void testBugReportToString()
    {
        BugReport fromMessage = new BugReport("Disk full");
        // The text is expected to be the message, a blank line, an extra-information section
        // starting with java.version, then the message again.
        assertTrue(fromMessage.toString().startsWith("Disk full\n\n*** Extra information ***\njava.version: "));
        assertTrue(fromMessage.toString().endsWith("\nDisk full\n"));

        Throwable wrapped = wrappedCause();
        BugReport fromThrowable = new BugReport(wrapped);
        fromThrowable.setVersion("1.0");
        String text = fromThrowable.toString();
        // The first line is the description with version "1.0", and a "caused by:" line lists the
        // cause.
        assertTrue(text, text.startsWith("com.valtano.util.ImpossibleException: wrapped-"
                + frameOf(wrapped.getCause()) + "-1.0\n"));
        assertTrue(text, text.contains("caused by: java.lang.NumberFormatException"));
    }
}
