/*
 * Declares a concrete Handler2 implementation that adds no members of its own.
 */
package app.core;

public class DefaultHandler implements Handler2 {
}
