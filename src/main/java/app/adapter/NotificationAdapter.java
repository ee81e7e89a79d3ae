/*
 * Shows a list of ActivityNotification items in a RecyclerView and turns taps on each row into
 * server requests or screen changes. The adapter picks one of two row layouts from each
 * notification's type value, and NotificationViewHolder.bind fills the title, image, text,
 * buttons, price and card colour before wiring the click listeners. Those listeners call the
 * static helpers, which forward to instance methods. These methods build JSON bodies, queue Volley
 * requests on the shared RequestQueue under the adapter's tag and, on success, update the item in
 * notifications and pass it to the FeedState by position. FeedState also holds the
 * isFollowPending, isFetchingExam and isSubscribing flags, which stop a second request of the same
 * kind while one is outstanding. The constructor's Context must be an Activity, because it is cast
 * to one and later used to start and finish screens.
 */
package app.adapter;

import af.edu.milera.R;
import af.edu.milera.activities.ChallengeResultActivity;
import af.edu.milera.activities.ExamResultDetailsActivity;
import af.edu.milera.activities.OfflineChallengeActivity;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.ProfileActivity;
import af.edu.milera.activities.Questions2Activity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.activities.UserProfileActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.model.ActivityNotification;
import app.model.Exam;
import app.model.NotificationType;
import app.model.Question;
import app.model.QuestionBundle;
import app.model.UserProfile2;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.FeedState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the notification list. Rows are bound from notifications by position. Each request
 * callback later looks the item up again by the position it was handed, changes it and passes it
 * to adapterState.replaceCategory.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Starts as an empty list so getItemCount works before setNotifications is first called;
     * setNotifications then replaces the reference with the caller's list.
     */
    public List<ActivityNotification> notifications = new ArrayList<>();
    public final LayoutInflater inflater;
    public Activity activity;
    public Context context;
    /**
     * Shared snackbar whose text is replaced just before each show in the reject, subscribe and
     * retry paths; this adapter only sets its text and shows it.
     */
    public Snackbar snackbar;
    /**
     * Used both as the log tag and as the Volley request tag set on every request before it is
     * queued.
     */
    public String tag;
    /**
     * Shared with the screen that owns the adapter. It holds the pending-request flags read by
     * toggleFollow, showExamResult, showChallengeExamResult and subscribeBundle, and it receives
     * each changed item through replaceCategory.
     */
    public FeedState adapterState;
    /**
     * Supplies the logged-in user's id and language name, which go into request bodies and are
     * compared against ids in getRightIntent and showChallengeExamResult.
     */
    public PrefManager prefManager;
    /**
     * Class handed to the application singleton's logException and logError in most failure paths
     * of the request methods.
     */
    public Class errorReportClass;
    /**
     * Every request built here is tagged with tag before being added, so the owner of the queue
     * can cancel this adapter's requests with that tag.
     */
    public RequestQueue requestQueue;

    /**
     * The context is stored twice, once as Context and once cast to Activity, so a non-Activity
     * context fails with ClassCastException here rather than later.
     */
    public NotificationAdapter(Context context, PrefManager prefManager, Snackbar snackbar, FeedState adapterState, RequestQueue requestQueue, Class errorReportClass, String tag) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = (Activity) context;
        this.snackbar = snackbar;
        this.tag = tag;
        this.adapterState = adapterState;
        this.errorReportClass = errorReportClass;
        this.requestQueue = requestQueue;
        this.prefManager = prefManager;
    }

    /**
     * The static helpers below take the adapter explicitly and forward to its fields or instance
     * methods; the view holder's click listeners go through them.
     */
    public static Context getContext(NotificationAdapter adapter) {
        return adapter.context;
    }

    public static String getNotificationTitleFor(NotificationAdapter adapter, NotificationType type, ActivityNotification notification) {
        return adapter.getNotificationTitle(type, notification);
    }

    public static void rejectCredit(NotificationAdapter adapter, ActivityNotification notification, int position) {
        adapter.rejectCreditRequest(notification, position);
    }

    /**
     * Reached from the CHALLENGE accept button, so accepting a challenge fetches the exam through
     * showExamResult and ends in startChallenge.
     */
    public static void acceptCredit(NotificationAdapter adapter, ActivityNotification notification, int position) {
        adapter.showExamResult(notification, position);
    }

    /**
     * Reached from the CREDIT_REQUEST accept button; it answers the balance request and, on
     * success, sets status 4 on the item.
     */
    public static void acceptCreditRequestFor(NotificationAdapter adapter, ActivityNotification notification, int position) {
        adapter.acceptCreditRequest(notification, position);
    }

    /**
     * Used by the card click when a challenge row has status 1; it fetches both players' attempts
     * and opens the result screen.
     */
    public static void showChallengeResult(NotificationAdapter adapter, ActivityNotification notification, int position) {
        adapter.showChallengeExamResult(notification, position);
    }

    public static String getNotificationTextFor(NotificationAdapter adapter, NotificationType type, ActivityNotification notification) {
        return adapter.getNotificationText(type, notification);
    }

    public static String getTag(NotificationAdapter adapter) {
        return adapter.tag;
    }

    public static PrefManager getPrefManager(NotificationAdapter adapter) {
        return adapter.prefManager;
    }

    /**
     * isBought is passed through unchanged; subscribeBundle uses it only to decide which flags to
     * set on the form after a successful response.
     */
    public static void subscribeBundleFor(NotificationAdapter adapter, QuestionBundle questionBundle, int position, boolean isBought) {
        adapter.subscribeBundle(questionBundle, position, isBought);
    }

    /**
     * The position passed on is the holder's current adapter position, which the success callback
     * uses to find the item again.
     */
    public static void markReadFor(NotificationAdapter adapter, ActivityNotification notification, int position) {
        adapter.markNotificationRead(notification, position);
    }

    public static FeedState getAdapterState(NotificationAdapter adapter) {
        return adapter.adapterState;
    }

    public static void toggleFollowFor(NotificationAdapter adapter, UserProfile2 user, Button followButton) {
        adapter.toggleFollow(user, followButton);
    }

    /**
     * On success this sets status 2 on the item, which updatePriceVisibility shows as a rejected
     * challenge.
     */
    public static void rejectChallengeFor(NotificationAdapter adapter, ActivityNotification notification, int position) {
        adapter.rejectChallengeNotification(notification, position);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // NEW_FORM rows use the second layout; every other type shares the first. Both are wrapped
        // in the same SimpleViewHolder, so findViewById leaves a field null for any view id the
        // inflated layout lacks, which is why formImage and challengeStatus are null-checked
        // later.
        if (viewType == NotificationType.NEW_FORM.getValue()) {
            return new SimpleViewHolder(inflater.inflate(R.layout.list_item_notification_2, parent, false));
        }
        return new SimpleViewHolder(inflater.inflate(R.layout.list_item_notification, parent, false));
    }


    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // Skips binding when the list is null or empty; otherwise the item at position is handed
        // to bind together with the holder itself.
        if (notifications != null && notifications.size() > 0) {
            holder.bind(holder, notifications.get(position), position);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The raw int type doubles as the view type, so it must be comparable with
        // NotificationType.NEW_FORM.getValue() in onCreateViewHolder.
        return notifications.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * The only holder class onCreateViewHolder creates; bind relies on this when it casts its
     * holder argument.
     */
    public class SimpleViewHolder extends NotificationAdapter.NotificationViewHolder {
        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up every view a row may contain once at creation; the fields are reused across
     * rebinds, so each bind must set every visibility it depends on.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public TextView userName, text, date, title, price, challengeStatus;
        public ImageView userImage, formImage;
        public CardView card;
        public Button followButton, acceptButton, rejectButton;
        public ImageView showFormButton;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.tvUserName);
            userImage = itemView.findViewById(R.id.ivUserImage);
            formImage = itemView.findViewById(R.id.formImage);
            text = itemView.findViewById(R.id.tvText);
            date = itemView.findViewById(R.id.tvDate);
            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.tvPriceForm);
            challengeStatus = itemView.findViewById(R.id.tvChallengeStatus);
            card = itemView.findViewById(R.id.layoutNotification);
            followButton = itemView.findViewById(R.id.btnFollow);
            acceptButton = itemView.findViewById(R.id.btnAcceptChallenge);
            rejectButton = itemView.findViewById(R.id.btnRejectChallenge);
            showFormButton = itemView.findViewById(R.id.btnShowForm);
        }

        /**
         * Fills the row in a fixed order: date, title, image, buttons, status line, main text,
         * card colour, then listeners. updatePriceVisibility runs after updateButtons, so its
         * status-based accept and reject visibility overrides the type-based choice. For example,
         * a CHALLENGE with status 1 first gets both buttons shown and then hidden.
         */
        @SuppressLint("StringFormatMatches")
        public void bind(NotificationAdapter.NotificationViewHolder h, final ActivityNotification activityNotification, final int position) {

            if (activityNotification == null)
                return;

            // onBindViewHolder passes the holder as h, so holder.title and the unqualified fields
            // such as date point at the same row's views.
            SimpleViewHolder holder = (SimpleViewHolder) h;

            date.setText(AppUtils.getRelativeTime(NotificationAdapter.this.context, activityNotification.getUpdated()));

            //set notification title
            final NotificationType type = NotificationType.fromValue(activityNotification.getType());
            // An empty title hides the view. Only NEW_FORM, CHALLENGE, OPP_COMPLETED_CHALLENGE and
            // the three credit types get a non-empty title from getNotificationTitle.
            final String titleText = getNotificationTitle(type, activityNotification);
            if (titleText != null && !titleText.equalsIgnoreCase("")) {
                holder.title.setText(titleText);
                holder.title.setVisibility(View.VISIBLE);
            } else
                holder.title.setVisibility(View.GONE);

            // The image is reloaded on every bind, so a recycled row never keeps the previous
            // item's picture.
            loadImage(activityNotification);

            //region show follow button
            updateButtons(type, activityNotification.getUser());
            //endregion

            updatePriceVisibility(activityNotification);

            //region Setting the name
            if (activityNotification.getType() == NotificationType.NEW_FORM.getValue() && activityNotification.getForm() != null) {
                userName.setText(activityNotification.getForm().getTitle());
                text.setText(NotificationAdapter.this.context.getString(R.string.form_question_count, 160));
            } else {
                userName.setText("");
                String name = activityNotification.getUser().getName();
                // The three credit types name the user by display name; all other types use
                // getName.
                if (activityNotification.getType() == NotificationType.CREDIT_REQUEST.getValue() || activityNotification.getType() == NotificationType.CREDIT_REQUEST_REJECT.getValue() || activityNotification.getType() == NotificationType.CREDIT_REQUEST_ACCEPT.getValue())
                    name = activityNotification.getUser().getDisplayName();
                String textText;
                // An accepted credit request (status 4) uses the text alone, because
                // getNotificationText already embeds the user's display name in that string. Every
                // other row prefixes the name and a space.
                if (activityNotification.getType() == NotificationType.CREDIT_REQUEST.getValue() && activityNotification.getChallengeStatus() == 4)
                    textText = NotificationAdapter.this.getNotificationText(type, activityNotification);
                else
                    textText = name + " " + NotificationAdapter.this.getNotificationText(type, activityNotification);
                // Bolds the first occurrence of the name and then of the count. For a 4-character
                // name at the start of the text, the span covers indices 0 to 4. If the name is
                // null, contains(null) throws, and the catch falls back to setting the plain,
                // unstyled text.
                try {
                    SpannableStringBuilder str = new SpannableStringBuilder(textText);
                    if (textText.contains(name) && textText.contains(name)) {
                        str.setSpan(new StyleSpan(Typeface.BOLD), textText.indexOf(name), textText.indexOf(name) + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The count is searched as plain digits, so a count of 12 bolds the first "12"
                    // found anywhere in the sentence. A count of 0 or 1 is bolded only where such
                    // a digit appears in the text.
                    if (textText.contains("" + activityNotification.getCount()) && textText.contains("" + activityNotification.getCount())) {
                        str.setSpan(new StyleSpan(Typeface.BOLD), textText.indexOf("" + activityNotification.getCount()), textText.indexOf("" + activityNotification.getCount()) + ("" + activityNotification.getCount()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    text.setText(str);
                } catch (Exception e) {
                    Log.e(getTag(NotificationAdapter.this), "bind: " + e.getMessage(), e);
                    text.setText(textText);
                }
            }
            //endregion

            //read by me
            updateCardColor(activityNotification);

            //region Actions
            card.setOnClickListener(v -> {
                if (activityNotification.getType() == NotificationType.CHALLENGE.getValue() || activityNotification.getType() == NotificationType.OPP_COMPLETED_CHALLENGE.getValue()) {
                    // The read flag is set locally and pushed to FeedState at once, before the
                    // server answers; markNotificationRead sets it again on success. markReadFor
                    // gets the holder's current adapter position, while replaceCategory gets the
                    // position captured at bind time.
                    if (!activityNotification.isRead()) {
                        markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                        activityNotification.setRead(true);
                        getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                    }
                    // Stays empty when the notification has no exam, so the toast text is
                    // formatted with an empty title.
                    String examTitle = "";
                    if (activityNotification.getExam() != null)
                        examTitle = activityNotification.getExam().getTitle();
                    if (activityNotification.getType() == NotificationType.OPP_COMPLETED_CHALLENGE.getValue()) {
                        if (activityNotification.getChallengeStatus() == 1) {
                            showChallengeResult(NotificationAdapter.this, activityNotification, position);
                        } else {
                            Toast.makeText(getContext(NotificationAdapter.this), getContext(NotificationAdapter.this).getString(R.string.opp_rejected_challenge, examTitle), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (activityNotification.getChallengeStatus() == 1)
                            showChallengeResult(NotificationAdapter.this, activityNotification, position);
                        else if (activityNotification.getChallengeStatus() == 2) {
                            Toast.makeText(getContext(NotificationAdapter.this), R.string.this_challenge_has_been_rejected, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (activityNotification.getType() == NotificationType.CHALLENGE.getValue() && activityNotification.getChallengeStatus() == 0) {
                    Log.d(getTag(NotificationAdapter.this), "bind: CHALLENGE: NOTIFICATION_CHALLENGE_STATUS_DEFAULT");
                } else {
                    // Read marking happens only when an intent exists. A tap on a row whose type
                    // has no target screen changes nothing, and the row stays unread.
                    Intent i = getRightIntent(NotificationType.fromValue(activityNotification.getType()), activityNotification);
                    if (i != null) {
                        if (!activityNotification.isRead()) {
                            markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                            activityNotification.setRead(true);
                            getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                        }
                        getContext(NotificationAdapter.this).startActivity(i);
                    }
                }
            });
            // CHALLENGE accepts by fetching the exam and starting the challenge; CREDIT_REQUEST
            // accepts the balance request. Both mark the row read first. Other types ignore the
            // tap, and updateButtons hides these buttons for them.
            acceptButton.setOnClickListener(v -> {
                if (activityNotification.getType() == NotificationType.CHALLENGE.getValue()) {
                    if (!activityNotification.isRead()) {
                        markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                        activityNotification.setRead(true);
                        getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                    }
                    acceptCredit(NotificationAdapter.this, activityNotification, position);
                } else if (activityNotification.getType() == NotificationType.CREDIT_REQUEST.getValue()) {
                    if (!activityNotification.isRead()) {
                        markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                        activityNotification.setRead(true);
                        getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                    }
                    acceptCreditRequestFor(NotificationAdapter.this, activityNotification, position);
                }
            });
            // CHALLENGE rejects through rejectChallengeNotification, which sets status 2 on
            // success. CREDIT_REQUEST rejects through rejectCredit, which sets status 5 on
            // success.
            rejectButton.setOnClickListener(v -> {
                if (activityNotification.getType() == NotificationType.CHALLENGE.getValue()) {
                    if (!activityNotification.isRead()) {
                        markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                        activityNotification.setRead(true);
                        getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                    }
                    rejectChallengeFor(NotificationAdapter.this, activityNotification, position);
                } else if (activityNotification.getType() == NotificationType.CREDIT_REQUEST.getValue()) {
                    if (!activityNotification.isRead()) {
                        markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                        activityNotification.setRead(true);
                        getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                    }
                    rejectCredit(NotificationAdapter.this, activityNotification, position);
                }
            });
            // Only FOLLOW rows react. toggleFollow flips the user's following state and the button
            // right away and flips both back if the request fails.
            followButton.setOnClickListener(v -> {

                if (activityNotification.getType() == NotificationType.FOLLOW.getValue()) {
                    if (!activityNotification.isRead()) {
                        markReadFor(NotificationAdapter.this, activityNotification, getAdapterPosition());
                        activityNotification.setRead(true);
                        getAdapterState(NotificationAdapter.this).replaceCategory(position, activityNotification);
                    }
                    toggleFollowFor(NotificationAdapter.this, activityNotification.getUser(), followButton);
                }

            });

            // Form rows take their price and icon from the form's subscribed and bought flags; the
            // show-form button then picks one of three actions from the same flags. A subscribed
            // form opens Questions2Activity with the form under "questionSource" and type 2. A
            // bought but unsubscribed form subscribes with isBought false. Any other form asks in
            // a dialog and subscribes with isBought true.
            if (activityNotification.getType() == NotificationType.NEW_FORM.getValue() && activityNotification.getForm() != null) {
                Log.d(NotificationAdapter.getTag(NotificationAdapter.this), "form: isSubscribed: " + activityNotification.getForm().isSubscribed());
                Log.d(NotificationAdapter.getTag(NotificationAdapter.this), "form: isBought: " + activityNotification.getForm().isBought());
                updatePrice(activityNotification.getForm().isSubscribed(), activityNotification.getForm().isBought(), activityNotification.getForm().getPrice());
                showFormButton.setOnClickListener(v -> {
                    if (activityNotification.getForm().isSubscribed()) {
                        Intent intent = new Intent(getContext(NotificationAdapter.this), Questions2Activity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("questionSource", activityNotification.getForm());
                        bundle.putInt("type", 2);
                        intent.putExtra("mBundle", bundle);
                        getContext(NotificationAdapter.this).startActivity(intent);
                    } else if (activityNotification.getForm().isBought()) {
                        // Uses the holder's adapter position at tap time rather than the bound
                        // position; the callback updates the item found at that index.
                        subscribeBundleFor(NotificationAdapter.this, activityNotification.getForm(), holder.getAdapterPosition(), false);
                    } else {
                        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext(NotificationAdapter.this));
                        builder.setTitle(R.string.download_form);
                        // Formatting with Locale.ENGLISH keeps the digits of the price in ASCII
                        // whatever the device locale is.
                        builder.setMessage(String.format(Locale.ENGLISH, getContext(NotificationAdapter.this).getString(R.string.do_you_want_to_buy_this_form), activityNotification.getForm().getPrice()));
                        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                            // The dialog closes right after the request is queued; its outcome is
                            // reported only through the snackbar or the next bind.
                            subscribeBundleFor(NotificationAdapter.this, activityNotification.getForm(), holder.getAdapterPosition(), true);
                            dialog.dismiss();
                        });
                        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        });
                        builder.show();
                    }
                });
            }
            //endregion

        }

        /**
         * Sets accept, reject and follow visibility from the type alone; updatePriceVisibility may
         * hide accept and reject again based on status. For FOLLOW, the follow button ends up
         * shown only when the user is not followed yet, because a followed user hides it on both
         * branches of the fixed-id check. FOLLOW needs a non-null user.
         */
        public final void updateButtons(NotificationType type, UserProfile2 user) {
            switch (type) {
                case FOLLOW:
                    setButtonsVisible(false);
                    if (!user.isFollowing() || !user.getId().equals("5c285507c6145f0550e9f226")) {
                        if (user.isFollowing())
                            setFollowVisible(false);
                        else
                            setFollowVisible(true);
                    } else {
                        setFollowVisible(false);
                    }

                    break;
                case NEW_FORM:
                    setButtonsVisible(false);
                    setFollowVisible(false);
                    break;
                case CHALLENGE:
                case CREDIT_REQUEST:
                    setButtonsVisible(true);
                    setFollowVisible(false);
                    break;
                default:
                    setButtonsVisible(false);
                    setFollowVisible(false);
                    break;
            }
        }

        /**
         * Returns null for any type not listed here, and OPP_COMPLETED_CHALLENGE only logs, so the
         * card click then does nothing. Any intent returned carries the notification's refId as
         * "ref_id" inside an "mBundle" bundle.
         */
        public Intent getRightIntent(NotificationType type, ActivityNotification notification) {
            Intent i = null;
            Bundle bundle = null;
            switch (type) {
                case LIKE:
                case COMMENT:
                case SHARE:
                    i = new Intent(getContext(NotificationAdapter.this), PostActivity.class);
                    break;
                case NEW_FORM:
                    i = new Intent(getContext(NotificationAdapter.this), ResourcesActivity.class);
                    break;
                case FOLLOW:
                    // A refId equal to the logged-in user's id opens the user's own profile
                    // screen; any other id opens the other-user profile.
                    if (notification.getRefId().equals(getPrefManager(NotificationAdapter.this).getUserId())) {
                        i = new Intent(getContext(NotificationAdapter.this), ProfileActivity.class);
                    } else
                        i = new Intent(getContext(NotificationAdapter.this), UserProfileActivity.class);
                    break;
                case OPP_COMPLETED_CHALLENGE:
                    Log.d(NotificationAdapter.getTag(NotificationAdapter.this), "getRightIntent: OPP_COMPLETED_CHALLENGE");
                    break;
            }
            if (i != null) {
                bundle = new Bundle();
                bundle.putString("ref_id", notification.getRefId());
                i.putExtra("mBundle", bundle);
            }
            return i;
        }

        /**
         * NEW_FORM rows load the form icon into formImage with centre-crop and 8dp rounded
         * corners. They fall back to the resources drawable when there is no form or loading
         * fails, and the null check covers a layout without that view. Every other row loads the
         * user thumbnail circle-cropped into userImage, with the boy drawable as placeholder and
         * error image, or that drawable alone when there is no user.
         */
        public final void loadImage(ActivityNotification notification) {
            if (notification.getType() == NotificationType.NEW_FORM.getValue()) {

                if (formImage != null) {
                    com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions()
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners((int) AppUtils.dpToPx(NotificationAdapter.this.context, 8)));
                    com.bumptech.glide.Glide.with(NotificationAdapter.this.context).load(notification.getForm() != null ? notification.getForm().getIconUrl() : R.drawable.ic_resources)
                            .apply(options.error(R.drawable.ic_resources))
                            .into(formImage);
                }

            } else {
                if (notification.getUser() != null) {
                    com.bumptech.glide.Glide.with(NotificationAdapter.this.context).load(notification.getUser().getThumbUrl())
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().placeholder(R.drawable.boy).error(R.drawable.boy))
                            .into(userImage);
                } else {
                    com.bumptech.glide.Glide.with(NotificationAdapter.this.context).load(R.drawable.boy).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(userImage);
                }
            }

        }

        /**
         * Accept and reject always change together; GONE rather than INVISIBLE means hidden
         * buttons take no space in the row.
         */
        public final void setButtonsVisible(boolean visibile) {
            if (visibile) {
                rejectButton.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.VISIBLE);
            } else {
                rejectButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
            }
        }

        public final void setFollowVisible(boolean visibile) {
            if (visibile) {
                followButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.GONE);
            }
        }

        public final void updateCardColor(ActivityNotification activityNotification) {
            if (activityNotification.isRead())
                card.setCardBackgroundColor(getContext(NotificationAdapter.this).getResources().getColor(R.color.white));
            else
                card.setCardBackgroundColor(getContext(NotificationAdapter.this).getResources().getColor(R.color.pinned));
        }

        /**
         * Three states. A subscribed form shows the view icon and no price. A bought but
         * unsubscribed form shows the add icon and the free label. Any other form shows the add
         * icon, the price and the coin drawable.
         */
        public final void updatePrice(boolean subscribed, boolean isBought, double p) {
            if (subscribed) {
                price.setText("");
                showFormButton.setImageResource(R.drawable.ic_view);
                price.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                showFormButton.setImageResource(R.drawable.ic_add);
                if (!isBought) {
                    // %s on a double prints its Double.toString form, so a price of 50 appears as
                    // "50.0".
                    price.setText(String.format(Locale.ENGLISH, "%s", p));
                    Drawable mcoin = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(NotificationAdapter.this), R.drawable.mcoin);
                    price.setCompoundDrawablesWithIntrinsicBounds(mcoin, null, null, null);
                } else {
                    price.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    price.setText(R.string.free);
                }
            }
        }

        /**
         * Controls the challenge-status line and the status-based accept and reject visibility. In
         * a layout without the status view, nothing changes here, and updateButtons' choice
         * stands.
         */
        public final void updatePriceVisibility(ActivityNotification notification) {
            if (notification.getType() == NotificationType.CHALLENGE.getValue()) {
                if (challengeStatus != null) {
                    // The default label is written first but still matches only values other than
                    // 1 and 2. For example, status 0 shows both buttons and hides the status line,
                    // while status 1 hides the buttons and shows the accepted text.
                    switch (notification.getChallengeStatus()) {
                        default:
                            if (challengeStatus != null)
                                challengeStatus.setVisibility(View.GONE);
                            setButtonsVisible(true);
                            break;
                        case 1:
                            setButtonsVisible(false);
                            challengeStatus.setVisibility(View.VISIBLE);
                            challengeStatus.setText(R.string.this_challenge_has_been_accepted);
                            break;
                        case 2:
                            setButtonsVisible(false);
                            challengeStatus.setVisibility(View.VISIBLE);
                            challengeStatus.setText(R.string.this_challenge_has_been_rejected);
                            break;
                    }
                }
            } else if (notification.getType() == NotificationType.CREDIT_REQUEST.getValue() || notification.getType() == NotificationType.CREDIT_REQUEST_ACCEPT.getValue() || notification.getType() == NotificationType.CREDIT_REQUEST_REJECT.getValue()) {
                if (challengeStatus != null) {
                    // For credit types, status 4 (accepted) or 5 (rejected) hides the buttons and
                    // any other status shows them; the status line itself is always hidden.
                    switch (notification.getChallengeStatus()) {
                        case 4:
                            setButtonsVisible(false);
                            break;
                        case 5:
                            setButtonsVisible(false);
                            break;
                        default:
                            setButtonsVisible(true);
                            break;
                    }
                }
                if (challengeStatus != null)
                    challengeStatus.setVisibility(View.GONE);
            } else {
                if (challengeStatus != null)
                    challengeStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the caller's list as is and makes every row bind again.
     */
    public void setNotifications(List<ActivityNotification> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    /**
     * Builds the sentence that bind places after the user's name; types without a case here return
     * an empty string.
     */
    public final String getNotificationText(NotificationType type, ActivityNotification notification) {
        String text = "";
        switch (type) {
            case LIKE:
                // Example: a count of 3 picks the multiple-people string formatted with 3, while a
                // count of 1 or 0 picks the one-person string without a number.
                if (notification.getCount() > 1)
                    text = context.getString(R.string.liked_your_post_multiple_people_notif, notification.getCount());
                else
                    text = context.getString(R.string.liked_your_post_one_person_notif);
                break;
            case COMMENT:
                if (notification.getCount() > 1)
                    text = context.getString(R.string.commented_on_your_post_multiple_people_notif, notification.getCount());
                else
                    text = context.getString(R.string.commented_on_your_post_one_person_notif);
                break;
            case SHARE:
                if (notification.getCount() > 1)
                    text = context.getString(R.string.shared_your_post_multiple_people_notif, notification.getCount());
                else
                    text = context.getString(R.string.shared_your_post_one_person_notif);
                break;
            case FOLLOW:
                text = context.getString(R.string.followed_you_notif);
                break;
            case CHALLENGE:
                if (notification.getExam() != null)
                    text = context.getString(R.string.challenged_you_notif, notification.getExam().getTitle());
                else
                    text = context.getString(R.string.challenged_you_notif, "");
                break;
            case CREDIT_REQUEST:
                // Status 4 is the accepted request, formatted with the count and the user's
                // display name. Status 5 is the rejected request. Any other status is the open
                // request, formatted with the count.
                if (notification.getChallengeStatus() == 4) {
                    text = context.getString(R.string.user_requested_credit_accept, notification.getCount() + "", notification.getUser().getDisplayName());
                } else if (notification.getChallengeStatus() == 5) {
                    text = context.getString(R.string.user_requested_credit_reject_from_sender);
                } else
                    text = context.getString(R.string.user_requested_credit, notification.getCount() + "");
                break;
            case CREDIT_REQUEST_ACCEPT:
                text = context.getString(R.string.user_requested_credit_accept_receiver, notification.getCount() + "");
                break;
            case CREDIT_REQUEST_REJECT:
                text = context.getString(R.string.user_requested_credit_reject, notification.getCount() + "");
                break;
            case OPP_COMPLETED_CHALLENGE:
                // Status 1 gives the completed text and any other status the rejected text;
                // without an exam both are formatted with an empty title.
                if (notification.getExam() != null) {
                    if (notification.getChallengeStatus() == 1) {
                        text = context.getString(R.string.opp_completed_challenge, notification.getExam().getTitle());
                    } else {
                        // rejected
                        text = context.getString(R.string.opp_rejected_challenge, notification.getExam().getTitle());
                    }
                } else {
                    if (notification.getChallengeStatus() == 1) {
                        text = context.getString(R.string.opp_completed_challenge, "");
                    } else {
                        // rejected
                        text = context.getString(R.string.opp_rejected_challenge, "");
                    }
                }
                break;
        }
        return text;
    }

    /**
     * Only NEW_FORM, CHALLENGE, OPP_COMPLETED_CHALLENGE and the credit types get a title, and the
     * three credit types share one. The empty string returned for other types makes bind hide the
     * title view.
     */
    public final String getNotificationTitle(NotificationType type, ActivityNotification activityNotification) {
        Log.d(tag, "getNotificationTitle: " + activityNotification.getType());
        String title = "";
        switch (type) {
            case NEW_FORM:
                title = context.getString(R.string.new_form);
                break;

            case CHALLENGE:
                title = context.getString(R.string.challenge_request);
                break;
            case OPP_COMPLETED_CHALLENGE:
                title = context.getString(R.string.challenge_result);
                break;
            case CREDIT_REQUEST:
            case CREDIT_REQUEST_ACCEPT:
            case CREDIT_REQUEST_REJECT:
                title = context.getString(R.string.credit_request);
                break;

        }
        return title;
    }


    //User Requests
    public final void toggleFollow(UserProfile2 me, Button followButton) {

        if (!adapterState.isFollowPending) {

            // this account cannot be unfollowed
            if (me.isFollowing() && me.getId().equals("5c285507c6145f0550e9f226")) {
                return;
            }

            // Set before the request is built and cleared only in the response callback, which
            // runs on both the success and the error path.
            adapterState.isFollowPending = true;

            //update ui to show the change.
            me.setFollowing(!me.isFollowing());

            updateFollowButton(me, followButton);

            JSONObject params = new JSONObject();
            try {
                // Read after the flip, so it sends the requested state: a user who was not
                // followed before the tap sends "1", and a followed one sends "0".
                params.put("option", me.isFollowing() ? "1" : "0");
                params.put("user_id", prefManager.getUserId());
                params.put("follower_id", me.getId());
            } catch (JSONException e) {
                Milera.getInstance().logException(errorReportClass, e);
                Log.d(tag, "onClick: " + e.getMessage(), e);
            }
            Log.d(tag, "friendshipRequest: params: " + params.toString());
            Request req = RequestFactory.postJsonRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "followUnfollow",
                    params.toString(),
                    (response, error) -> {
                        // Any non-null response keeps the optimistic state, whatever its content.
                        // Only the error branch reverts, and its second flip restores the value
                        // from before the tap.
                        adapterState.isFollowPending = false;
                        if (response != null) {
                            Log.d(tag, "onResponse: " + response);
                        } else if (error != null) {
                            me.setFollowing(!me.isFollowing());
                            updateFollowButton(me, followButton);

                            String message = AppUtils.volleyErrorToString(tag, error);
                            Milera.getInstance().logError(errorReportClass, message);
                            Log.d(tag, "onErrorResponse: " + message);
                        }
                    }
            );
            req.setTag(tag);
            requestQueue.add(req);
        }
    }

    /**
     * A followed user shows the unfollow label on the red background; otherwise the follow label
     * shows on blue.
     */
    public final void updateFollowButton(UserProfile2 userProfile, Button followButton) {
        if (userProfile.isFollowing()) {
            followButton.setText(R.string.unfollow);
            followButton.setBackgroundResource(R.drawable.shape_bg_square_rounded_red);
        } else {
            followButton.setText(R.string.follow);
            followButton.setBackgroundResource(R.drawable.shape_bg_square_rounded_blue);
        }
    }

    /**
     * Accepting a challenge fetches the exam and questions for the row user and the exam id in
     * refId, stores a copy on the notification and passes both exams to startChallenge.
     * isFetchingExam is shared with showChallengeExamResult, so a tap is dropped while either
     * fetch is running.
     */
    public final void showExamResult(ActivityNotification activityNotification, int position) {
        if (!adapterState.isFetchingExam) {
            adapterState.isFetchingExam = true;
            JSONObject params = new JSONObject();
            try {
                params.put("user_id", activityNotification.getUser().getId());
                params.put("exam_id", activityNotification.getRefId());
            } catch (JSONException e) {
                Milera.getInstance().logException(errorReportClass, e);
                Log.e(tag, "getExamResult: " + e.getMessage(), e);
            }
            Request req = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getExamResult",
                    params.toString(),
                    (response, error) -> {
                        adapterState.isFetchingExam = false;
                        if (response != null) {
                            Log.d(tag, response);
                            try {
                                JSONObject obj = new JSONObject(response);
                                boolean isSuccessful = obj.getBoolean("success");
                                // Continues only on success with a data object. A null exam or an
                                // empty question list ends without any message, and a parse error
                                // is logged by the catch.
                                if (isSuccessful && obj.has("data")) {
                                    JSONObject examObj = obj.getJSONObject("data").getJSONObject("exam");
                                    Exam exam = Exam.parseFull(examObj);
                                    JSONArray questionsArr = obj.getJSONObject("data").getJSONArray("questions");
                                    ArrayList<Question> questions = Question.fromJsonArray(questionsArr);

                                    // The item is looked up by the position given at tap time, so
                                    // the exam is stored on whatever notification sits at that
                                    // index when the response arrives.
                                    ActivityNotification item = (ActivityNotification) notifications.get(position);
                                    if (exam != null && questions != null && questions.size() > 0) {
                                        // Each question is copied through the five-argument
                                        // constructor, which is given id, score, choices, text and
                                        // correct index and no user choice. The notification's
                                        // exam, parsed again from examObj so it is a separate
                                        // object, gets this copy, while the first parsed exam
                                        // keeps the original list.
                                        ArrayList<Question> questions2 = new ArrayList<>();
                                        for (Question question : questions) {
                                            questions2.add(new Question(question.getId(),
                                                    question.getScore(),
                                                    question.getChoices(),
                                                    question.getText(),
                                                    question.getCorrectChoiceIndex()));
                                        }
                                        item.setExam(Exam.parseFull(examObj));
                                        item.getExam().setQuestions(questions2);
                                        exam.setQuestions(questions);

                                        adapterState.replaceCategory(position, item);

                                        // startChallenge receives the copy as exam and the
                                        // original list's exam as user1Exam, and these map to the
                                        // "exam" and "examUser1" extras.
                                        startChallenge(item.getExam(), exam, item);
                                    }
                                }

                            } catch (Exception e) {
                                Milera.getInstance().logException(ExamResultDetailsActivity.class, e);
                                Log.d(tag, "onReceive: " + e.getMessage(), e);
                            }


                        } else if (error != null) {
                            String message = AppUtils.volleyErrorToString(tag, error);
                            Milera.getInstance().logError(errorReportClass, message);
                            Log.d(tag, "onErrorResponse: " + message);
                        }

                    });
            req.setTag(tag);
            requestQueue.add(req);
        }
    }

    /**
     * When the service and its socket exist, this emits "start-challenge" and broadcasts the first
     * ack argument. Either way it then opens OfflineChallengeActivity with both exams, their
     * question lists and the row user, with isFirstUser false, and finishes the hosting activity.
     * A JSONException while building the event is logged, and the screen switch still happens.
     */
    public final void startChallenge(Exam exam, Exam user1Exam, ActivityNotification activityNotification) {
        if (MileraService.getInstance() != null) {
            if (MileraService.getInstance().getSocket() != null) {
                io.socket.client.Socket socket = MileraService.getInstance().getSocket();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("exam_id", exam.getId());
                    jsonObject.put("from_user_id", prefManager.getUserId());
                    jsonObject.put("to_user_id", activityNotification.getUser().getId());
                    // The opponent is the row user, and the sender is the logged-in user with
                    // their language name.
                    jsonObject.put("language", prefManager.getLanguageName());

                    final String eventName = "start-challenge";

                    Log.d(tag, String.format("%s: before emit params: %s", eventName, jsonObject.toString()));

                    socket.emit(eventName, jsonObject, (io.socket.client.Ack) args -> {
                        String rsp = String.valueOf(args[0]);
                        if (rsp != null) {
                            Log.d(tag, String.format("%s: call() called with: rsp = %s", eventName, rsp));
                            // The ack result reaches listeners only through this application-wide
                            // broadcast carrying "rsp" as an extra; the screen switch below does
                            // not wait for it.
                            Intent intent = new Intent("af.edu.milera.ReceiverStartChallenge");
                            Bundle bundle = new Bundle();
                            bundle.putString("rsp", rsp);
                            intent.putExtra("rsp", rsp);
                            Milera.getInstance().sendBroadcast(intent);
                        }
                    });
                    // emit is called before connect() on the same socket, and the ack listener is
                    // registered by that emit call.
                    socket.connect();
                } catch (JSONException e) {
                    Log.e(tag, "startChallenge: " + e.getMessage(), e);
                }
            }
        }

        Intent intent = new Intent(activity, OfflineChallengeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("examUser1", user1Exam);
        bundle.putParcelable("exam", exam);
        bundle.putParcelableArrayList("questionsUser1", user1Exam.getQuestions());
        bundle.putParcelableArrayList("questions", exam.getQuestions());
        bundle.putParcelable("user", activityNotification.getUser());
        bundle.putBoolean("isFirstUser", false);
        intent.putExtra("mBundle", bundle);
        // Finishing closes the screen hosting this adapter, so pressing back from the challenge
        // screen does not return to this list.
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Fetches both players' attempts for the exam in refId. Each attempt is assigned to myExam or
     * opponentExam by comparing its userId with the logged-in id and with the row user's id. Each
     * side is then scored and ChallengeResultActivity is opened. A missing side keeps its counts
     * at zero and sets isOfflineChallenge true.
     */
    public final void showChallengeExamResult(ActivityNotification activityNotification, int position) {
        if (!adapterState.isFetchingExam) {
            adapterState.isFetchingExam = true;
            JSONObject params = new JSONObject();
            try {
                params.put("exam_id", activityNotification.getRefId());
            } catch (JSONException e) {
                Milera.getInstance().logException(errorReportClass, e);
                Log.e(tag, "getExamResult: " + e.getMessage(), e);
            }
            Request req = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getChallengeExamResult",
                    params.toString(),
                    (response, error) -> {
                        adapterState.isFetchingExam = false;
                        if (response != null) {
                            try {
                                JSONObject mResponse = new JSONObject(response);
                                boolean isSuccessful = mResponse.getBoolean("success");
                                // data is read before success is checked, so a response without a
                                // data array throws here, the catch logs it and no screen opens.
                                JSONArray data = mResponse.getJSONArray("data");

                                Exam myExam = null, opponentExam = null;
                                ActivityNotification item = notifications.get(position);
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject pair = data.getJSONObject(i);
                                    Exam exam = Exam.parseFull(pair.getJSONObject("exam"));
                                    if (exam != null) {
                                        exam.setQuestions(Question.fromJsonArray(pair.getJSONArray("questions")));
                                        // Attempts whose user matches neither id are ignored; if
                                        // several attempts match the same side, the last one in
                                        // the array is kept.
                                        if (exam.getUserId().equals(prefManager.getUserId())) {
                                            myExam = exam;
                                        } else if (exam.getUserId().equals(item.getUser().getId())) {
                                            opponentExam = exam;
                                        }
                                    }
                                }
                                int myTotalQuestions = 0, myCorrectAnswers = 0,
                                        oppTotalQuestions = 0, oppCorrectAnswers = 0;
                                double myScore = 0, oppScore = 0;
                                // The time shown comes only from my attempt and stays 0 when only
                                // the opponent's attempt was found.
                                long examTime = 0;
                                if (isSuccessful) {
                                    if (myExam != null) {
                                        examTime = myExam.getExamTime();
                                        myTotalQuestions = myExam.getTotalQuestion();
                                        if (myExam.getQuestions() != null) {
                                            // Example: questions worth 2, 3 and 5 with the first
                                            // and third answered correctly give myScore 7.0 and
                                            // myCorrectAnswers 2. myTotalQuestions comes from
                                            // getTotalQuestion, not from the list length.
                                            for (Question question : myExam.getQuestions()) {
                                                if (question.getCorrectChoiceIndex() == question.getUserChoiceIndex()) {
                                                    myScore += question.getScore();
                                                    myCorrectAnswers++;
                                                }
                                            }
                                        }
                                    }
                                    if (opponentExam != null) {
                                        opponentExam.getExamTime();
                                        oppTotalQuestions = opponentExam.getTotalQuestion();
                                        if (opponentExam.getQuestions() != null) {
                                            for (Question question : opponentExam.getQuestions()) {
                                                if (question.getCorrectChoiceIndex() == question.getUserChoiceIndex()) {
                                                    oppScore += question.getScore();
                                                    oppCorrectAnswers++;
                                                }
                                            }
                                        }
                                    }
                                    // The result screen opens only when success is true; a false
                                    // success with a valid data array does nothing visible.
                                    Intent examResultDetails = new Intent(activity, ChallengeResultActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("user", item.getUser());
                                    bundle.putBoolean("isOpponentOnline", true);
                                    bundle.putInt("myTotalQuestions", myTotalQuestions);
                                    bundle.putInt("myCorrectAnswers", myCorrectAnswers);
                                    bundle.putDouble("myScore", myScore);
                                    bundle.putInt("oppTotalQuestions", oppTotalQuestions);
                                    bundle.putInt("oppCorrectAnswers", oppCorrectAnswers);
                                    if (myExam != null && opponentExam != null)
                                        bundle.putBoolean("isOfflineChallenge", false);
                                    else
                                        bundle.putBoolean("isOfflineChallenge", true);
                                    bundle.putDouble("oppScore", oppScore);
                                    bundle.putString("time", AppUtils.formatTime(examTime));
                                    // The title falls back from my exam to the opponent's and then
                                    // to empty. Appending "" turns a null title into the text
                                    // "null".
                                    if (myExam != null)
                                        bundle.putString("title", myExam.getTitle() + "");
                                    else if (opponentExam != null)
                                        bundle.putString("title", opponentExam.getTitle() + "");
                                    else
                                        bundle.putString("title", "");
                                    examResultDetails.putExtra("mBundle", bundle);
                                    activity.startActivity(examResultDetails);
                                }
                            } catch (Exception e) {
                                Milera.getInstance().logException(ExamResultDetailsActivity.class, e);
                                Log.d(tag, "onReceive: " + e.getMessage(), e);
                            }
                        } else if (error != null) {
                            String message = AppUtils.volleyErrorToString(tag, error);
                            Milera.getInstance().logError(errorReportClass, message);
                            Log.d(tag, "onErrorResponse: " + message);
                        }

                    });
            req.setTag(tag);
            requestQueue.add(req);
        }
    }

    /**
     * Answers the balance request with status 2, the request id from refId, the amount from count
     * and both user ids. On success it sets the item's local challengeStatus to 4, which
     * updatePriceVisibility and getNotificationText treat as accepted. No FeedState flag is
     * checked here, and errors are only logged.
     */
    public final void acceptCreditRequest(ActivityNotification activityNotification, int position) {
        JSONObject data = new JSONObject();
        try {
            data.put("_id", activityNotification.getRefId());
            data.put("balance", activityNotification.getCount());
            data.put("status", 2);
            data.put("user_id", prefManager.getUserId());
            data.put("to_user_id", activityNotification.getUser().getId());

        } catch (JSONException e) {
            Milera.getInstance().logException(errorReportClass, e);
            Log.e(tag, "likePost: " + e.getMessage(), e);
        }

        Request req = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "responseBalanceRequest",
                data.toString(),
                (response, error) -> {
                    if (response != null) {

                        try {

                            JSONObject mResponse = new JSONObject(response);

                            if (mResponse.getBoolean("success")) {
                                // The item is changed in place in notifications and then passed to
                                // FeedState with the same position.
                                notifications.get(position).setChallengeStatus(4);
                                adapterState.replaceCategory(position, notifications.get(position));
                            }

                        } catch (Exception e) {
                            Milera.getInstance().logException(ResourcesActivity.class, e);
                            Log.d(tag, "onReceive: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        String message = AppUtils.volleyErrorToString(tag, error);
                        Milera.getInstance().logError(errorReportClass, message);
                        Log.d(tag, "onErrorResponse: " + message);
                    }

                });
        req.setTag(tag);
        requestQueue.add(req);
    }

    /**
     * The same request as acceptCreditRequest but with status 3. Success sets local status 5, the
     * rejected state, and a transport error also shows the network snackbar.
     */
    public final void rejectCreditRequest(ActivityNotification activityNotification, int position) {
        JSONObject data = new JSONObject();
        try {
            data.put("_id", activityNotification.getRefId());
            data.put("balance", activityNotification.getCount());
            data.put("status", 3);
            data.put("user_id", prefManager.getUserId());
            data.put("to_user_id", activityNotification.getUser().getId());
            Log.d(tag, "rejectCreditRequest: " + data.toString());
        } catch (JSONException e) {
            Milera.getInstance().logException(errorReportClass, e);
            Log.e(tag, "likePost: " + e.getMessage(), e);
        }

        Request req = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "responseBalanceRequest",
                data.toString(),
                (response, error) -> {
                    if (response != null) {

                        try {

                            JSONObject mResponse = new JSONObject(response);

                            if (mResponse.getBoolean("success")) {
                                notifications.get(position).setChallengeStatus(5);
                                adapterState.replaceCategory(position, notifications.get(position));
                            }

                        } catch (Exception e) {
                            Milera.getInstance().logException(ResourcesActivity.class, e);
                            Log.d(tag, "onReceive: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                        String message = AppUtils.volleyErrorToString(tag, error);
                        Milera.getInstance().logError(errorReportClass, message);
                        Log.d(tag, "onErrorResponse: " + message);
                    }

                });
        req.setTag(tag);
        requestQueue.add(req);
    }

    /**
     * PUT with the challenge's refId. Success sets status 2, so the next bind shows the rejected
     * text and hides the buttons. A parse error shows the retry snackbar and a transport error the
     * network one.
     */
    public final void rejectChallengeNotification(ActivityNotification activityNotification, int position) {
        JSONObject data = new JSONObject();
        try {
            data.put("ref_id", activityNotification.getRefId());
        } catch (JSONException e) {
            Milera.getInstance().logException(errorReportClass, e);
            Log.e(tag, "likePost: " + e.getMessage(), e);
        }

        Request req = RequestFactory.putRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "rejectChallengeNotification",
                data.toString(),
                (response, error) -> {
                    if (response != null) {

                        try {

                            JSONObject mResponse = new JSONObject(response);

                            if (mResponse.getBoolean("success")) {
                                notifications.get(position).setChallengeStatus(2);
                                adapterState.replaceCategory(position, notifications.get(position));
                            }

                        } catch (Exception e) {
                            Milera.getInstance().logException(errorReportClass, e);
                            Log.d(tag, "onReceive: " + e.getMessage(), e);
                            snackbar.setText(R.string.retry);
                            snackbar.show();
                        }
                    } else if (error != null) {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                        String message = AppUtils.volleyErrorToString(tag, error);
                        Milera.getInstance().logError(errorReportClass, message);
                        Log.d(tag, "onErrorResponse: " + message);
                    }

                });
        req.setTag(tag);
        requestQueue.add(req);
    }

    /**
     * PUT marking a single notification read for the logged-in user; "all" is 0 and the
     * notification is named by its id. On success it sets isRead on the item at position,
     * repeating what the click listeners already set locally.
     */
    public final void markNotificationRead(ActivityNotification activityNotification, int position) {
        JSONObject data = new JSONObject();
        try {
            data.put("notification_id", activityNotification.getNotificationId());
            data.put("all", 0);
            data.put("user_id", prefManager.getUserId());
            data.put("read", true);
        } catch (JSONException e) {
            Milera.getInstance().logException(PostActivity.class, e);
            Log.e(tag, "likePost: " + e.getMessage(), e);
        }

        Request req = RequestFactory.putRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "changeNotificationReadStatus",
                data.toString(),
                (response, error) -> {
                    if (response != null) {
                        Log.d(tag, response);
                        try {

                            JSONObject mResponse = new JSONObject(response);

                            if (mResponse.getBoolean("success")) {
                                notifications.get(position).setRead(true);
                                adapterState.replaceCategory(position, notifications.get(position));
                            }

                        } catch (Exception e) {
                            Milera.getInstance().logException(ResourcesActivity.class, e);
                            Log.d(tag, "onReceive: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        String message = AppUtils.volleyErrorToString(tag, error);
                        Milera.getInstance().logError(errorReportClass, message);
                        Log.d(tag, "onErrorResponse: " + message);
                    }

                });
        req.setTag(tag);
        requestQueue.add(req);
    }

    /**
     * Posts the bundle id for the logged-in user; isSubscribing drops taps while a request is
     * running. isBought only selects the local update: true, sent after the buy dialog, marks the
     * form bought and subscribed, and false marks it subscribed only. A false success or a
     * transport error shows the network snackbar.
     */
    public final void subscribeBundle(QuestionBundle questionBundle, int position, boolean isBought) {
        if (!adapterState.isSubscribing) {
            adapterState.isSubscribing = true;
            JSONObject params = new JSONObject();
            try {
                params.put("user_id", prefManager.getUserId());
                params.put("bundle_id", questionBundle.getId());
                Log.d(tag, "params: " + params.toString());
            } catch (JSONException e) {
                Milera.getInstance().logException(errorReportClass, e);
                Log.e(tag, "getQuestionBundles: " + e.getMessage(), e);
            }
            Request req = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "subscribeBundle",
                    params.toString(),
                    (response, error) -> {
                        adapterState.isSubscribing = false;
                        if (response != null) {
                            // In the bought path a parse error shows the retry text; in the
                            // subscribe-only path below it shows the network text.
                            if (isBought) {
                                try {

                                    JSONObject obj = new JSONObject(response);
                                    boolean isSuccessful = obj.getBoolean("success");
                                    if (isSuccessful) {
                                        // The form is updated in place through the notification at
                                        // position. A null form skips the flag changes but still
                                        // passes the item to FeedState.
                                        QuestionBundle item = (QuestionBundle) notifications.get(position).getForm();
                                        if (item != null) {
                                            item.setBought(true);
                                            item.setSubscribed(true);
                                        }
                                        adapterState.replaceCategory(position, notifications.get(position));
                                    } else {
                                        snackbar.setText(R.string.network_problem_try_again);
                                        snackbar.show();
                                    }

                                } catch (Exception e) {
                                    Milera.getInstance().logException(ResourcesActivity.class, e);
                                    Log.d(tag, "onReceive: " + e.getMessage(), e);
                                    snackbar.setText(R.string.retry);
                                    snackbar.show();
                                }
                            } else {
                                try {

                                    JSONObject obj = new JSONObject(response);
                                    boolean isSuccessful = obj.getBoolean("success");
                                    if (isSuccessful) {
                                        // The subscribed flag set here makes the next bind show
                                        // the view icon. The next show-form tap then opens
                                        // Questions2Activity instead of subscribing again.
                                        QuestionBundle item = (QuestionBundle) notifications.get(position).getForm();
                                        if (item != null) {
                                            item.setSubscribed(true);
                                        }
                                        adapterState.replaceCategory(position, notifications.get(position));
                                    } else {
                                        snackbar.setText(R.string.network_problem_try_again);
                                        snackbar.show();
                                    }

                                } catch (Exception e) {
                                    Milera.getInstance().logException(ResourcesActivity.class, e);
                                    Log.d(tag, "onReceive: " + e.getMessage(), e);
                                    snackbar.setText(R.string.network_problem_try_again);
                                    snackbar.show();
                                }
                            }
                        } else if (error != null) {
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                            String message = AppUtils.volleyErrorToString(tag, error);
                            Milera.getInstance().logError(errorReportClass, message);
                            Log.d(tag, "onErrorResponse: " + message);
                        }
                    });
            req.setTag(tag);
            requestQueue.add(req);
        }
    }
}
