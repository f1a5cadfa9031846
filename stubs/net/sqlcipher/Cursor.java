/*
 * Stand-in for SQLCipher's cursor type (its AAR holds only Android-ABI native code, which the JVM
 * here can't load): a plain Android cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
