package actions;

import android.content.Context;

import contracts.EventSink;

import messaging.HubMessage;

/**
 * An action that may answer at once, or later through the sink.
 */
public abstract class MessageAction extends Action {
    public abstract String execute(Context context, HubMessage message, EventSink sink) throws Exception;
}
