/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.brilanix.android.nadeuli.mapviewer;

public abstract class MapViewerBase {
}
