/*
 * Declares two three-element int arrays and two int fields. styleableCounter starts at zero by
 * default and styleableDefault at one; all of them are mutable.
 */
package app.resources;

// styleable attribute arrays and attribute indices

public abstract class IdsStyleable {
    public static int styleableCounter;
    public static int styleableDefault = 1;
    public static int[] mapViewAttrs = {
        2130968658,
        2130968759,
        2130968760
    };

    public static int[] trackViewAttrs = {
        2130968650,
        2130968674,
        2130968852
    };

}
