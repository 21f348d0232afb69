/*
 * Declares three public static int constants, none final, that callers read by name.
 */
package app.resources;

public abstract class IdsMisc {    public static int miscIdOne =2131099689;
    public static int miscIdTwo =2131099694;
    public static int miscIdThree =2131099699;

}
