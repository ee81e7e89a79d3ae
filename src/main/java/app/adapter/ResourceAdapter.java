/*
 * Shows a list of question bundles in a RecyclerView with two row kinds: bundles the user is not
 * subscribed to get a priced row with a download button, and subscribed ones get a row that starts
 * a new test or opens the form. Taps become Volley POST requests built by RequestFactory against
 * the API base held by PrefManager: one subscribes to or buys a bundle, the other creates an exam.
 * A shared TypeFilterState holds in-flight flags that keep each kind of request to one at a time.
 * It also holds the typeItems and typeFilters lists, which a successful subscription updates along
 * with this adapter's own items. After a subscription succeeds the row is rebound, and because its
 * view type follows isSubscribed it is redrawn with the subscribed layout.
 */
package app.adapter;

import af.edu.milera.R;
import af.edu.milera.activities.Questions2Activity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.activities.TestActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.date.CalendarDate;
import app.model.QuestionBundle;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.TypeFilterState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LayoutInflater inflater;
    public String logTag;
    /**
     * Class passed to the crash logger when building the exam request's parameters fails; every
     * other failure here is logged against ResourcesActivity.
     */
    public Class logClass;
    public Context context;
    public Activity activity;
    /**
     * Starts empty, so getItemCount returns 0 until setItems supplies data.
     */
    public List<QuestionBundle> items = new ArrayList<>();
    /**
     * One Snackbar is shared by every credit, retry and network message this adapter shows.
     */
    public Snackbar snackbar;
    /**
     * Both request methods add to this queue, and each request is tagged with logTag so the queue
     * can cancel all of them together by that tag.
     */
    public RequestQueue requestQueue;
    public PrefManager prefs;
    /**
     * Shared with the screen: holds the hasTypeB and creatingExam in-flight flags and the
     * typeItems and typeFilters lists that are kept in step with items after a subscription.
     */
    public TypeFilterState state;

    public ResourceAdapter(Context context, PrefManager prefs, Snackbar snackbar, TypeFilterState state,
                           RequestQueue requestQueue, Class logClass, String logTag) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // This cast throws a ClassCastException unless the context passed in is an Activity; the
        // activity is used to read strings and to start TestActivity and Questions2Activity.
        this.activity = (Activity) context;
        this.snackbar = snackbar;
        this.logTag = logTag;
        this.state = state;
        this.logClass = logClass;
        this.requestQueue = requestQueue;
        this.prefs = prefs;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Unsubscribed bundles are type 0 and subscribed ones type 1. onCreateViewHolder relies on
        // these same numbers to pick the layout, so a change in isSubscribed moves the row to the
        // other layout on its next bind.
        if (items.get(position).isSubscribed()) {
            return 1;
        } else
            return 0;
    }

    public void setItems(List<QuestionBundle> items) {
        // Keeps the caller's list reference instead of a copy, then redraws every row because no
        // difference between old and new lists is computed.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * @param purchase true when the bundle is being bought, false when it is already bought
     */
    public final void subscribeToBundle(final QuestionBundle item, final int position, boolean purchase) {
        // hasTypeB works as an in-flight lock: a second tap while a subscription request is
        // pending is ignored. The flag is cleared first thing in the response callback, for both
        // success and error.
        if (!state.hasTypeB) {
            state.hasTypeB = true;
            JSONObject params = new JSONObject();
            try {
                params.put("user_id", prefs.getUserId());
                params.put("bundle_id", item.getId());
            } catch (JSONException e) {
                Milera.getInstance().logException(ResourcesActivity.class, e);
                Log.e(logTag, "getQuestionBundles: " + e.getMessage(), e);
            }

            // POSTs to the API base plus subscribeBundle. The callback gets either a response
            // string or a Volley error, and purchase decides how a success is applied and which
            // message a failed one shows.
            Request request = RequestFactory.postJsonRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "subscribeBundle",
                    params.toString(),
                    (response, volleyError) -> {
                        state.hasTypeB = false;
                        if (response != null) {
                            Log.d(logTag, "onResponse: " + response);
                            // Buying path: a success marks the bundle both bought and subscribed
                            // everywhere it appears, and success false is reported as not enough
                            // credit.
                            if (purchase) {
                                try {
                                    JSONObject jResponse = new JSONObject(response);
                                    if (jResponse.getBoolean("success")) {
                                        // position is the adapter position read when the user
                                        // tapped, so it indexes the list as it was at that moment;
                                        // the loops below find entries in the shared state lists
                                        // by id, not by object identity.
                                        QuestionBundle bundle = items.get(position);
                                        if (bundle != null) {
                                            // Only the first entry with a matching id in each list
                                            // is updated, because each loop breaks after its first
                                            // hit.
                                            for (QuestionBundle bundle1 : state.typeItems) {
                                                if (bundle.getId().equals(bundle1.getId())) {
                                                    bundle1.setBought(true);
                                                    bundle1.setSubscribed(true);
                                                    break;
                                                }
                                            }
                                            for (QuestionBundle bundle1 : state.typeFilters) {
                                                if (bundle.getId().equals(bundle1.getId())) {
                                                    bundle1.setBought(true);
                                                    bundle1.setSubscribed(true);
                                                    break;
                                                }
                                            }
                                            bundle.setSubscribed(true);
                                            bundle.setBought(true);
                                        }
                                        // Rebinding now reports view type 1 for this row, so it is
                                        // redrawn with the subscribed layout.
                                        if (getItemCount() > position)
                                            notifyItemChanged(position);
                                    } else {
                                        snackbar.setText(R.string.not_enough_credit);
                                        snackbar.show();
                                    }
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(ResourcesActivity.class, e);
                                    Log.d(logTag, "onReceive: " + e.getMessage(), e);
                                    snackbar.setText(R.string.retry);
                                    snackbar.show();
                                    // -1 is RecyclerView.NO_POSITION, which getAdapterPosition
                                    // returns when the row was no longer bound at tap time;
                                    // otherwise the row is redrawn from its unchanged data.
                                    if (getItemCount() > position && position != -1)
                                        notifyItemChanged(position);
                                }
                            } else {
                                // Already-bought path: a success sets only the subscribed flag and
                                // leaves bought as it is. The adapter's own bundle is marked only
                                // when its id is also found in typeItems or typeFilters.
                                try {

                                    JSONObject jResponse = new JSONObject(response);
                                    if (jResponse.getBoolean("success")) {
                                        // Here the index is checked against the list size before
                                        // get, so a list that has shrunk since the tap skips the
                                        // update.
                                        if (items.size() > position) {
                                            QuestionBundle bundle = items.get(position);
                                            if (bundle != null) {
                                                for (QuestionBundle bundle1 : state.typeItems) {
                                                    if (bundle.getId().equals(bundle1.getId())) {
                                                        bundle1.setSubscribed(true);
                                                        bundle.setSubscribed(true);
                                                        break;
                                                    }
                                                }

                                                for (QuestionBundle bundle1 : state.typeFilters) {
                                                    if (bundle.getId().equals(bundle1.getId())) {
                                                        bundle1.setSubscribed(true);
                                                        bundle.setSubscribed(true);
                                                        break;
                                                    }
                                                }
                                            }
                                            // The redraw uses the subscribed layout and so
                                            // replaces the progress bar that the tap made visible.
                                            if (getItemCount() > position)
                                                notifyItemChanged(position);
                                        }
                                    } else {
                                        // In this path a false success shows the generic network
                                        // message, not the credit one.
                                        snackbar.setText(R.string.network_problem_try_again);
                                        snackbar.show();
                                    }
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(ResourcesActivity.class, e);
                                    Log.d(logTag, "onReceive: " + e.getMessage(), e);
                                    snackbar.setText(R.string.network_problem_try_again);
                                    snackbar.show();
                                    if (getItemCount() > position && position != -1)
                                        notifyItemChanged(position);
                                }
                            }
                        } else if (volleyError != null) {
                            // On a network error the row is rebound from its unchanged data, and
                            // updatePriceView then hides the progress bar. The error text is sent
                            // both to the app logger and to logcat.
                            if (getItemCount() > position && position != -1)
                                notifyItemChanged(position);
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                            Milera.getInstance().logError(ResourcesActivity.class, AppUtils.volleyErrorToString(logTag, volleyError));
                            Log.d(logTag, "onErrorResponse: " + AppUtils.volleyErrorToString(logTag, volleyError));
                        }
                    }
            );
            request.setTag(logTag);
            requestQueue.add(request);
        }
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The item is captured at bind time for the click handlers, while positions are read again
        // at click time through getAdapterPosition.
        final QuestionBundle item = items.get(position);
        // PaidResourceHolder rows come from view type 0, that is, bundles the user is not yet
        // subscribed to.
        if (holder instanceof PaidResourceHolder) {
            final PaidResourceHolder myHolder = (PaidResourceHolder) holder;
            myHolder.title.setText(AppUtils.normalizeText(item.getTitle()));
            myHolder.text.setText(AppUtils.normalizeText(item.getDescription()));

            // The icon is center-cropped and then given 4 dp rounded corners converted to pixels.
            // Glide caches both the source and the transformed image on disk and shows
            // ic_resources if loading fails; with no icon URL, no load is started.
            if (item.getIconUrl() != null) {
                Log.d(logTag, "onBindViewHolder: iconUrl: " + item.getIconUrl());
                com.bumptech.glide.request.BaseRequestOptions options = new RequestOptions()
                        .transform(
                                new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                new RoundedCorners((int) AppUtils.dpToPx(context, 4f))
                        )
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                com.bumptech.glide.Glide
                        .with(context)
                        .load(item.getIconUrl())
                        .apply(options.error(R.drawable.ic_resources))
                        .into(myHolder.image);
            }

            // The updated timestamp is cut to the start of its day before formatting, so the label
            // shows a date without a time.
            final CalendarDate date =
                    AppUtils.createDate(AppUtils.getStartOfDay(item.getUpdated()));
            myHolder.lastUpdated.setText(context.getString(R.string.last_updated, AppUtils.formatDate(date)));
            // Initialize the price view with the item's price
            updatePriceView(myHolder, item.isBought(), item.getPrice());

            // Draw new status.
            updateNewBadge(item, myHolder);

            // Bought bundles skip the confirmation and only subscribe, keeping the progress bar
            // visible until the response rebinds the row. Unbought ones ask first, with the price
            // inserted under Locale.ENGLISH so the number format does not follow the device
            // locale.
            myHolder.downloadButton.setOnClickListener(view -> {
                if (item.isBought()) {
                    myHolder.downloadProgress.setVisibility(View.VISIBLE);
                    // The position is read at click time, so it reflects any moves since binding,
                    // and it is -1 if the row is no longer bound.
                    subscribeToBundle(item, myHolder.getAdapterPosition(), false);
                } else {
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
                    builder.setTitle(R.string.download_form);
                    builder.setMessage(String.format(Locale.ENGLISH,
                            context.getString(R.string.do_you_want_to_buy_this_form),
                            item.getPrice()));
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        subscribeToBundle(item, myHolder.getAdapterPosition(), true);
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                    builder.show();
                }
            });
        } else {
            // Subscribed rows (view type 1) offer two actions: starting a new test or opening the
            // bundle in Questions2Activity.
            final ResourceHolder myHolder = (ResourceHolder) holder;
            myHolder.title.setText(AppUtils.normalizeText(item.getTitle()));
            myHolder.text.setText(AppUtils.normalizeText(item.getDescription()));
            if (item.getIconUrl() != null) {
                com.bumptech.glide.request.BaseRequestOptions options = new RequestOptions()
                        .transform(
                                new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                new RoundedCorners((int) AppUtils.dpToPx(context, 4f))
                        )
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                com.bumptech.glide.Glide
                        .with(context)
                        .load(item.getIconUrl())
                        .apply(options.error(R.drawable.ic_resources))
                        .into(myHolder.image);
            }
            final CalendarDate date =
                    AppUtils.createDate(AppUtils.getStartOfDay(item.getUpdated()));
            myHolder.lastUpdated.setText(activity.getString(R.string.last_updated, AppUtils.formatDate(date)));
            // startNewTest receives the click-time position and uses it only to check that the
            // list still reaches that index before opening the test.
            myHolder.newTestButton.setOnClickListener(view -> startNewTest(myHolder.getAdapterPosition(), item));

            // Passes the whole bundle as a Parcelable under questionSource together with type 2,
            // wrapped in an inner Bundle stored as the mBundle extra.
            myHolder.viewFormButton.setOnClickListener(view -> {
                Intent intent = new Intent(activity, Questions2Activity.class);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("questionSource", item);
                mBundle.putInt("type", 2);
                intent.putExtra("mBundle", mBundle);
                activity.startActivity(intent);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates layout 1, which has the price and download views; any other type
        // inflates layout 2. Each holder looks up only the views of its own layout.
        if (viewType == 0) {
            View itemView = inflater.inflate(R.layout.list_item_resource_1, parent, false);
            return new PaidResourceHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.list_item_resource_2, parent, false);
            return new ResourceHolder(itemView);
        }
    }

    /**
     * Both branches hide the download progress, so any rebind ends a progress display. When
     * unbought, the price is shown as plain text through %s with the coin icon on its left: 12.5
     * gives "12.5" and 10 gives "10.0". When bought, the icon is removed and the free label is
     * shown, which also clears what a recycled view showed before.
     */
    public final void updatePriceView(PaidResourceHolder myHolder, boolean isBought, double price) {
        if (!isBought) {
            myHolder.downloadProgress.setVisibility(View.GONE);
            myHolder.price.setText(String.format(Locale.ENGLISH, "%s", price));
            Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.mcoin);
            myHolder.price.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            myHolder.downloadProgress.setVisibility(View.GONE);
            myHolder.price.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            myHolder.price.setText(R.string.free);
        }
    }

    /**
     * Shows the new badge when AppUtils.daysBetween counts 20 or fewer days from the bundle's
     * updated time to now; a count of 20 shows it and a count of 21 hides it.
     */
    public final void updateNewBadge(QuestionBundle item, PaidResourceHolder myHolder) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getUpdated());
        final int daysBetween = AppUtils.daysBetween(calendar.getTime(), Calendar.getInstance().getTime());
        if (daysBetween <= 20) {
            myHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            myHolder.newBadge.setVisibility(View.GONE);
        }
    }

    /**
     * creatingExam stops a second exam request from starting while one is pending. It is set
     * through setCreatingExam and cleared at the start of the response callback.
     */
    public final void startNewTest(final int position, QuestionBundle item) {
        if (!state.creatingExam) {
            state.setCreatingExam(true);
            JSONObject params = new JSONObject();
            try {
                params.put("user_id", prefs.getUserId());
                params.put("ref_id", item.getId());
                params.put("title", item.getTitle());
                params.put("description", item.getDescription());
                // The type and question count are fixed at 3 and 20 for every exam created here,
                // and ref_id ties the exam to the bundle's id.
                params.put("type", 3);
                params.put("total_question", 20);

                Log.d(logTag, "createNewTest: params: " + params.toString());
            } catch (JSONException e) {
                Milera.getInstance().logException(logClass, e);
                Log.e(logTag, "createNewTest: " + e.getMessage(), e);
            }

            // POSTs to the API base plus exam. A success that carries data opens TestActivity with
            // that data object, serialised as a string under data, inside the mBundle extra.
            Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance())
                            .getApi() + "exam", params.toString(),
                    (response, volleyError) -> {
                        state.setCreatingExam(false);
                        if (response != null) {
                            Log.d(logTag, "onResponse: " + response);
                            try {
                                JSONObject jResponse = new JSONObject(response);
                                if (jResponse.getBoolean("success") && jResponse.has("data")) {
                                    Intent intent = new Intent(activity, TestActivity.class);
                                    Bundle mBundle = new Bundle();
                                    // The test opens only if the list still has more entries than
                                    // position; otherwise the success is dropped with no message.
                                    if (items.size() > position) {
                                        mBundle.putString("data", jResponse.getJSONObject("data").toString());
                                        intent.putExtra("mBundle", mBundle);
                                        activity.startActivity(intent);
                                    }
                                } else {
                                    // A false success and a missing data key both lead to the long
                                    // network message.
                                    snackbar.setText(R.string.network_problem_try_again);
                                    // Setting LENGTH_LONG changes the shared snackbar, so later
                                    // messages from subscribeToBundle also stay on screen for the
                                    // long duration.
                                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            } catch (JSONException e) {
                                // A malformed response shows the message with whatever duration
                                // the shared snackbar already has.
                                Milera.getInstance().logException(ResourcesActivity.class, e);
                                Log.d(logTag, "onReceive: " + e.getMessage(), e);

                                snackbar.setText(R.string.network_problem_try_again);
                                snackbar.show();
                            }
                        } else if (volleyError != null) {
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.setDuration(Snackbar.LENGTH_LONG);
                            snackbar.show();
                            Milera.getInstance().logError(ResourcesActivity.class,
                                    AppUtils.volleyErrorToString(logTag, volleyError));
                            Log.d(logTag, "onErrorResponse: " + AppUtils.volleyErrorToString(logTag, volleyError));
                        }
                    }
            );
            request.setTag(logTag);
            requestQueue.add(request);
        }
    }

    /**
     * Row for subscribed bundles, built from layout 2; its views are looked up once here so that
     * later binds reuse them.
     */
    public class ResourceHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title, text, lastUpdated;
        public ImageView newTestButton, viewFormButton;

        public ResourceHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivImage);
            newTestButton = (ImageView) itemView.findViewById(R.id.ivNewTest);
            viewFormButton = (ImageView) itemView.findViewById(R.id.ivViewForm);
            title = (TextView) itemView.findViewById(R.id.tvTitle);
            text = (TextView) itemView.findViewById(R.id.tvText);
            lastUpdated = (TextView) itemView.findViewById(R.id.tvLastUpdatedDate);
        }
    }

    /**
     * Row for unsubscribed bundles, built from layout 1. It adds the price text, download button,
     * progress bar and new badge that updatePriceView and updateNewBadge drive.
     */
    public class PaidResourceHolder extends RecyclerView.ViewHolder {
        public ImageView image, downloadButton;
        public TextView title, text, price, lastUpdated;
        public TextView newBadge;
        public ProgressBar downloadProgress;

        public PaidResourceHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivImage);
            price = (TextView) itemView.findViewById(R.id.tvPriceForm);
            downloadButton = (ImageView) itemView.findViewById(R.id.ivDownloadForm);
            // The progress bar becomes visible on a download tap for an already-bought bundle and
            // is hidden by every updatePriceView call.
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.pbDownload);
            title = (TextView) itemView.findViewById(R.id.tvTitle);
            text = (TextView) itemView.findViewById(R.id.tvText);
            lastUpdated = (TextView) itemView.findViewById(R.id.tvLastUpdatedDate);
            newBadge = (TextView) itemView.findViewById(R.id.tvNewForm);
        }
    }
}
