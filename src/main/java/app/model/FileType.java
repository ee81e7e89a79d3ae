/*
 * Maps document and image formats between file extensions, MIME types and drawable icons. Each
 * constant carries its MIME type; the static helpers are independent lookups that compare
 * extensions with a leading dot, so ".pdf" matches but "pdf" falls through to the generic FILE or
 * ic_file result. supportedMimeTypes lists only the eight document types, and joinMimeTypes builds
 * a "|"-separated string from it, so IMAGE and FILE never appear there.
 */
package app.model;

import af.edu.milera.R;

public enum FileType {
    PDF("application/pdf"),
    DOC("application/msword"),
    XLS("application/vnd.ms-excel"),
    PPT("application/vnd.ms-powerpoint"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    TXT("text/plain"),
    IMAGE("image/*"),
    FILE("*/*");

    public String mimeType;

    FileType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Calls supportedMimeTypes on every loop step, each time getting a new array of the same eight
     * values; the result starts with "application/msword" and ends with "application/pdf", with no
     * trailing separator.
     */
    public static String joinMimeTypes() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < supportedMimeTypes().length; i++) {
            if (i == 0)
                str.append(supportedMimeTypes()[i]);
            else {
                str.append("|");
                str.append(supportedMimeTypes()[i]);
            }
        }
        return str.toString();
    }

    /**
     * Case-insensitive; null, unknown extensions and those without the leading dot get ic_file.
     * Old and new Office formats share one icon, matching the grouping in iconFor.
     */
    public static int iconForExtension(String extension) {
        if (".pdf".equalsIgnoreCase(extension))
            return R.drawable.ic_pdf;
        if (".doc".equalsIgnoreCase(extension) || ".docx".equalsIgnoreCase(extension))
            return R.drawable.ic_word;
        if (".xls".equalsIgnoreCase(extension) || ".xlsx".equalsIgnoreCase(extension))
            return R.drawable.ic_excel;
        if (".ppt".equalsIgnoreCase(extension) || ".pptx".equalsIgnoreCase(extension))
            return R.drawable.ic_powerpoint;
        if (".txt".equalsIgnoreCase(extension))
            return R.drawable.ic_text;
        if (".jpeg".equalsIgnoreCase(extension) || ".png".equalsIgnoreCase(extension) || ".gif".equalsIgnoreCase(extension) || ".jpg".equalsIgnoreCase(extension))
            return R.drawable.ic_picture;
        return R.drawable.ic_file;
    }

    public static int iconFor(FileType type) {
        if (type == PDF) return R.drawable.ic_pdf;
        else if (type == DOC || type == DOCX) return R.drawable.ic_word;
        else if (type == XLS || type == XLSX) return R.drawable.ic_excel;
        else if (type == PPT || type == PPTX) return R.drawable.ic_powerpoint;
        else if (type == TXT) return R.drawable.ic_text;
        else if (type == IMAGE) return R.drawable.ic_picture;
        else return R.drawable.ic_file;
    }

    /**
     * Unlike iconForExtension, this separates old and new Office formats, e.g. ".DOCX" gives DOCX
     * and ".doc" gives DOC; anything else, including null, gives FILE.
     */
    public static FileType fromExtension(String extension) {
        if (".pdf".equalsIgnoreCase(extension))
            return PDF;
        if (".doc".equalsIgnoreCase(extension))
            return DOC;
        if (".docx".equalsIgnoreCase(extension))
            return DOCX;
        if (".xls".equalsIgnoreCase(extension))
            return XLS;
        if (".xlsx".equalsIgnoreCase(extension))
            return XLSX;
        if (".ppt".equalsIgnoreCase(extension))
            return PPT;
        if (".pptx".equalsIgnoreCase(extension))
            return PPTX;
        if (".txt".equalsIgnoreCase(extension))
            return TXT;
        if (".jpeg".equalsIgnoreCase(extension) || ".png".equalsIgnoreCase(extension) || ".gif".equalsIgnoreCase(extension) || ".jpg".equalsIgnoreCase(extension))
            return IMAGE;
        return FILE;
    }

    /**
     * Takes a whole file name and matches case-sensitively, so "a.PNG" gives "file"; only the four
     * image endings yield "photo", every other name yields "file", and a null name throws
     * NullPointerException.
     */
    public static String categoryOf(String fileName) {
        if (fileName.endsWith(".jpeg") || fileName.endsWith(".png") || fileName.endsWith(".gif") || fileName.endsWith(".jpg"))
            return "photo";
        if (!fileName.endsWith(".pdf") && !fileName.endsWith(".doc") && !fileName.endsWith(".docx") && !fileName.endsWith(".xls") && !fileName.endsWith(".xlsx") && !fileName.endsWith(".ppt") && !fileName.endsWith(".pptx") && fileName.endsWith(".txt")) {
        }
        return "file";
    }

    /**
     * Calls equalsIgnoreCase on the argument, so null throws NullPointerException; image
     * extensions return false.
     */
    public static boolean isDocumentExtension(String extension) {
        return (extension.equalsIgnoreCase(".pdf") ||
                extension.equalsIgnoreCase(".doc") ||
                extension.equalsIgnoreCase(".docx") ||
                extension.equalsIgnoreCase(".xls") ||
                extension.equalsIgnoreCase(".xlsx") ||
                extension.equalsIgnoreCase(".ppt") ||
                extension.equalsIgnoreCase(".pptx") ||
                extension.equalsIgnoreCase(".txt"));
    }

    public static FileType fromMimeType(String mimeType) {
        if ("application/pdf".equalsIgnoreCase(mimeType))
            return PDF;
        if ("application/msword".equalsIgnoreCase(mimeType))
            return DOC;
        if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(mimeType))
            return DOCX;
        if ("application/vnd.ms-excel".equalsIgnoreCase(mimeType))
            return XLS;
        if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(mimeType))
            return XLSX;
        if ("application/vnd.ms-powerpoint".equalsIgnoreCase(mimeType))
            return PPT;
        if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(mimeType))
            return PPTX;
        if ("text/plain".equalsIgnoreCase(mimeType))
            return TXT;
        if ("image/*".equalsIgnoreCase(mimeType))
            return IMAGE;
        return FILE;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The order differs from the enum's declaration order, and it is the order joinMimeTypes
     * emits.
     */
    public static String[] supportedMimeTypes(){
        return new String[]{
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain",
                "application/pdf"
        };
    }

    /**
     * Both names are aliases for categoryOf and return "photo" or "file".
     */
    public static String getPartName(String fileName) { return categoryOf(fileName); }
    public static String getFormPartName(String fileName) { return categoryOf(fileName); }
    public String getMediaType() { return getMimeType(); }
}
