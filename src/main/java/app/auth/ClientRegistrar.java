package app.auth;

import android.content.Context;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Pair;

import com.brivitra.welcome.JsonDataTask;

import app.support.DeviceAuth;
import app.support.EncryptedPreferences;
import app.support.JsonUtil;
import app.support.StringUtil;

import app.welcome.ServerUrls;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtains access tokens to Interconnect.  The token request uses either the configured JWT client assertion or, if a
 * dynamic client exists on the device, an assertion built from the dynamic client ID and signed with an RSA key pair
 * kept in the Android key store.
 */
public class ClientRegistrar {
    public static boolean registered;
    public static boolean dynamicClientEnabled = true;

    public static String configClientId;
    public static String prefsSuffix = "";
    static String accessToken;
    Handler handler = new Handler();
    Runnable refreshRunnable = new RefreshRunnable(this);
    RegistrationListener listener;
    Calendar tokenExpiry;
    /**
     * Static, so constructing any registrar reloads or clears it for every instance.
     */
    private static String dynamicClientId;
    private static String signingKeyAlias = "SIGNING_KEY_PAIR_KEY";
    private static String dynamicClientKey = "dynamic_client";
    private Context context;

    public ClientRegistrar(Context context, RegistrationListener listener) {
        this.context = context;
        this.listener = listener;

        // Load the stored dynamic client, or forget it when dynamic clients are disabled.
        if (dynamicClientEnabled) {
            dynamicClientId = loadDynamicClientId(context);
        } else {
            // Also deletes the stored ID, so the old dynamic client is gone from this device.
            clearDynamicClient();
        }
    }

    public static void reloadDynamicClientId(Context context) {
        dynamicClientId = loadDynamicClientId(context);
    }

