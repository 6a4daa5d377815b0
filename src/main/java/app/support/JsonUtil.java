package app.support;

import android.util.Base64;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON utility class
 */
public class JsonUtil
{
    /**
     * URL-safe alphabet with no '=' padding and no line breaks. For example, 3 bytes give 4
     * characters and 1 byte gives 2 characters.
     */
    private static int base64Flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Attempt to get a boolean from a JSON object.
     * @param node The JSON object containing the property.
     * @param name The name of the property.
     * @param defValue The default value.
     * @return The value of the property if found, otherwise the default.
     */
    public static boolean getBooleanOrDefault(JSONObject node, String name, boolean defValue)
    {
        try
        {
            // Catching Throwable also covers a null node. The strings "true" and "false" are
            // accepted as booleans.
            return node.getBoolean(name);
        }
        catch(Throwable t) { }

        return defValue;
    }

    /**
     * Attempt to get an integer from a JSON object.
     * @param node The JSON object containing the property.
     * @param name The name of the property.
     * @param defValue The default value.
     * @return The value of the property if found, otherwise the default.
     */
    public static int getIntOrDefault(JSONObject node, String name, int defValue)
    {
        try
        {
            // Numeric strings are accepted and fractions are truncated, so 3.7 yields 3.
            return node.getInt(name);
        }
        catch(Throwable t) { }

        return defValue;
    }

    /**
     * Attempt to get a string from a JSON object or null if not found.
     * @param node The JSON object containing the property.
     * @param name The name of the property.
     * @return The value of the property if found, otherwise null.
     */
    public static String getStringOrNull(JSONObject node, String name)
    {
        try
        {
            // A missing name throws here, and the method returns null.
            String value = node.getString(name);
            if (!node.isNull(name))
                return value;
        }
        catch(JSONException e) { }

        return null;
    }

    public static String base64EncodeUtf8(String value)
    {
        try
        {
            byte[] data = value.getBytes("UTF-8");
            return Base64.encodeToString(data, base64Flags);
        }
        catch (Exception e) {}

        // If encoding fails, the input is returned unencoded.
        return value;
    }

    public static String base64FromBigInteger(BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        // toByteArray prepends a zero sign byte when the top bit is set; it is dropped to keep
        // only the magnitude. For example, 255 gives {0x00,0xFF}, then {0xFF}, then "_w". Zero
        // becomes an empty string.
        if (bytes[0] == 0)
        {
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            bytes = tmp;
        }
        return base64EncodeBytes(bytes);
    }

    public static String base64EncodeJson(JSONObject json){
        return base64EncodeUtf8(json.toString());
    }

    public static String base64EncodeBytes(byte[] data) {
        if (data == null)
            return null;
        return Base64.encodeToString(data, base64Flags);
    }
}
