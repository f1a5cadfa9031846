/*
 * Presents the session under account-oriented names by mapping each one onto a field or accessor
 * of its ClientConfig base. The password is kept as the app key, the language as the language tag,
 * and the level and rank in profile fields. Several getters return one value under two names, such
 * as getRank and getPriority, or getLanguage and getLocale. The signed-in flag and the user level
 * are not held here: they are written to and read from the PTTRepository2 singleton, so they match
 * what its other readers see.
 */
package app.model2;

/**
 * The signed-in user's session values. PTTRepository2 holds the one instance; IntroActivity fills
 * the user id, password and language from the stored preferences at start.
 */
public class SessionRepository2 extends ClientConfig {

    /**
     * Key prefix AppSettings puts before each of its preference keys. It follows the user id, so
     * every account reads and writes its own entries.
     */
    public String prefix = "";

    /**
     * The account id is also the session's name and the settings prefix, so the three stay in
     * step.
     */
    @Override
    public void setUserId(String userId) {
        super.setUserId(userId);
        // Name and prefix are overwritten on every call, so any value given to them before
        // setUserId is lost.
        this.name = userId;
        this.prefix = userId;
    }

    public String getAccount() {
        return userId;
    }

    public void setUserPassword(String userPassword) {
        // The password has no field of its own here; it lives in the base's app key.
        setAppKey(userPassword);
    }

    /**
     * The one "signed in" flag, which PTTRepository2 keeps and its readers (the watch's) read.
     */
    public void setLoggedIn(Boolean loggedIn) {
        // Nothing is stored on this object; the flag exists only in the repository.
        PTTRepository2.getInstance().setLoggedIn(loggedIn);
    }

    /**
     * The service type: 1 free, 2 paid (set after a pass purchase), 3 and 4 the other account
     * kinds.
     */
    public int getAccountType() {
        return getServiceType();
    }

    /**
     * The level is kept in the profile's gender field, as it is for contacts.
     */
    public int getLevel() {
        return gender;
    }

    /**
     * The user's level is the account's category (PTTRepository2.getServerCategory): 0 a guest,
     * 1 a free user of the public service, 2 one with a pass, 3 and 4 the other servers' accounts.
     */
    public int getUserLevel() {
        return PTTRepository2.getInstance().getServerCategory();
    }

    public boolean isGuest() {
        // Guest status follows whatever category PTTRepository2 reports at the moment of the call,
        // not a value kept in this session.
        return getUserLevel() == 0;
    }

    /**
     * The talk priority is kept in the profile's unread-messages field, as it is for contacts.
     */
    public int getRank() {
        return unreadMessages;
    }

    public int getPriority() {
        return unreadMessages;
    }

    public void setLanguage(String language) {
        setLanguageTag(language);
    }

    public String getLanguage() {
        return getLanguageTag();
    }

    public String getLocale() {
        return getLanguageTag();
    }

    public String getDisplayTitle() {
        return name;
    }
}
