package app.loaders;

import android.content.Context;

import app.loader.MediaLoader;

/**
 * The gallery image loader of ImagePickerDialog: the same loader as MediaLoader.
 */
public class GalleryImagesLoader extends MediaLoader {

    public GalleryImagesLoader(Context context) {
        super(context);
    }
}
