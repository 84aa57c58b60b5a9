/*
 * Runs a JDK HttpServer on a loopback port that answers every path with _status and _reply. It
 * records the request count and the raw query, headers and body of the latest request. Tests set
 * the public fields before a call and read them afterwards, and must call stop to free the port.
 */
package com.valtano.util;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP peer on loopback for the tests: records the last request and answers with _status and
 * _reply.
 */
public class HttpPeer
{
    public int _status = 200;
    public String _reply = "";
    public int _requests;
    public String _query;
    public String _body;
    public Headers _headers;

    protected final HttpServer _server;

    public HttpPeer() throws IOException
    {
        // Port 0 lets the system choose a free port; getHost reads it back from the bound address.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            _requests++;
            _query = exchange.getRequestURI().getRawQuery();
            _headers = exchange.getRequestHeaders();
            _body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = _reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Peer", "test");
            // A length of -1 sends no body, so an empty _reply gives a response without content.
            exchange.sendResponseHeaders(_status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream os = exchange.getResponseBody())
            {
                os.write(reply);
            }
        });
        _server.start();
    }

    /** host:port of the peer */
    public String getHost()
    {
        return "localhost:" + _server.getAddress().getPort();
    }

    public String getUrl()
    {
        return "http://" + getHost() + "/";
    }

    public void stop()
    {
        _server.stop(0);
    }
}
