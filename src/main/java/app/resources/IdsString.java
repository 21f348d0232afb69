/*
 * Declares seventeen public static int constants that other code reads by name. None of them is
 * final, so an assignment anywhere in the program changes the value that every later reader sees.
 * The class is abstract and has no methods, so it serves only as a holder for these shared values.
 */
package app.resources;

public abstract class IdsString {    public static int stringIdOne =2131689525;
    public static int stringIdTwo =2131689526;
    public static int stringIdThree =2131689527;
    public static int stringIdFour =2131689528;
    public static int stringIdFive =2131689529;
    public static int stringIdSix =2131689530;
    public static int stringIdSeven =2131689531;
    public static int stringIdEight =2131689532;
    public static int stringIdNine =2131689534;
    public static int stringIdTen =2131689535;
    public static int stringIdEleven =2131689536;
    public static int stringIdTwelve =2131689537;
    public static int stringIdThirteen =2131689538;
    public static int stringIdFourteen =2131689539;
    public static int stringIdFifteen =2131689540;
    public static int stringIdSixteen =2131689541;
    public static int stringIdSeventeen =2131689542;
}
