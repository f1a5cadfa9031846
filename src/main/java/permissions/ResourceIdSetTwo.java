/*
 * Three int constants; SharedStateHolder passes each one as a toast message resource.
 */
package permissions;

public abstract class ResourceIdSetTwo {
    public static final int firstId = 2131821905;
    public static final int secondId = 2131821914;
    public static final int thirdId = 2131821924;
}