    /**
     * @return true if device authentication is enabled, the identity URL is known and a configured or dynamic client
     * ID is present.
     */
    public static boolean isConfigured() {
        final boolean isDeviceAuthEnabled = DeviceAuth.enabled;
        final boolean hasConfigClientId = !TextUtils.isEmpty(configClientId);
        final boolean hasDynamicClientId = !TextUtils.isEmpty(dynamicClientId);
        final boolean hasIdentityUrl = !TextUtils.isEmpty(ServerUrls.getIdentityUrl());

        return isDeviceAuthEnabled && hasIdentityUrl && (hasConfigClientId || hasDynamicClientId);
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void clearAccessToken() {
        accessToken = null;
    }

    public void authenticate() {
        Exception error;
        // With dynamicClientEnabled true, an empty ID ends here. The configured-client path below
        // therefore runs only when dynamic clients are disabled.
        if (dynamicClientEnabled && TextUtils.isEmpty(dynamicClientId)) {
            error = new Exception("This workstation has been assigned a dynamic client but the client record " +
                    "could not be found on this device, you may need to " +
                    "register this device again. Error: 205");
        } else {
            if (ServerUrls.getTokenUrl() == null) {
                error = new Exception("Welcome was unable to determine the Interconnect URL. Error: 201");
            } else {
                if (TextUtils.isEmpty(dynamicClientId)) {
                    requestConfigToken();
                } else {
                    // Passes true once a token has been obtained; TokenCallback uses the flag to
                    // pick the listener method.
                    requestAccessToken(accessToken != null);
                }
                return;
            }
        }
        listener.onError(error);
    }

    /**
     * Tests the current time against the time of expiry.
     *
     * @return Returns true if the current time is past the time of expiry calculated from the last token response.<br/>
     * Returns false if the current time is not past the time of expiry or no expiry has been calculated yet.<br/>
     */
    public boolean isTokenExpired() {
        // tokenExpiry is the refresh point set by TokenCallback, which comes before the token's
        // real expiry.
        if (tokenExpiry != null) {
            return Calendar.getInstance().after(tokenExpiry);
        }
        return false;
    }

    public void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Generates an RSA signing key pair in the Android key store.
     *
     * @return The RSA public key of the generated key pair.
     */
    final RSAPublicKey generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {

        String name = prefKey(ClientRegistrar.signingKeyAlias);
        // SHA-256 and PKCS#1 padding must match the "SHA256WithRSA" signature in sign() and the
        // RS256 header. The key is limited to signing.
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setKeySize(2048).build();

        // The private key stays in the key store; loadPrivateKey() finds it again through the same
        // alias.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(keySpec);

        KeyPair keyPair = generator.generateKeyPair();
        return (RSAPublicKey) keyPair.getPublic();
    }

    private void clearDynamicClient() {
        EncryptedPreferences.remove(context, prefKey(dynamicClientKey));
        dynamicClientId = null;
    }

    private String sign(String data) {
        String result = data;
        try {
            // Any exception, including a missing private key, leaves result as the unsigned input.
            Signature sig = Signature.getInstance("SHA256WithRSA");
            PrivateKey privateKey = loadPrivateKey();
            sig.initSign(privateKey);
            sig.update(data.getBytes("UTF-8"));
            byte[] signed = sig.sign();
            result = JsonUtil.base64EncodeBytes(signed);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Builds the JWT client assertion for the dynamic client: the base-64 encoded header and payload, followed by the
     * signature over both.
     *
     * @return Returns the assembled JWT data for the client assertion.
     */
    private String buildClientAssertion() {
        String segment1 = "";
        String segment2 = "";
        String segment3;

        // Times are in seconds. E.g. iat 1000 gives nbf 1000 and exp 1030, a 30 second window.
        long issuedAt = (new Date().getTime() / 1000);
        long expires = issuedAt + 30;
        /*
         * The header section is a base-64 encoded string serialization of the pair (typ = JWT, alg).
         * The payload section is a base-64 encoded string serialization of the claims
         * jti, iss, sub, aud, exp, iat and nbf.
         */
        try {
            JSONObject header = new JSONObject();

            header.put("typ", "JWT");
            header.put("alg", "RS256");

            segment1 = JsonUtil.base64EncodeJson(header);

            JSONObject payload = new JSONObject();

            payload.put("jti", UUID.randomUUID().toString());
            payload.put("iss", dynamicClientId);
            payload.put("sub", ServerUrls.getTenantName());
            payload.put("aud", ServerUrls.getOauth2Url());
            payload.put("exp", expires);
            payload.put("iat", issuedAt);
            payload.put("nbf", issuedAt);

            segment2 = JsonUtil.base64EncodeJson(payload);
        } catch (Exception e) {
        }
        // If building a part fails, its segment stays empty. The signature covers header and
        // payload joined by a dot.
        String segments = segment1 + "." + segment2;
        segment3 = sign(segments);

        return segments + "." + segment3;
    }

    /**
     * Builds the key-store alias or preference key for the given name, scoped by the suffix and the tenant.
     */
    private static String prefKey(String name) {
        // E.g. name "dynamic_client", suffix "x" and tenant "t" give
        // "com.brivitra.welcome.dynamic_client.x.t". A changed suffix or tenant cannot reach the
        // stored client ID or signing key.
        return "com.brivitra.welcome." + name + "." + prefsSuffix + "." + ServerUrls.getTenantName();
    }

    private PrivateKey loadPrivateKey() {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");

            // A key store must be loaded before use; the Android key store takes no input stream.
            ks.load(null);
            String alias = prefKey(signingKeyAlias);

            // Null when no key exists under the alias; any other failure also returns null.
            return (PrivateKey) ks.getKey(alias, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String loadDynamicClientId(Context context) {
        return EncryptedPreferences.decrypt(context, prefKey(dynamicClientKey));
    }

    /**
     * Registers the public key as a dynamic client.  On success the returned client ID is stored and an access token
     * is requested with it.
     *
     * @param publicKey   The public key that was generated in {@link #generateKey()}.
     * @param accessToken The access token that was retrieved already.
     */
    final void registerClient(RSAPublicKey publicKey, String accessToken) {
        // Modulus and exponent go into a JWK set so the server can verify assertions signed with
        // the matching private key.
        String n = JsonUtil.base64FromBigInteger(publicKey.getModulus());
        String e = JsonUtil.base64FromBigInteger(publicKey.getPublicExponent());

        String jsonString = null;
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("kty", "RSA").put("n", n).put("e", e);

            JSONArray keys = new JSONArray();
            keys.put(jobj);

            JSONObject jwks = new JSONObject();
            jwks.put("keys", keys);

            JSONObject jsonDoc = new JSONObject();

            String softwareId = "YOUR_SOFTWARE_ID";

            jsonDoc.put("software_id", softwareId).put("workstation_id", ServerUrls.getTenantName()).put("jwks", jwks);

            jsonString = jsonDoc.toString();
        } catch (Exception e2) {

        }

        JsonDataTask.ResultCallback<JSONObject> resultCallback = new JsonDataTask.ResultCallback<JSONObject>() {
            @Override
            public void onError(Exception e) {
                String message = "Welcome was unable to register with the environment. Error: 203";
                Exception error = new Exception(message, e);
                listener.onError(error);
            }

            @Override
            public void onSuccess(JSONObject result) {
                // Grab dynamic client_id for signing subsequent token requests.
                final String clientId = JsonUtil.getStringOrNull(result, "client_id");

                if (!TextUtils.isEmpty(clientId)) {
                    dynamicClientId = clientId;
                    saveDynamicClientId(dynamicClientId);
                    // false makes TokenCallback call onTokenUrl.
                    requestAccessToken(false);
                } else {
                    String error = JsonUtil.getStringOrNull(result, "error");
                    // Without an error field the cause is null, but the listener still receives
                    // the 203 message.
                    onError(error != null ? new Exception(error) : null);
                }
            }
        };

        // This is the parameter, the token obtained with the configured assertion, not the static
        // field.
        Pair<String, String> authHeader = new Pair<>("Authorization", "Bearer " + accessToken);
        new JsonDataTask<>(resultCallback, context, ServerUrls.getRegisterUrl(), jsonString, null, authHeader).execute();
    }

    private void postForm(String formString, JsonDataTask.ResultCallback<JSONObject> resultCallback) {
        new JsonDataTask<>(resultCallback, context, ServerUrls.getTokenUrl(), formString, null).execute();
    }

    private void requestConfigToken() {
        if (StringUtil.isBlank(configClientId)) {
            String message = "The JWT string is not present in the config app and no dynamic client ID was found on the client";
            Exception error = new Exception(message);
            listener.onError(error);
            return;
        }

        // configClientId holds the assertion itself and is sent unchanged. On success
        // RegisterCallback goes on to register a dynamic client.
        String form = "grant_type=" +
                "client_credentials" +
                "&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer" +
                "&client_assertion=" + configClientId;

        postForm(form, new RegisterCallback(this));
    }

    /**
     * Requests an access token with a JWT bearer assertion signed for the dynamic client.
     *
     * @param useScript passed on to {@link TokenCallback} to choose the listener method for the token.
     */
    final void requestAccessToken(boolean useScript) {
        if (StringUtil.isBlank(dynamicClientId)) {
            String message = "Welcome was unable to obtain an access token; The Dynamic Client ID cannot be found on the device.";
            Exception error = new Exception(message);
            listener.onError(error);
            return;
        }

        // Each request builds a new assertion with a fresh jti and a 30 second lifetime.
        String assertion = buildClientAssertion();

        String form = "grant_type=" +
                "urn:ietf:params:oauth:grant-type:jwt-bearer" +
                "&assertion=" + assertion +
                "&clientID=" + dynamicClientId;

        postForm(form, new TokenCallback(this, useScript));
    }

    private void saveDynamicClientId(String dynamicClientId) {
        // Enables dynamic clients so later registrars load this ID instead of clearing it.
        dynamicClientEnabled = true;
        EncryptedPreferences.encryptAndStore(context, dynamicClientId, prefKey(dynamicClientKey));
    }

    public interface RegistrationListener {
        void onError(Exception error);

        void onTokenUrl(String accessToken);

        void onTokenScript(String accessToken);
    }

    abstract class TokenResponseHandler implements JsonDataTask.ResultCallback<JSONObject> {
        abstract void onToken(String accessToken, long expiresIn);

        @Override
        public void onSuccess(JSONObject result) {
            String accessToken = JsonUtil.getStringOrNull(result, "access_token");
            // A missing expires_in counts as 3600 seconds; a missing access_token is passed on as
            // null.
            long expiresIn = JsonUtil.getIntOrDefault(result, "expires_in", 3600);
            onToken(accessToken, expiresIn);
        }
    }
}
