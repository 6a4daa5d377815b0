/*
 * Sends one HTTP request per call and parses the reply as JSON: an array when its trimmed text
 * starts with '[', an object otherwise. request opens the connection and applies the optional SSL
 * context, the timeouts and the headers. It then writes the body when there is one and reads the
 * normal or the error stream, depending on the status. Failures to reach the host become
 * ConnectionException, and a status of 400 or more becomes a plain IOException carrying the body.
 * post is request with no SSL context and no extra headers.
 */
package app.support;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import network.ConnectionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP client for the welcome server's JSON replies.
 */
public class JsonClient
{
    /**
     * Used for both the connect and the read timeout, so each stage gives up after 30 seconds.
     */
    private static final int timeoutMillis = 30 * 1000;

    /**
     * GETs the URL when data is null, else POSTs data: JSON text as application/json, anything
     * else as a form. An https URL uses the SSL context when one is given.
     *
     * @return the reply as a JSONObject or a JSONArray.
     * @throws ConnectionException when the server cannot be reached.
     */
    @SafeVarargs
    public static Object request(String url, String data, SSLContext sslContext, Pair<String, String>... headers) throws IOException, JSONException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only https connections take a socket factory, so for an http URL the context is ignored.
        if (sslContext != null && connection instanceof HttpsURLConnection)
        {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        // Set before the caller's headers, so an Accept entry in headers replaces it.
        connection.setRequestProperty("Accept", "application/json");
        if (headers != null)
        {
            for (Pair<String, String> header : headers)
            {
                connection.setRequestProperty(header.first, header.second);
            }
        }

        try
        {
            if (data != null)
            {
                String trimmed = data.trim();
                // The first character picks the content type: for example {"a":1} is sent as JSON
                // and a=1&b=2 as a form.
                boolean json = trimmed.startsWith("{") || trimmed.startsWith("[");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Set after the caller's headers, so it overrides any Content-Type passed in them.
                connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8"
                        : "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try
                {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // The error stream can be null; readAll turns that into an empty body.
            String body = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400)
            {
                throw new IOException("HTTP " + status + " from " + url + ": " + body);
            }
            String text = body.trim();
            // An empty or non-JSON body makes the constructor throw JSONException.
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        }
        catch (ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException e)
        {
            // Only these connection failures are wrapped; other IOExceptions, including the HTTP
            // status one above, pass through unchanged.
            throw new ConnectionException("Unable to reach " + url, e);
        }
        finally
        {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }

    public static Object post(String url, String data) throws IOException, JSONException
    {
        return request(url, data, null);
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, decodes the bytes as UTF-8 and closes the
     * stream; a null stream gives an empty string.
     */
    private static String readAll(InputStream in) throws IOException
    {
        if (in == null)
            return "";
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
