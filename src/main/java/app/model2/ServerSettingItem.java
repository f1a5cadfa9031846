/*
 * Plain value holder that the settings list reads; the title and explanation are fixed when the
 * row is built.
 */
package app.model2;

/**
 * A row of the server settings list: its title, the text under it and its type (1 when it is the
 * chosen option, 0 otherwise).
 */
public class ServerSettingItem {

    private String title;
    private String explanation;
    private int type;

    public ServerSettingItem(String title, String explanation, int type) {
        this.title = title;
        this.explanation = explanation;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getExplanation() {
        return explanation;
    }

    public int getType() {
        return type;
    }

    /**
     * Only the type can change, so a list can move the chosen mark by setting one row to 1 and the
     * others to 0.
     */
    public void setType(int type) {
        this.type = type;
    }
}
