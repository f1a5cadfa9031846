/*
 * Copies three view ids from the app's R class into constants that are assigned once when the
 * class initializes.
 */
package app.resources;

import com.lorletra.proptt.R;

public abstract class ResourceIds {

    public static final int primaryId;
    public static final int secondaryId;
    public static final int tertiaryId;

    static {
        primaryId = R.id.primary_view;
        secondaryId = R.id.secondary_view;
        tertiaryId = R.id.tertiary_view;
    }
}
