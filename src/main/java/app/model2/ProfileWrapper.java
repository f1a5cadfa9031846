/*
 * Wraps a UserProfile together with a selection flag, so selection can change without touching the
 * profile. Name, id and online state are read from the wrapped profile on every call, so a null
 * profile makes those getters throw NullPointerException.
 */
package app.model2;

public class ProfileWrapper  {
    private UserProfile profile;

    private boolean selected = false;


    public ProfileWrapper(UserProfile profile) {
        this.profile = profile;
    }

    public String getName() {
        return this.profile.getName();
    }

    public UserProfile getProfile() {
        return profile;
    }

    public String getUserId() {
        return this.profile.getUserId();
    }

    public boolean isOnline() {
        return this.profile.isOnline();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
