/*
 * Holds the sticker upload folder URL, computed once from the stored server URL when the class is
 * first initialized.
 */
package app.network;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

public class StickerUrls {

    public static final String stickerUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + "public/uploads/sticker/";
    public static final String BASE_URL = stickerUrl;
}
