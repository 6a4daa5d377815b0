package app.auth;

import java.util.Calendar;

class TokenCallback extends ClientRegistrar.TokenResponseHandler {
    final ClientRegistrar registrar;
    final boolean useScript;

    TokenCallback(ClientRegistrar clientRegistrar, boolean useScript) {
        clientRegistrar.super();
        registrar = clientRegistrar;
        this.useScript = useScript;
    }

    @Override
    public void onError(Exception e) {
        String message = "Welcome was unable to obtain an access token to the web server. Error: 204";
        Exception error = new Exception(message, e);
        registrar.listener.onError(error);
    }

    @Override
    void onToken(String accessToken, long expiresIn) {
        // useScript true calls onTokenScript (the page is loaded: only its cookie changes), and
        // false calls onTokenUrl (the page is loaded with the token).
        if (useScript) {
            registrar.listener.onTokenScript(accessToken);
        } else {
            registrar.listener.onTokenUrl(accessToken);
        }
        ClientRegistrar.accessToken = accessToken;

        // Refresh after half the lifetime or 30 seconds before expiry, whichever is later.
        Calendar expiry = Calendar.getInstance();
        // E.g. 3600 s gives max(1800, 3570) = 3570 s, and 40 s gives max(20, 10) = 20 s. Above 60
        // s the 30 second margin is the later time.
        int secondsFromNow = Math.max((int) (expiresIn * 0.5), (int) (expiresIn - 30));
        expiry.add(Calendar.SECOND, secondsFromNow);
        registrar.tokenExpiry = expiry;

        // Removes any pending refresh first so only one stays scheduled.
        registrar.handler.removeCallbacks(registrar.refreshRunnable);
        registrar.handler.postDelayed(registrar.refreshRunnable, secondsFromNow * 1_000);
    }
}
