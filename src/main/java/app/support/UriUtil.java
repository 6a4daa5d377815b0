/*
 * Builds key/value pairs and reads a URI query into a map.
 */
package app.support;

import android.net.Uri;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public final class UriUtil {
    public static Pair<String, String> newPair(String key, String value) {
        return new Pair<>(key, value);
    }

    public static HashMap<String, String> parseQueryParams(Uri uri) {
        String query = uri.getQuery();
        HashMap<String, String> params = new HashMap<String, String>();
        String[] queries = query.split("&");
        for (String q: queries) {
            try {
                // Splits each pair at =, keeping only the text between the first and second =,
                // URL-decoded; a repeated key keeps its last value. Example: a=1&b=x%20y gives a
                // mapped to 1 and b mapped to x y.
                params.put(q.split("=")[0], URLDecoder.decode(q.split("=")[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return params;
    }
}
