package compat;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reads the text a user typed into a notification's reply action (e.g. from a watch).
 */
public class ReplyInput {

    /**
     * The results keyed by the remote input's result key, or null when the intent carries none.
     */
    public static Bundle resultsFrom(Intent intent) {
        return RemoteInput.getResultsFromIntent(intent);
    }
}
