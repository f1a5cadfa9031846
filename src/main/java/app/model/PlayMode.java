/*
 * Holds mutable static length and count bounds, defaulting to 10 and 20.
 */
package app.model;

public abstract class PlayMode {
    public static int 	maxLength 			= 20;
    public static int 	minLength 			= 10;
    public static int 	minCount			= 10;
    public static int 	maxCount 			= 20;
}
