package app.core;

/**
 * What DefaultHandler implements; it declares no method.
 */
public interface Handler2 {
}
