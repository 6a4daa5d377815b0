package com.brivitra.welcome;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import app.support.JsonClient;

import javax.net.ssl.SSLContext;

/**
 * Fetches JSON from the welcome server off the UI thread and hands the parsed reply, a JSONObject
 * or a JSONArray as T, to the callback on the UI thread.
 */
public class JsonDataTask<T> extends AsyncTask<Void, Void, Object> {
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }

    private final ResultCallback<T> callback;
    private final String url;
    private final String body;
    private final SSLContext sslContext;
    private final Pair<String, String>[] headers;

    /**
     * GETs the URL.
     */
    public JsonDataTask(String url, Context context, ResultCallback<T> callback) {
        this(callback, context, url, null, null);
    }

    /**
     * POSTs the body; a null SSL context uses the default one.
     */
    @SafeVarargs
    public JsonDataTask(ResultCallback<T> callback, Context context, String url, String body, SSLContext sslContext, Pair<String, String>... headers) {
        this.callback = callback;
        this.url = url;
        this.body = body;
        this.sslContext = sslContext;
        this.headers = headers;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return JsonClient.request(url, body, sslContext, headers);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else {
            callback.onSuccess((T) result);
        }
    }
}
