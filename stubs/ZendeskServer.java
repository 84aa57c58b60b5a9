/*
 * Stand-in for the Zendesk ticket server that ZendeskBugReport posts XML tickets to. It answers 401
 * unless Basic authentication carries "user:password" with both parts non-empty, 422 when the body
 * isn't XML or has no subject, and otherwise keeps the ticket in memory under the next id and
 * answers 201 Created with Location /tickets/ID.xml.
 *
 * Start: java stubs/ZendeskServer.java PORT   (submit to http://localhost:PORT/tickets.xml)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZendeskServer
{
    static final List<Document> _tickets = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ZendeskServer::post);
        server.start();
        System.out.println("Zendesk stand-in on port " + port);
    }

    static synchronized void post(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            reply(exchange, 401);
            return;
        }

        Document ticket;
        try
        {
            ticket = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        }
        catch (Exception e)
        {
            reply(exchange, 422);
            return;
        }
        String subject = text(ticket, "subject");
        if (subject == null || subject.isEmpty())
        {
            reply(exchange, 422);
            return;
        }

        _tickets.add(ticket);
        int id = _tickets.size();
        NodeList values = ticket.getElementsByTagName("value");
        System.out.println("Ticket " + id + ": " + subject + "\nDescription: " + text(ticket, "description")
                + "\nRequester: " + text(ticket, "requester-email"));
        for (int i = 0; i < values.getLength(); i++)
        {
            System.out.println("Field: " + values.item(i).getTextContent());
        }
        exchange.getResponseHeaders().set("Location", "/tickets/" + id + ".xml");
        reply(exchange, 201);
    }

    static boolean isAuthorized(String header)
    {
        if (header == null || !header.startsWith("Basic "))
            return false;
        String credential;
        try
        {
            credential = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        int colon = credential.indexOf(':');
        // Any user name and password pass here as long as both are non-empty, whereas the real
        // Zendesk service checks them against its accounts.
        return colon > 0 && colon < credential.length() - 1;
    }

    static String text(Document doc, String name)
    {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    static void reply(HttpExchange exchange, int status) throws IOException
    {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
