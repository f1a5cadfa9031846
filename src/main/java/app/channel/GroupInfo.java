/*
 * Exposes an inherited group name and ID through setters that write the inherited fields and
 * getters that return them unchanged.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.Group;

public class GroupInfo extends Group {
    public GroupInfo(Context context) {
        super(context);
    }
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }
    @Override
    public String getGroupName() {
        return this.groupName;
    }
    @Override
    public int getGroupID() {
        return this.groupID;
    }
}
