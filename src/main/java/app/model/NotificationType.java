/*
 * Maps integer notification codes to named kinds and back.
 */
package app.model;

public enum NotificationType {

    GENERAL(0),

    COMMENT(1),

    LIKE(2),

    SHARE(3),

    CHALLENGE(4),

    NEW_FORM(5),

    FOLLOW(6),

    OPP_COMPLETED_CHALLENGE(7),

    CREDIT_REQUEST(8),

    CREDIT_REQUEST_ACCEPT(9),

    CREDIT_REQUEST_REJECT(10);

    /**
     * Numeric code of the kind; fromValue turns such a code back into the constant.
     */
    public int value;

    NotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Each code from 1 to 10 returns the constant built with that value; 0 and any unknown code,
     * such as 11 or -1, fall through to GENERAL, so the method never returns null.
     */
    public static NotificationType fromValue(int value) {
        switch (value) {

            case 1:
                return NotificationType.COMMENT;
            case 2:
                return NotificationType.LIKE;
            case 3:
                return NotificationType.SHARE;
            case 4:
                return NotificationType.CHALLENGE;
            case 5:
                return NotificationType.NEW_FORM;
            case 6:
                return NotificationType.FOLLOW;
            case 7:
                return NotificationType.OPP_COMPLETED_CHALLENGE;
            case 8:
                return NotificationType.CREDIT_REQUEST;
            case 9:
                return NotificationType.CREDIT_REQUEST_ACCEPT;
            case 10:
                return NotificationType.CREDIT_REQUEST_REJECT;
        }
        return GENERAL;
    }
}
