/*
 * Stand-in for SQLCipher's SQLException: what its database throws when a statement fails.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
