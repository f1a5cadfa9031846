/*
 * Empty abstract base class with no members.
 */
package com.lorletra.propttsdk.core;

public abstract class CoreBase {
}
