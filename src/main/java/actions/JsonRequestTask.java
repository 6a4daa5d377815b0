package actions;

import android.content.Context;

/**
 * An action that answers at once with the JSON text it returns.
 */
public abstract class JsonRequestTask extends Action {
    public abstract String execute(Context context, String args) throws Exception;
}
