/*
 * Enum with two constants, DELETE and EDIT, each constructed with an integer.
 */
package app.model;

public enum ActionType {

    DELETE(1),
    EDIT(2);

    ActionType(int delete) {
    }
}
