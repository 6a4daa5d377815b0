package app.auth;

class RefreshRunnable implements Runnable {
    final ClientRegistrar registrar;

    RefreshRunnable(ClientRegistrar clientRegistrar) {
        registrar = clientRegistrar;
    }

    @Override
    public void run() {
        // A refresh always passes true, so TokenCallback calls onTokenScript.
        registrar.requestAccessToken(true);
    }
}
