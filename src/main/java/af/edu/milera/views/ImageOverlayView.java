/*
 * Overlay layout with a description line and a share button. Each constructor inflates
 * view_image_overlay and wires the button. Tapping the button sends the current shareText as a
 * plain-text ACTION_SEND intent, so setShareText must be called before the tap for the intent to
 * carry text.
 */
package af.edu.milera.views;

import af.edu.milera.R;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageOverlayView extends RelativeLayout {

    public String shareText;
    public TextView descriptionView;

    public ImageOverlayView(Context context) {
        super(context);
        initViews();
    }

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ImageOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Runs from every constructor, so descriptionView is set before setDescription can be called.
     */
    public final void initViews() {
        View view = inflate(getContext(), R.layout.view_image_overlay, this);
        descriptionView = (TextView)view.findViewById(R.id.tvDescription);
        // The listener goes through the static shareFrom, which calls share on this overlay.
        view.findViewById(R.id.btnShare).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                shareFrom(ImageOverlayView.this);
            }
        });
    }

    public static void shareFrom(ImageOverlayView imageOverlayView) {
        imageOverlayView.share();
    }

    /**
     * The intent is started directly from the view's context, not wrapped in a chooser.
     */
    public final void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        getContext().startActivity(shareIntent);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }
}
