/*
 * Tells the keyboard, each time it connects, that this field accepts PNG, GIF, JPEG and WebP
 * content. It wraps the InputConnection so that committed content is passed to the listener. The
 * wrapper returns true only when a listener is set and, where the keyboard asks for it, read
 * permission on the content could be taken.
 */
package af.edu.milera.views.textView;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * An EditText that tells the keyboard it takes images (stickers, GIFs) and hands each committed
 * image to its KeyBoardInputCallbackListener.
 */
public class MEditText extends AppCompatEditText {

    public interface KeyBoardInputCallbackListener {
        /** An image the keyboard committed; read permission is already granted. */
        void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);

        /** A sticker picked by its path. */
        void onStickerInput(String path);
    }

    /**
     * The MIME types written into EditorInfo, so the keyboard offers only content of these kinds.
     */
    public static final String[] IMAGE_MIME_TYPES = {"image/png", "image/gif", "image/jpeg", "image/webp"};

    public KeyBoardInputCallbackListener keyBoardInputCallbackListener;

    public MEditText(Context context) {
        super(context);
    }

    public MEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyBoardInputCallbackListener(KeyBoardInputCallbackListener listener) {
        keyBoardInputCallbackListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // With no connection there is nothing to wrap, and no content types are advertised.
        if (inputConnection == null)
            return null;
        EditorInfoCompat.setContentMimeTypes(outAttrs, IMAGE_MIME_TYPES);
        return InputConnectionCompat.createWrapper(inputConnection, outAttrs, (inputContentInfo, flags, opts) -> {
            // Returning false reports the content as not taken.
            if (keyBoardInputCallbackListener == null)
                return false;
            // From API 25 the keyboard can ask the app to take read access to the content URI.
            // That access is requested before the listener sees the content, and a failure rejects
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }
            // Returning true reports the content as consumed.
            keyBoardInputCallbackListener.onCommitContent(inputContentInfo, flags, opts);
            return true;
        });
    }
}
