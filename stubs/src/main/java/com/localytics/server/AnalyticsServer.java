/*
 * Replacement for the Localytics analytics server, which can't be had here: takes the batches that
 * LocalyticsSession uploads (HTTP POST, one JSON object a line) on a loopback port that the system
 * picks, keeps each one and can print them. A body that isn't JSON lines is answered 400.
 */
package com.localytics.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsServer implements AutoCloseable
{
    private final HttpServer server;
    private final List<List<JSONObject>> batches = new ArrayList<>();

    public AnalyticsServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::receive);
        server.start();
    }

    public String url()
    {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/upload";
    }

    private void receive(HttpExchange exchange) throws IOException
    {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            status = 405;
        }
        else
        {
            try
            {
                List<JSONObject> batch = new ArrayList<>();
                for (String line : read(exchange.getRequestBody()).split("\n"))
                {
                    if (!line.isEmpty())
                    {
                        batch.add(new JSONObject(line));
                    }
                }
                synchronized (batches)
                {
                    batches.add(batch);
                }
            }
            catch (JSONException e)
            {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    // Every data point received so far, in the order of arrival.
    public List<JSONObject> dataPoints()
    {
        List<JSONObject> all = new ArrayList<>();
        synchronized (batches)
        {
            for (List<JSONObject> batch : batches)
            {
                all.addAll(batch);
            }
        }
        return all;
    }

    public void print(PrintStream out)
    {
        synchronized (batches)
        {
            for (int i = 0; i < batches.size(); i++)
            {
                out.println("batch " + (i + 1) + ":");
                for (JSONObject dataPoint : batches.get(i))
                {
                    out.println("  " + dataPoint);
                }
            }
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
