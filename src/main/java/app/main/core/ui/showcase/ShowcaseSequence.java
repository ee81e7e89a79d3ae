package app.main.core.ui.showcase;

import af.edu.milera.R;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A guided tour: shows its items one after another as an overlay over the activity, each with a
 * frame around its target view. A tap on the overlay or on "next" goes on, "skip" ends the tour.
 */
public class ShowcaseSequence {

    /** Callbacks of a tour; both namings used by the screens are called, each defaults to nothing. */
    public interface ShowcaseListener {
        default void onShowcaseDisplayed(ShowcaseItem item) {}
        default void onShowcaseDismissed(ShowcaseItem item, boolean skipped) {}
        default void onSequenceFinished() {}
        default void onItemShown(ShowcaseItem item, boolean isLast) {}
        default void onItemDismissed(ShowcaseItem item) {}
        default void onSequenceComplete() {}
    }

    public final Activity activity;
    public final List<ShowcaseItem> items = new ArrayList<>();
    public ShowcaseListener listener;
    public FrameLayout overlay;
    public int index = -1;

    public ShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public ShowcaseSequence addItem(ShowcaseItem item) {
        if (item != null) items.add(item);
        return this;
    }

    public ShowcaseSequence setListener(ShowcaseListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isShowing() {
        return overlay != null;
    }

    public void start() {
        if (index >= 0 || activity == null || activity.isFinishing()) return;
        showItem(0);
    }

    /** Removes the overlay without calling the listener; a cancelled sequence does not restart. */
    public void cancel() {
        removeOverlay();
        index = items.size();
    }

    public final void showItem(int position) {
        removeOverlay();
        index = position;
        if (position >= items.size()) {
            if (listener != null) {
                listener.onSequenceFinished();
                listener.onSequenceComplete();
            }
            return;
        }
        final ShowcaseItem item = items.get(position);
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        boolean isLast = position == items.size() - 1;

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> dismiss(item, false));

        int[] rootPos = new int[2];
        root.getLocationInWindow(rootPos);
        int top = 0;
        boolean placed = item.target != null && item.target.getWidth() > 0;
        if (placed) {
            int[] pos = new int[2];
            item.target.getLocationInWindow(pos);
            View frame = new View(activity);
            GradientDrawable stroke = new GradientDrawable();
            stroke.setColor(Color.TRANSPARENT);
            stroke.setStroke(4, Color.WHITE);
            stroke.setCornerRadius(8);
            frame.setBackground(stroke);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    item.target.getWidth(), item.target.getHeight());
            frameParams.leftMargin = pos[0] - rootPos[0];
            frameParams.topMargin = pos[1] - rootPos[1];
            overlay.addView(frame, frameParams);
            top = frameParams.topMargin + item.target.getHeight();
            if (top > root.getHeight() / 2) top = 0;
        }

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(32, 32, 32, 32);
        TextView titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setText(item.title);
        TextView descriptionView = new TextView(activity);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setText(item.description);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        Button skipButton = new Button(activity);
        skipButton.setText(R.string.showcase_skip);
        skipButton.setOnClickListener(v -> dismiss(item, true));
        Button nextButton = new Button(activity);
        nextButton.setText(isLast ? R.string.showcase_done : R.string.showcase_next);
        nextButton.setOnClickListener(v -> dismiss(item, false));
        if (!isLast) buttons.addView(skipButton);
        buttons.addView(nextButton);
        card.addView(titleView);
        card.addView(descriptionView);
        card.addView(buttons);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = top;
        if (!placed) cardParams.gravity = Gravity.CENTER_VERTICAL;
        overlay.addView(card, cardParams);

        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(item);
            listener.onItemShown(item, isLast);
        }
    }

    public final void dismiss(ShowcaseItem item, boolean skipped) {
        if (listener != null) {
            listener.onShowcaseDismissed(item, skipped);
            listener.onItemDismissed(item);
        }
        showItem(skipped ? items.size() : index + 1);
    }

    public final void removeOverlay() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }
}
