/*
 * Gets, caches and expires a device token from the authentication server, using a client
 * certificate held in the Android key store. importCertificate copies a PKCS12 key and certificate
 * into that store; createSslContext builds a TLS context from the store, which requestToken hands
 * to JsonClient so the request presents that certificate. requestToken sends the tenant name plus
 * any unexpired token and stores the returned token and expiry. Only the token itself is guarded
 * by tokenLock; the expiry and public fields are plain statics.
 */
package app.support;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthScheduler;
import app.auth.ClientRegistrar;
import app.welcome.ServerUrls;

public class DeviceAuth
{
    private static String token = "";
    private static Date tokenExpiration;
    /**
     * Guards reads and writes of token only; setToken also resets tokenExpiration while holding
     * it.
     */
    private static final ReentrantLock tokenLock = new ReentrantLock();
    private static final String logTag = DeviceAuth.class.getSimpleName();
    public static boolean tokenAttached = false;
    public static boolean enabled = true;
    public static String clientCertificate = null;
    public static String certificateUrl = null;
    public static String certificateBase64 = null;
    public static String cookieValue = "";
    public static String deviceName="";
    public static int certificateHash = 0;
    public static String certificatePassword = "";

    private DeviceAuth() {}

    public static long getTimeoutMillis() { return 30 * 1000; }

    public static String getTokenKey() { return "deviceToken"; }

    /**
     * Returns null after logging if the key store or TLS context cannot be built; the key manager
     * gets a null password, matching importCertificate, which stores its entry without one.
     */
    private static SSLContext createSslContext()
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, null, null);
            return sslContext;
        }
        catch (Exception ex)
        {
            Log.e(logTag, ex.getMessage());
        }

        return null;
    }

    /**
     * Format string with one %s slot for the cookie value, to be filled with String.format.
     */
    public static String getSetCookieScript() { return "appController.clientIntegration.setDeviceAuthCookie(\"%s\")"; }

    public static long getTokenTimeRemaining()
    {
        if (tokenExpiration == null)
            return 0;
        // Milliseconds until expiry: 0 when no expiry is set, negative once it has passed; an
        // expiry five minutes ahead gives 300000.
        return tokenExpiration.getTime() - Calendar.getInstance().getTime().getTime();
    }

    /**
     * Return the current device token.
     */
    public static String getToken()
    {
        tokenLock.lock();
        try
        {
            return token;
        }
        finally {
            tokenLock.unlock();
        }
    }

    /**
     * Returns false for a null stream, an empty store, or when the first alias in enumeration
     * order holds no private key. Otherwise the key and its single certificate are written under
     * the fixed alias welcomeCert, replacing any entry already stored there.
     */
    public static boolean importCertificate(InputStream inputStream, String password ) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        if ( inputStream != null )
        {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            final char[] passwordChars = password.toCharArray();
            keystore.load(inputStream, passwordChars);
            final Enumeration<String> aliases = keystore.aliases();
            if (keystore.aliases().hasMoreElements())
            {
                final String alias = aliases.nextElement();
                final Key key = keystore.getKey(alias, passwordChars);
                if ( key instanceof PrivateKey )
                {
                    final PrivateKey privateKey = (PrivateKey) key;

                    final X509Certificate[] certificates = { (X509Certificate) keystore.getCertificate(alias) };

                    final KeyStore androidKeystore = KeyStore.getInstance("AndroidKeyStore");
                    androidKeystore.load(null);
                    androidKeystore.setKeyEntry("welcomeCert", privateKey, null, certificates);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method requests token from server.  It will return status message if something
     * goes wrong during the request.
     */
    public static String requestToken()
    {
        String statusMessage = "";

        try
        {
            String tokenRequestData = String.format("workstationIdentifier=%s", ServerUrls.getTenantName());
            // An expired token is cleared first so it is not attached to the request; clearToken
            // also calls AuthScheduler.cancel().
            if (tokenExpiration != null && tokenExpiration.before(Calendar.getInstance().getTime()))
                clearToken();
            if (!TextUtils.isEmpty(getToken()))
            {
                tokenRequestData += "&token=" + getToken();
                tokenAttached = true;
            }

            JSONObject result = (JSONObject) JsonClient.request(ServerUrls.getAuthenticationUrl(), tokenRequestData, createSslContext());
            // A missing errorMessage or token key throws JSONException, which becomes the returned
            // status; an empty errorMessage means success.
            statusMessage = result.getString("errorMessage");
            if (TextUtils.isEmpty(statusMessage))
            {
                // setToken resets tokenExpiration to null, so it must run before the expiry below
                // is assigned.
                setToken(result.getString("token"));


                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                final String expirationDate = result.getString("expirationDateTimeInUtc");
                // An expiry with the checked prefix is not parsed and becomes the largest Date, so
                // the expiry test at the top never clears that token.
                tokenExpiration = !expirationDate.startsWith("9999-12-31T") ?
                        timestampFormat.parse(expirationDate) :
                        new Date(Long.MAX_VALUE);
            }
        }
        catch (JSONException ex)
        {
            statusMessage = "Unable to resolve server response: " + ex.toString();
        }
        catch (ParseException ex)
        {
            statusMessage = "Unable to resolve device authentication expiration date: " + ex.getMessage();
        }
        catch (Exception ex)
        {
            statusMessage = ex.toString();
        }
        finally
        {
            // Returning from finally makes every path return the status: empty on success,
            // otherwise the logged error text.
            if (!TextUtils.isEmpty(statusMessage))
            {
                Log.e(logTag, statusMessage);
            }
            return statusMessage;
        }

    }

    /**
     * Empty token.
     */
    public static void clearToken()
    {
        setToken("");
        tokenAttached = false;
        AuthScheduler.cancel();
    }

    private static void setToken(String token)
    {
        tokenLock.lock();
        try
        {
            DeviceAuth.token = token;
            tokenExpiration = null;
        }
        finally {
            tokenLock.unlock();
        }
    }
    public static boolean isAuthAvailable() {
        // Auth is offered only while enabled is true and ClientRegistrar reports no configuration.
        if(enabled && !ClientRegistrar.isConfigured()) return true;
        return false;
    }
}
