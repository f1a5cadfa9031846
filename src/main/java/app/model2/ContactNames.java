/*
 * Holds a first name and a last name as protected fields, so subclasses can use them directly.
 * Both start empty, and the setters store any value, null included.
 */
package app.model2;

public class ContactNames {
    protected java.lang.String firstName = "";
    protected java.lang.String lastName = "";

    public java.lang.String getLastName() {
        return lastName;
    }

    public java.lang.String getFirstName() {
        return firstName;
    }

    public void setLastName(java.lang.String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(java.lang.String firstName) {
        this.firstName = firstName;
    }
}
