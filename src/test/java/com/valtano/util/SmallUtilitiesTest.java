/*
 * Pins exact inputs and outputs for small utility classes: EDI detection and line breaking,
 * topological ordering of vertices, repair of strings into Java names, pipe-separated name/number
 * text, header dumps of a URLConnection against an HttpPeer, a FIFO queue and a TimingTracker
 * report.
 */
package com.valtano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class SmallUtilitiesTest
{
    @Test
    public void testEdi()
    {
        assertTrue(EdiUtils.isEdi("ISA*00*          *00~GS*PO~"));
        assertTrue(EdiUtils.isEdi("ST*850~"));
        assertFalse(EdiUtils.isEdi("<order/>"));
        // A one-letter segment such as "G" is expected not to count as EDI, while text starting
        // with "ISA" or "ST" does.
        assertFalse(EdiUtils.isEdi("G*1~"));

        // Each '~' is expected to be followed by a newline and a final newline added, so input
        // ending in '~' gets an extra blank line.
        assertEquals("ISA*00~\nGS*PO~\nST*850\n", EdiUtils.normalizeEdi("ISA*00~GS*PO~ST*850"));
        assertEquals("ST*850~\n\n", EdiUtils.normalizeEdi("ST*850~"));
    }

    @Test
    public void testTopoSortPutsTargetsFirst()
    {
        GraphUtils.Vertex app = new GraphUtils.Vertex("app");
        GraphUtils.Vertex lib = new GraphUtils.Vertex("lib");
        GraphUtils.Vertex core = new GraphUtils.Vertex("core");
        app.addEdge(lib);
        app.addEdge(core);
        lib.addEdge(core);

        // Each vertex is expected after the vertices its edges point to, giving core, lib, app,
        // with the null entry moved to the end.
        GraphUtils.Vertex[] sorted = GraphUtils.topoSort(new GraphUtils.Vertex[] { app, null, lib, core });
        assertEquals(Arrays.asList(core, lib, app, null), Arrays.asList(sorted));
    }

    @Test
    public void testJavaNames()
    {
        assertEquals("com.foo.Bar", JavaUtils.fixJavaClassName("com.foo.Bar"));
        // '-' becomes '_', and a class part starting with a digit gets a "C" prefix.
        assertEquals("my_pkg.CBar", JavaUtils.fixJavaClassName("my-pkg.9Bar"));
        assertEquals("C1_x", JavaUtils.fixJavaClassName("91-x"));
        assertEquals("CFoo", JavaUtils.fixJavaClassName(".Foo"));
        // Field names starting with a digit get an "F" prefix, and package parts get "p".
        assertEquals("Fx_y", JavaUtils.fixJavaFieldName("9x-y"));
        assertEquals("com.pa.b_c", JavaUtils.fixJavaPackageName("com.9a.b-c"));
        assertEquals("xint", JavaUtils.fixJavaFieldName("xint"));
        // Java keywords get a trailing underscore, while "xint", which only contains one, stays as
        // it is.
        assertEquals("class_", JavaUtils.fixJavaFieldName("class"));
        assertEquals("com.new_.Foo", JavaUtils.fixJavaClassName("com.new.Foo"));
        assertEquals("com.foo.px", JavaUtils.toPackageName("com/foo/1x"));
        // A leading slash is dropped, just as the empty segment in "a..b" is dropped below.
        assertEquals("com.foo", JavaUtils.toPackageName("/com/foo"));
        assertEquals("a.b", JavaUtils.fixJavaPackageName("a..b"));
        assertEquals("com/foo/bar", JavaUtils.toPackagePath("com.foo.bar"));
    }

    @Test
    public void testNameNumberRoundTrip()
    {
        NameNumberHolder piped = new NameNumberHolder("a|b", 3);
        NameNumberHolder plain = new NameNumberHolder("300", 1);
        String text = NameNumberHolder.collectionToString(Arrays.asList(piped, plain));
        // Each name and number is followed by '|', and a '|' inside a name is doubled, so ("a|b",
        // 3) becomes "a||b|3|".
        assertEquals("a||b|3|300|1|", text);

        Map map = NameNumberHolder.stringToMap(text);
        // The parsed keys are expected to equal the original holders, and mapToString is expected
        // to read back to the same keys.
        assertEquals(new HashSet(Arrays.asList(piped, plain)), map.keySet());
        assertEquals(map.keySet(), NameNumberHolder.stringToMap(NameNumberHolder.mapToString(map)).keySet());
    }

    @Test
    public void testDumpHeaders() throws Exception
    {
        HttpPeer peer = new HttpPeer();
        try
        {
            URLConnection con = new URL(peer.getUrl()).openConnection();
            String headers = NetUtils.dumpHeaders(con);
            // The status line is listed under a null key, and header names appear in the case
            // URLConnection reports, such as "X-peer".
            assertTrue(headers, headers.startsWith("null: HTTP/1.1 200 OK\n"));
            assertTrue(headers, headers.contains("\nX-peer: test\n"));
        }
        finally
        {
            peer.stop();
        }
    }

    @Test
    public void testQueue()
    {
        Queue queue = new Queue();
        // dequeue on an empty queue returns null, while front on an empty queue throws
        // IndexOutOfBoundsException.
        assertNull(queue.dequeue());
        queue.enqueue("a");
        queue.enqueue("b");
        assertEquals(2, queue.size());
        assertEquals("a", queue.front());
        assertEquals("a", queue.dequeue());
        assertEquals("b", queue.dequeue());
        assertTrue(queue.isEmpty());
        try
        {
            queue.front();
            fail();
        }
        catch (IndexOutOfBoundsException e)
        {
            // empty
        }
    }

    @Test
    public void testTimingTracker()
    {
        TimingTracker tracker = new TimingTracker(2);
        tracker.addType(0, "parse");
        tracker.addType(1, "write");
        tracker.start(0, "order");
        // A nested start and stop of the same type and name is expected to count 2 in the report,
        // which shows each type, the name, total time and count.
        tracker.start(0, "order");
        tracker.stop(0, "order");
        tracker.stop(0, "order");
        tracker.start(1);
        tracker.stop(1);
        String text = tracker.toString();
        assertTrue(text, text.matches("(?s)\nparse: order:  \\d+ \\(2\\)\n\nwrite:  \\d+ \\(1\\)\n"));

        // With zero types tracking is off, calls with any index are ignored, and the report is
        // empty.
        TimingTracker disabled = new TimingTracker(0);
        assertFalse(disabled.isEnabled());
        disabled.start(3);
        disabled.stop(3);
        assertEquals("", disabled.toString());
    }
}
