/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.brilanix.android.nadeuli.mapviewer;

public abstract class MapViewerConstants {
}
