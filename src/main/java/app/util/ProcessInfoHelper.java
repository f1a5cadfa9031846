/*
 * Decides whether the current process is the app's main process by comparing the package name with
 * the process name that ActivityManager reports for this process id. getCurrentProcessName scans
 * the running processes for a matching pid. When no match is found it returns null, and
 * isMainProcess then returns false, because equals(null) is false.
 */
package app.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessInfoHelper {

    Context context;

    public ProcessInfoHelper(Context context)
    {
        this.context = context;
    }

    public String getPackageName2()
    {
        return this.context.getApplicationContext().getPackageName();
    }

    public int getPid()
    {
        return  Process.myPid() ;
    }
    public String getCurrentProcessName() {

        // "activity" is the value of Context.ACTIVITY_SERVICE, so this call returns the
        // ActivityManager.
        ActivityManager manager = (ActivityManager) this.context.getSystemService("activity");

        // getRunningAppProcesses may return null; the check below handles that by falling through
        // to return null.
        List<RunningAppProcessInfo> processes =  manager.getRunningAppProcesses();

        if(processes!= null)
        {
            for(RunningAppProcessInfo info : processes)
            {
                if (info.pid== getPid())
                    return info.processName;
            }
        }
        return null;
    }

    public boolean isMainProcess()
    {
        return getPackageName2().equals(getCurrentProcessName());
    }
}
