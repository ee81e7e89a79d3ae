/*
 * Shows a static about page in a WebView, fetching its HTML over Volley and keeping it in a
 * ToggleState ViewModel so that a recreated activity can render it without another request.
 * onCreate sets up the toolbar, the request queue and the ViewModel, then either requests the text
 * or renders what the ViewModel already holds. A successful response stores the data field as
 * aboutUs, sets enabled and hands off to onAboutUsLoaded. The spinner is hidden by the
 * WebViewClient when the page finishes, or directly on a parse or network error. A connectivity
 * observer retries while enabled is still false, and onStop cancels pending requests by tag.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.airbnb.lottie.LottieAnimationView;

import app.shared.core.ViewIds;
import app.network.ConnectivityLiveData;
import app.network.RequestFactory;
import app.network.VolleySingleton;
import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;
import app.viewmodel.ToggleState;

import java.util.HashMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONObject;

public final class AboutUsActivity extends BaseLanguageActivity {
    public final String TAG = AboutUsActivity.class.getSimpleName();

    /**
     * Holds aboutUs and the enabled flag; enabled becomes true only after a response is parsed, so
     * it means content is available.
     */
    public ToggleState viewModel;
    public WebView webView;
    public RequestQueue requestQueue;

    /**
     * Shows the spinner, builds a request for the base API address plus getStatic/1, and enqueues
     * it tagged with TAG. The callback gets either a response string or an error. A response must
     * be JSON with a string field named data; otherwise getString throws, and the catch hides the
     * spinner and logs the failure.
     */
    public final void requestAboutUs() {
        LottieAnimationView pbProgress = (LottieAnimationView) findCachedView(ViewIds.pbProgress);

        if (pbProgress != null) {
            pbProgress.setVisibility(View.VISIBLE);
        }

        PrefManager prefManager = PrefManager.getInstance(Milera.getInstance());

        Request strReq = RequestFactory.getRequest(prefManager.getApi() + "getStatic/" + 1, (response, error) -> {
            if (response != null) {
                Log.d(TAG, response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (viewModel != null) {
                        viewModel.aboutUs = json.getString("data");
                    }
                    if (viewModel != null) {
                        viewModel.enabled = true;
                    }

                    // The spinner stays visible here; it is hidden once the WebView reports that
                    // the page has finished.
                    onAboutUsLoaded();
                } catch (final Exception e) {
                    LottieAnimationView pbProgress1 = (LottieAnimationView) findCachedView(ViewIds.pbProgress);
                    if (pbProgress1 != null) {
                        pbProgress1.setVisibility(View.GONE);
                    }
                    Milera.getInstance().logException(AboutUsActivity.class, e);
                    Log.e(TAG, "onResponse: " + e.getMessage(), e);
                }
            } else if (error != null) {
                LottieAnimationView pbProgress1 = (LottieAnimationView) findCachedView(ViewIds.pbProgress);
                if (pbProgress1 != null) {
                    pbProgress1.setVisibility(View.GONE);
                }
                String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                Milera.getInstance().logError(AboutUsActivity.class, errorMessage);

                Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
            }
        });
        // Tagging with TAG lets onStop cancel this request if the activity stops before the reply
        // arrives.
        if (requestQueue != null) {
            strReq.setTag(TAG);
            requestQueue.add(strReq);
        }
    }

    public final ToggleState getViewModel() {
        return viewModel;
    }

    /**
     * Loads nothing when aboutUs is null. The charset is given as the encoding argument.
     */
    public final void onAboutUsLoaded() {
        // A null baseUrl makes the WebView use about:blank as its base, so relative links in the
        // HTML do not resolve against the API host.
        String aboutUsData = AppUtils.getHtmlData(viewModel != null ? viewModel.aboutUs : null);
        if (viewModel != null && viewModel.aboutUs != null) {
            if (webView != null) {
                webView.loadDataWithBaseURL(null, aboutUsData, "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = (Toolbar) findCachedView(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        VolleySingleton volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        viewModel = new ViewModelProvider(this).get(ToggleState.class);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            webView = findViewById(R.id.wbAboutUs);
        } else {
            webView = findViewById(R.id.wbAboutUs);
        }
        // After recreation the ViewModel still holds the earlier text, so when enabled is true it
        // is rendered instead of being requested again.
        if (!viewModel.enabled) {
            requestAboutUs();
        } else {
            onAboutUsLoaded();
        }
        try {
            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        LottieAnimationView pbProgress = (LottieAnimationView) findCachedView(ViewIds.pbProgress);
                        if (pbProgress != null) {
                            pbProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "", e);
        }

        (new ConnectivityLiveData(this)).observe(this, (Observer<Boolean>) isConnected -> {
            // Retries only while no content has been loaded; once enabled is set, later
            // connectivity changes are ignored.
            if (!viewModel.enabled) {
                if (isConnected) {
                    AboutUsActivity.this.requestAboutUs();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the same TAG that was passed to strReq.setTag, so the two values must stay equal.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    public HashMap viewCache;

    // Looks each view up once and keeps it by id.
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        // Keys are autoboxed Integer ids. A null lookup result is stored too, but because get then
        // returns null, the view is searched again on the next call.
        View cachedView = (View) viewCache.get(viewId);
        if (cachedView == null) {
            cachedView = findViewById(viewId);
            viewCache.put(viewId, cachedView);
        }
        return cachedView;
    }
}
