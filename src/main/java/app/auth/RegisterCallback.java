/*
 * Handles the token answering the configured client assertion: it generates a key-store signing
 * key pair and registers the public key as a dynamic client using that token.
 */
package app.auth;

import java.security.interfaces.RSAPublicKey;

class RegisterCallback extends ClientRegistrar.TokenResponseHandler {
    final ClientRegistrar registrar;

    RegisterCallback(ClientRegistrar clientRegistrar) {
        clientRegistrar.super();
        registrar = clientRegistrar;
    }

    @Override
    public void onError(Exception e) {
        String message = "Welcome was unable to obtain an access token for registration. Error: 202";
        Exception error = new Exception(message, e);
        registrar.listener.onError(error);
    }

    @Override
    public void onToken(String accessToken, long expiresIn) {
        try {
            RSAPublicKey publicKey = registrar.generateKey();
            registrar.registerClient(publicKey, accessToken);
        } catch (Exception e) {
            // Exceptions thrown while generating the key or starting registration also reach the
            // listener wrapped in the Error 202 message.
            onError(e);
        }
    }
}
