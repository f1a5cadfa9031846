/*
 * Wraps an SDK buddy group so that add, accept and deny requests also leave a record of what was
 * asked. Each of these calls forwards to the superclass, takes the command id it returns, and
 * stores a map with a command name and the user id (plus the user name for additions) under that
 * id in pendingCommands. getPendingCommands hands out that same array. deleteBuddy forwards
 * without recording anything.
 */
package app.model;

import android.util.SparseArray;

import com.lorletra.propttsdk.api.Group;

import java.util.HashMap;
import java.util.Map;

public class BuddyGroup extends Group {

    /**
     * Keyed by the SDK command id; a repeated id replaces the earlier entry.
     */
    private SparseArray pendingCommands = new SparseArray();

    public BuddyGroup(Group g) {
        super(g);
    }

    public int addBuddyWithName(String userID, String userName) {
        int commandId = super.addBuddy(userID);
        Map params = new HashMap();
        params.put("commandString", "AddBuddy");
        params.put("UserID", userID);
        params.put("UserName", userName);
        this.pendingCommands.put(commandId, params);
        return commandId;
    }

    @Override
    public int acceptBuddy(String User_ID, boolean isBuddy) {
        int commandId = super.acceptBuddy(User_ID,isBuddy);
        Map params = new HashMap();
        params.put("commandString", "AcceptBuddy");
        params.put("UserID", User_ID);
        this.pendingCommands.put(commandId, params);
        return commandId;
    }


    public SparseArray getPendingCommands() {
        return this.pendingCommands;
    }

    @Override
    public int deleteBuddy(String s) {
        return super.deleteBuddy(s);
    }

    @Override
    public int denyBuddy(String s) {
        int commandId = super.denyBuddy(s);
        Map params = new HashMap();
        params.put("commandString", "DenyBuddy");
        params.put("UserID", s);
        this.pendingCommands.put(commandId, params);
        return commandId;
    }
}
