/*
 * Text view whose only constructor wraps the context in the FollowersTextView style, so the style
 * applies without any XML attribute. With no AttributeSet constructor, it is created in code.
 */
package af.edu.milera.views;

import af.edu.milera.R;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

public class MoreFollowersTextView extends AppCompatTextView {
    public MoreFollowersTextView(Context context) {
        super(new ContextThemeWrapper(context, R.style.FollowersTextView));
    }
}
