/*
 * Stand-in for the licence server that LicenseManager registers keys with
 * (GET /cgi-bin/register.pl?register=KEY&hostName=HOST). It never issues a licence: every key is
 * refused with errorCode "nokey", which LicenseManager reports as STATUS_KEY_NOT_FOUND.
 *
 * Start: java stubs/LicenseServer.java PORT
 * Point LicenseManager at it with -DLIC_TEST_HOST=localhost:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer
{
    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/register.pl", LicenseServer::register);
        server.start();
        System.out.println("License server stand-in on port " + port + ", refusing every key");
    }

    static void register(HttpExchange exchange) throws IOException
    {
        String hostName = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0])
        {
            if (pair.startsWith("hostName="))
                hostName = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
        }
        // The key is never printed
        System.out.println("Registration request from host: " + hostName + " -> nokey");

        byte[] body = "<?xml version=\"1.0\"?>\n<register><errorCode>nokey</errorCode></register>\n"
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }
}
