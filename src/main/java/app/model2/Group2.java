/*
 * Models one node of a group tree: an id, a parentId, a parent reference, a list of children and a
 * map of member profiles keyed by String. setParent and setParentId are separate, so the reference
 * and the id are not kept in step, and nothing here adds a node to its parent's child list.
 * toString recurses through the children to print the whole subtree.
 */
package app.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Group2 {

    protected  int id;
    protected int type;
    protected int level = 0;
    protected java.lang.String name = "";
    protected int parentId = 0;
    protected int unreadCount = 0;
    protected int pendingCount = 0;
    protected boolean expanded = false;
    protected Group2 parent = null;

    /**
     * The child list and the user map are created up front and returned directly by their getters.
     * Callers add and remove entries through the returned objects.
     */
    protected List<Group2> children = new ArrayList<Group2>();

    protected Map<java.lang.String, UserProfile> users = new HashMap<java.lang.String, UserProfile>();

    public List<Group2> getChildren() {
        return children;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public java.lang.String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    public Map<java.lang.String, UserProfile> getUsers() {
        return users;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    public void setParent(Group2 parent) {
        this.parent = parent;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Fields are appended with no separators, so a level 1 group with id 7 gives text that starts
     * level=1id=7name=. Each child's own toString follows a children= prefix, which recurses
     * through the subtree.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("level=");
        sb.append(String.valueOf(level));
        sb.append("id=");
        sb.append(id);

        sb.append("name=");
        sb.append(name);

        sb.append("type=");
        sb.append(type);

        sb.append("users=");
        // The map is printed through its own toString, which calls toString on each UserProfile.
        sb.append(users);

        sb.append("parentID=");
        sb.append(parentId);

        // children is protected and not final, so a subclass could set it to null; the check skips
        // the loop in that case.
        if ( children!= null)
        {
            int count = children.size();

            for(int n=0; n<count; n++ )
            {
                sb.append("children=");
                sb.append(children.get(n).toString());
            }

        }

        return sb.toString();
    }


}
