/*
 * Holds at most one attached RootActivity in a lazily created singleton: attach keeps the first
 * activity and ignores others until detach is called with that same instance, and both calls reset
 * the busy flag.
 */
package app.device;

import com.lorletra.proptt.ui.RootActivity;

public class ExternalSolutionManager {
    private final String tag = "ExternalSolutionManager";

    private static ExternalSolutionManager instance = null;
    RootActivity ra = null;

    public static ExternalSolutionManager getInstance()
    {
        if ( instance == null )
            instance = new ExternalSolutionManager();
        return instance;
    }

    public void onAttach( RootActivity activity )
    {
    }

    boolean busy = false;
    public void attach( RootActivity activity )
    {
        if ( ra != null )
            return;
        ra = activity;
        busy = false;
    }

    public void detach( RootActivity activity )
    {
        // Compared by reference, so only the exact attached instance can detach.
        if ( ra != activity )
            return; // Ignore non-attached
        busy = false;
        ra = null;
    }

    private ExternalSolutionManager()
    {
    }
}
