/*
 * Declares five public static int constants; none is final, so any code can reassign them at run
 * time.
 */
package app.resources;

public abstract class IdsDrawable {    public static int drawableIdOne =2131230818;
    public static int drawableIdTwo =2131230819;
    public static int drawableIdThree =2131230824;
    public static int drawableIdFour =2131230828;
    public static int drawableIdFive =2131230833;
}
