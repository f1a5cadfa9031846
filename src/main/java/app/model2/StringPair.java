/*
 * Holds two strings in public mutable fields; the constructor sets them, and callers can read or
 * replace them directly.
 */
package app.model2;

public class StringPair {
    public java.lang.String first;
    public java.lang.String second;

    public StringPair(java.lang.String first, java.lang.String second)
    {
        this.first = first;
        this.second = second;
    }
}
