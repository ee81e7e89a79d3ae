package app.download.utils;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {

    /** "application/pdf; charset=x" gives "pdf"; null when the type is unknown. */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) return null;
        String type = mimeType.split(";")[0].trim().toLowerCase();
        switch (type) {
            case "application/pdf": return "pdf";
            case "application/msword": return "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            case "application/vnd.ms-excel": return "xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
            case "application/vnd.ms-powerpoint": return "ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
            case "application/zip": return "zip";
            case "text/plain": return "txt";
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/gif": return "gif";
            case "audio/mpeg": return "mp3";
            case "video/mp4": return "mp4";
            default: return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
    }
}
