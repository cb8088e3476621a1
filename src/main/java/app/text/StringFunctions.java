/*
 * Static facade over several helper classes. Each method passes its arguments unchanged to a
 * same-named static method on another class and returns that call's result where there is one. All
 * behaviour, including null handling, case matching and the meaning of the trailing int and Object
 * parameters, therefore lives in those delegates.
 */
package app.text;

import app.functions.SingleArgFunction;

import java.io.IOException;

/**
 * Extends StringsCommon, so that class's accessible static members are also reachable through this
 * name; final prevents further subclassing.
 */
public final class StringFunctions extends StringsCommon {


    public static boolean isBlank(CharSequence contains) {
        return DownloadTypeKeys.isBlank(contains);
    }

    public static Long toLongOrNull(String contains) {
        return StringNumbers.toLongOrNull(contains);
    }

    public static boolean contains(CharSequence contains, CharSequence keyword, boolean z, int i, Object unused) {
        return DownloadType.contains(contains, keyword, z, i, unused);
    }


    public static String replaceChar(String replaceChar, char x, String y, int i, Object unused) {
        return DownloadType.replaceChar(replaceChar, x, y, i, unused);
    }

    public static String replaceString(String replaceString, String x, String y, int i, Object unused) {
        return DownloadType.replaceString(replaceString, x,  y,  i,  unused);
    }



    public static String replaceCharLast(String replaceCharLast, char x, String y, int i, Object unused) {
        return DownloadType.replaceCharLast(replaceCharLast, x, y, i, unused);
    }

    public static String replaceCharAfter(String replaceCharAfter, char x, String y, int i, Object unused) {
        return DownloadType.replaceCharAfter(replaceCharAfter, x, y, i, unused);
    }

    public static String replaceStringLast(String replaceStringLast, String y, String z, int i, Object unused) {
        return DownloadType.replaceStringLast(replaceStringLast, y, z, i, unused);
    }

    public static CharSequence trim(CharSequence trim) {
        return DownloadType.trim(trim);
    }


    public static String replaceText(String replaceText, String z, String y, boolean x, int i, Object unused) {
        return DownloadTypeKeys.replaceText(replaceText, z, y, x, i, unused);
    }

    public static boolean startsWith(String startsWith, String x, boolean y, int i, Object unused) {
        return DownloadTypeKeys.startsWith(startsWith, x, y, i, unused);
    }

    /**
     * The start index and the trailing int are separate arguments and are forwarded in the same
     * positions, so swapping them changes which delegate parameter each one reaches.
     */
    public static int indexOf(CharSequence sequence, String text, int index, boolean z, int i, Object unused) {
        return DownloadType.indexOf(sequence, text, index, z, i, unused);
    }

    /**
     * Declares IOException so that one raised while writing to the Appendable reaches the caller
     * unchanged; Appendable.append itself declares that exception.
     */
    public static void appendElement(Appendable appendable, Object element, SingleArgFunction transform) throws IOException {
        Appendables.appendElement(appendable, element, transform);
    }

    public static String transform(String text) {
        return StringTransforms.transform(text);
    }

}
