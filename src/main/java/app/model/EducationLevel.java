/*
 * Lists three education levels, each carrying a fixed integer code: 1, 2 or 3.
 */
package app.model;

public enum EducationLevel {
    HIGHER_EDUCATIONS(1),
    SCHOOLS(2),
    COURSES(3);

    public int code;

    EducationLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
