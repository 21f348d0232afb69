/*
 * Declares an abstract class with no members and no behaviour.
 */
package com.brilanix.android.nadeuli.util;

public abstract class EmptyUtil {
}
