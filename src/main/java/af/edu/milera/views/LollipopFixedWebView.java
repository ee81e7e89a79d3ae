/*
 * WebView whose constructors all lead to the four-argument one. That constructor gives the
 * superclass a context made by createConfigurationContext from an empty Configuration, in place of
 * the caller's own context.
 */
package af.edu.milera.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WebView created with a fresh configuration context, as a fix for Lollipop.
 */
@TargetApi (Build.VERSION_CODES.LOLLIPOP)
public final class LollipopFixedWebView extends WebView {

	public LollipopFixedWebView(
			@NotNull final Context context,
			@Nullable final AttributeSet attrs,
			final int defStyleAttr,
			final int defStyleRes

	) {
		// The four-argument WebView constructor exists from API 21, which matches the TargetApi
		// annotation.
		super(context.createConfigurationContext(new Configuration()), attrs, defStyleAttr, defStyleRes);
	}

	public LollipopFixedWebView(@NotNull final Context context) {
		// Missing arguments are passed on as null attributes, style attribute 0 and style resource
		// 0.
		this(context, null);
	}

	public LollipopFixedWebView(@NotNull final Context context, @Nullable final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LollipopFixedWebView(@NotNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}
}
