package contracts;

import android.content.Context;

import messaging.HubMessage;

/**
 * Handles the messages of one plugin and follows the activity's lifecycle.
 */
public interface MessageHandler {
    void handleAction(Context context, HubMessage msg);

    void onPause();

    void onResume();
}
