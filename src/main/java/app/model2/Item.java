/*
 * Holds one display item's label, category, texts, image URL, colour, flags and counters. The
 * constructors are the only way to set them, because the class has no setters.
 */
package app.model2;

public class Item{
    private int sortOrder;
    private java.lang.String summary;
    private java.lang.String color;
    private java.lang.String label;
    private java.lang.String detail;
    private java.lang.String category;
    private java.lang.String hint;
    private boolean visible;
    private boolean enabled;
    private java.lang.String tag;
    private java.lang.String imageUrl;
    private java.lang.String code;
    private int kind;
    private int count;

    /**
     * The parameter order differs from the field declaration order, and kind comes first. Callers
     * must follow this signature when passing the many String and int arguments.
     */
    public Item(int kind, java.lang.String code, java.lang.String category, java.lang.String label, int sortOrder, boolean visible, java.lang.String tag, java.lang.String hint, java.lang.String summary, java.lang.String imageUrl, java.lang.String color, int count, boolean enabled, java.lang.String detail)
    {
        this.sortOrder = sortOrder;
        this.summary = summary;
        this.color = color;
        this.label = label;
        this.detail = detail;
        this.category = category;
        this.hint = hint;
        this.visible = visible;
        this.enabled = enabled;
        this.tag = tag;
        this.imageUrl = imageUrl;
        this.code = code;
        this.kind = kind;
        this.count = count;
    }

    public java.lang.String getSummary() {
        return summary;
    }

    public java.lang.String getDetail() {
        return detail;
    }

    public java.lang.String getImageUrl() {
        return imageUrl;
    }

    public java.lang.String getCode() {
        return code;
    }

    /**
     * Same as the other constructor without the kind argument. kind is never assigned here, so it
     * keeps the int default of 0.
     */
    public Item(java.lang.String code, java.lang.String category, java.lang.String label, int sortOrder, boolean visible, java.lang.String tag, java.lang.String hint, java.lang.String summary, java.lang.String imageUrl, java.lang.String color, int count, boolean enabled, java.lang.String detail)
    {
        this.sortOrder = sortOrder;
        this.summary = summary;
        this.color = color;
        this.label = label;
        this.detail = detail;
        this.category = category;
        this.hint = hint;
        this.visible = visible;
        this.enabled = enabled;
        this.tag = tag;
        this.imageUrl = imageUrl;
        this.code = code;
        this.count = count;
    }

}
