/*
 * Stand-in for the FogBugz bug-submission server that FogbugzBugReport posts to. It decodes the
 * form fields (Description, Email, ScoutUserName, ScoutProject, ScoutArea, ForceNewBug, Extra) and
 * keeps cases in memory: a Description seen before adds an occurrence to its case unless
 * ForceNewBug is 1, otherwise a new case gets the next number. It answers on one line with
 * <Success>...</Success>, or <Error>...</Error> naming a missing field.
 *
 * Start: java stubs/FogbugzServer.java PORT   (submit to http://localhost:PORT/scoutSubmit.asp)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FogbugzServer
{
    static final String[] REQUIRED = { "Description", "ScoutUserName", "ScoutProject", "ScoutArea" };

    /** Description to its case: number and occurrences */
    static final Map<String, int[]> _cases = new HashMap<>();

    static int _lastCase;

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", FogbugzServer::submit);
        server.start();
        System.out.println("FogBugz stand-in on port " + port);
    }

    static synchronized void submit(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }

        String reply = null;
        for (String name : REQUIRED)
        {
            if (fields.get(name) == null || fields.get(name).isEmpty())
            {
                reply = "<Error>Missing field: " + name + "</Error>";
                break;
            }
        }
        if (reply == null)
        {
            String description = fields.get("Description");
            int[] bugCase = _cases.get(description);
            if (bugCase == null || "1".equals(fields.get("ForceNewBug")))
            {
                bugCase = new int[] { ++_lastCase, 0 };
                _cases.put(description, bugCase);
            }
            bugCase[1]++;
            reply = "<Success>Case " + bugCase[0] + ", occurrences: " + bugCase[1] + "</Success>";
            System.out.println("Report for " + fields.get("ScoutProject") + "/" + fields.get("ScoutArea")
                    + " from " + fields.get("ScoutUserName") + " (" + fields.get("Email") + "): "
                    + description + "\n" + fields.get("Extra"));
        }
        System.out.println(reply);

        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(bytes);
        }
    }
}
