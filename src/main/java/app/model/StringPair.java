/*
 * Declares a class whose only constructor takes two strings and stores neither.
 */
package app.model;

public class StringPair {

    public StringPair(String first, String second) {
    }

}
