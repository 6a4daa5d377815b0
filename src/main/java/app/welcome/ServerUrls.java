/*
 * Holds the server base URL, the identity URL and the tenant name as shared static state and
 * builds endpoint URLs from them. Each builder appends fixed path segments with Uri.Builder, so
 * the setters must run before the builders return anything useful. The setters store trimmed text,
 * or an empty string in place of null. The token and register URLs are built on top of the oauth2
 * URL, which itself extends the identity URL.
 */
package app.welcome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.support.LocaleUtil;

public class ServerUrls {

    private final static String logTag = "d";

    private static String baseUrl = "";
    private static String identityUrl = "";
    private static String tenantName = "";
    /**
     * Public and mutable. The (?i) flag comes after the lazy prefix, so only the path part is
     * matched case-insensitively.
     */
    public static String errorPagePattern = ".*?(?i)Core/Home/Error";

    /**
     * Endpoint used to authenticate the device on the server side
     */
    public static String getAuthenticationUrl() {
        // A base ending in /app yields /app/Core/Authentication/AuthenticateDevice.
        if (baseUrl != null) {
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                    .appendPath("Core")
                    .appendPath("Authentication")
                    .appendPath("AuthenticateDevice");
            return builder.build().toString();
        }

        return null;
    }

    /**
     * Method to contact the server for a list of recognizable identification barcode formats
     *
     * @return URI for server communication, null if no base URL is set
     */
    public static String getIdentificationCardFormatsUrl() {
        // This local shadows the field; the call on the next line reads the same value again.
        String baseUrl = getBaseUrl();
        if (baseUrl == null) return null;
        // The tenant name is one path segment, and appendPath encodes any characters that are not
        // allowed in a segment.
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon()
                .appendPath("Welcome")
                .appendPath(tenantName)
                .appendPath("Mobile")
                .appendPath("GetIdentificationCardFormats");

        return builder.build().toString();
    }

    public static String getErrorLogUrl() {
        if (baseUrl != null) {
            Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon()
                    .appendPath("Mobile")
                    .appendPath("WriteErrorToTraceLog");
            return builder.build().toString();
        }

        return null;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getIdentityUrl() {
        return identityUrl;
    }

    public static String getTokenUrl() {
        // Extends the oauth2 URL, giving the identity URL plus /oauth2/token.
        String oauth2Url = getOauth2Url();
        if (oauth2Url == null) return null;

        Uri.Builder builder = Uri.parse(oauth2Url).buildUpon();
        builder.appendPath("token");
        return builder.build().toString();
    }

    public static String getOauth2Url() {
        // Every identity-based URL passes through here.
        if (identityUrl == null) return null;

        Uri.Builder builder = Uri.parse(identityUrl).buildUpon();
        builder.appendPath("oauth2");
        return builder.build().toString();
    }

    public static String getRegisterUrl() {
        // Gives the identity URL plus /oauth2/register.
        String oauth2Url = getOauth2Url();
        if (oauth2Url == null) return null;

        Uri.Builder builder = Uri.parse(oauth2Url).buildUpon();
        builder.appendPath("register");
        return builder.build().toString();
    }

    @SafeVarargs
    public static String getWelcomeUrl(Context context, Pair<String, String>... additionalQueryParams) {
        if (baseUrl != null) {
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            // Starts from the base URL, adds Welcome and the tenant segment, and then appends
            // query parameters only.
            builder.appendPath("Welcome").appendPath(tenantName);

            // Stays empty when the package lookup fails, and the parameter is then left out.
            String buildVersion = "";

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                buildVersion = info.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                Log.w(logTag, "Build version not found. Trying to connect to the web " +
                        "server without a build version.");
            }

            // The query order is fixed: buildPlatform, clientVersion, clientLocale, an optional
            // buildVersion, operatingSystemVersion, deviceName, and then any extra parameters.
            builder.appendQueryParameter("buildPlatform", "Android")
                    .appendQueryParameter("clientVersion", "1")
                    .appendQueryParameter("clientLocale", LocaleUtil.getCurrentLocale());

            // isEmpty catches both a null and an empty versionName.
            if (!TextUtils.isEmpty(buildVersion)) {
                builder.appendQueryParameter("buildVersion", buildVersion);
            }
            builder.appendQueryParameter("operatingSystemVersion", Integer.toString(Build.VERSION.SDK_INT));
            // Sends the device's secure Android ID as the device name.
            @SuppressLint("HardwareIds") String deviceName = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            builder.appendQueryParameter("deviceName", deviceName);

            // The array is null only if a caller passes null explicitly. Extra pairs are appended
            // in the order given, and a repeated key adds a second parameter instead of replacing
            // the first.
            if (additionalQueryParams != null) {
                for (Pair<String, String> queryParam : additionalQueryParams) {
                    builder.appendQueryParameter(queryParam.first, queryParam.second);
                }
            }

            return builder.build().toString();
        }
        return null;
    }

    /**
     * Get the URL for accessing the detailed server health report.
     *
     * @return URI for server communication, null if no base URL is set
     */
    public static String getServerHealthUrl() {
        // Gives the base URL plus /Core/ServerHealth/GetDetailedStatus.
        if (baseUrl == null) return null;

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("Core").appendPath("ServerHealth").appendPath("GetDetailedStatus");
        return builder.build().toString();
    }

    /**
     * Method to create URL for connecting to server and receiving specific startup information about the system
     *
     * @return URL for server communication, null if no base URL is set
     */
    public static String getStartupInfoUrl() {
        if (baseUrl == null) return null;
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // Same shape as the identification card formats URL, ending in GetStartupInfo instead.
        builder.appendPath("Welcome").appendPath(getTenantName()).appendPath("Mobile").appendPath("GetStartupInfo");
        return builder.build().toString();
    }

    public static String getTenantName() {
        return tenantName;
    }

    /**
     * Null becomes an empty string; any other value is stored trimmed.
     */
    public static void setIdentityUrl(String url) {
        if (url == null) {
            identityUrl = "";
        } else {
            identityUrl = url.trim();
        }
    }

    public static void setBaseUrl(String url) {
        if (url == null) {
            baseUrl = "";
        } else {
            baseUrl = url.trim();
        }
    }

    public static void setTenantName(String tenantName) {
        // The name must be non-null and consist of one or more word characters, spaces, hyphens or
        // dots, and it must not end in a dot. For example, "acme west" is stored as "ACME WEST",
        // while "acme/west" or "acme." leaves an empty name.
        if (tenantName.matches("^[\\w\\s\\-\\.]+$") && !tenantName.endsWith(".")) {
            ServerUrls.tenantName = tenantName.toUpperCase().trim();
        } else {
            ServerUrls.tenantName = "";
        }
    }
}
