/*
 * Declares an empty abstract class with no members or behaviour.
 */
package app.wearable;

abstract class WearableBase
{
}
