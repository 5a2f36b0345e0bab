/*
 * Holds one public static string whose value is "local"; it is not final, so it can be reassigned.
 */
package kz.pelratec.sign.constants;

public class Const {
    public static String LOCAL = "local";
}
