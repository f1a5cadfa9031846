/*
 * Two int constants, held as static fields of an abstract class.
 */
package permissions;

public abstract class ResourceIdSetOne {
    public static final int firstId = 2131296623;
    public static final int secondId = 2131296897;
}
