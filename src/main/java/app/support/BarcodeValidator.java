package app.support;

import app.welcome.ServerUrls;

import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Checks a scanned barcode against the identification card formats the server accepts.
 */
public class BarcodeValidator
{
    /**
     * Fetches the server's formats, so it must run off the UI thread. A scan is valid when it
     * matches one of the regular expressions whole; a failed fetch makes it invalid.
     */
    public static boolean isValid(String scan)
    {
        try
        {
            JSONArray formats = (JSONArray) JsonClient.request(ServerUrls.getIdentificationCardFormatsUrl(), null, null);
            for (int i = 0; i < formats.length(); i++)
            {
                if (Pattern.compile(formats.getString(i)).matcher(scan).matches())
                    return true;
            }
        }
        catch (Exception e)
        {
            ErrorReporter.postErrorMessage("Unable to check the barcode format: " + e.getMessage());
        }
        return false;
    }
}
