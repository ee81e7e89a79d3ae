/*
 * Displays the options of one poll post inside a feed row, with each option's share of the votes.
 * Once the user has voted, or owns the poll, the vote tap area is hidden and the chosen option is
 * marked. The constructor works out the current user's choice and the per-option percentages once
 * from the post's recorded choices, and the holders read both when binding. A tap sends the vote
 * through the shared request queue, and on success the vote is appended to the post and the parent
 * feed adapter is asked to rebind this poll's row.
 */
package app.adapter;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Choice;
import app.model.Post;
import app.network.RequestFactory;
import app.util.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class PollOptionAdapter extends RecyclerView.Adapter<PollOptionAdapter.PollOptionViewHolder> {
    public final LayoutInflater inflater;
    /**
     * Each option's share of all recorded votes, in percent, indexed like the choices list.
     */
    public double[] percentages;
    public Post poll;
    public int listPosition;
    public String logTag;
    public Class ownerClass;
    public RequestQueue requestQueue;
    public PrefManager prefs;
    /**
     * Index of the option the current user voted for, or -1; set once when the adapter is built.
     */
    public int selectedChoice;
    public NewsFeedAdapter parentAdapter;
    /**
     * True while a vote request is in flight; further taps are ignored until the response or error
     * callback runs.
     */
    public boolean loading;

    public PollOptionAdapter(Context context, PrefManager prefs, Post poll, int listPosition, RequestQueue requestQueue, Class ownerClass, String logTag, NewsFeedAdapter parentAdapter) {
        inflater = LayoutInflater.from(context);
        this.parentAdapter = parentAdapter;
        this.poll = poll;
        this.listPosition = listPosition;
        this.logTag = logTag;
        this.ownerClass = ownerClass;
        this.requestQueue = requestQueue;
        this.prefs = prefs;

        selectedChoice = findSelectedChoice(poll);
        int[] votes = new int[poll.getChoices().size()];
        // The total is the number of recorded selections, one entry per vote.
        int sum = poll.getSelectedChoices().size();

        /*
        Get percentage of each choice on the size of total selected choices
         */
        percentages = new double[poll.getChoices().size()];
        // Counts votes per choice index: indexes 0 to 2 each have their own slot, and any other
        // index is counted in slot 3.
        for (Choice choice : poll.getSelectedChoices()) {
            switch (choice.getChoiceIndex()){
                case 0:
                    votes[0] = votes[0] + 1;
                    break;
                case 1:
                    votes[1] = votes[1] + 1;
                    break;
                case 2:
                    votes[2] = votes[2] + 1;
                    break;
                default:
                    votes[3] = votes[3] + 1;
            }
        }

        for (int counter = 0; counter < percentages.length; counter++){
            // Example: with 4 votes, 3 on choice 0 and 1 on choice 1, the shares are 75.0 and
            // 25.0. With no votes every share is 0, so there is no division by zero.
            percentages[counter] = sum > 0 ? votes[counter] * 100.0 / sum * 1.0 : 0;
        }
    }

    @Override
    public int getItemCount() {
        return poll.getChoices().size();
    }

    /**
     * Find the selected choice for the user
     * @param poll The poll to find the selected choice for the current user
     * @return the selected choice index, or -1 if the user has not voted
     */
    public final int findSelectedChoice(Post poll) {
        // Returns the index of the first recorded choice whose user id equals the stored user id.
        for (Choice choice : poll.getSelectedChoices()) {
            if (prefs.getUserId().equals(choice.getUserId())){
                return choice.getChoiceIndex();
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(PollOptionViewHolder holder, int position) {
        holder.bindOption((String) poll.getChoices().get(position));
    }

    @Override
    public PollOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PollOptionViewHolder(inflater.inflate(R.layout.list_item_poll_option, parent, false));
    }

    /**
     * Send the user's choice to the server
     * @param choiceIndex The user selected choice
     */
    public final void sendChoice(int choiceIndex, ProgressBar progressBar) {
        // Ignores taps while a previous vote is pending; the callback clears the flag and hides
        // the spinner on both success and error.
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            try {
                JSONObject obj = new JSONObject();
                obj.put("user_id", prefs.getUserId());
                obj.put("post_id", poll.getPostId());
                obj.put("choice_index", choiceIndex);

                // The endpoint is the configured API base with the action name appended.
                String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "pullChoiceAnswer";
                Request request = RequestFactory.postJsonRequest(url, obj.toString(), (response, error) -> {
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    if (response != null) {
                        Log.d(logTag, "onResponse: " + response);
                        try {
                            JSONObject json = new JSONObject(response);

                            boolean success = json.getBoolean("success");
                            if (success) {
                                // The vote is recorded locally only when the server reports
                                // success: it is appended to the post's selections and the parent
                                // row at listPosition is rebound.
                                if (choiceIndex >= 0 && poll != null) {
                                    poll.getSelectedChoices().add(new Choice(choiceIndex, prefs.getUserId()));
                                    parentAdapter.notifyItemChanged(listPosition);
                                }
                            }
                        } catch (JSONException e) {
                            Milera.getInstance().logException(ownerClass, e);
                            Log.d(logTag, "onReceive: " + e.getMessage(), e);
                        }
                    }
                    else if (error != null) {
                        Milera.getInstance().logError(ownerClass, AppUtils.volleyErrorToString(logTag, error));
                        Log.d(logTag, "onErrorResponse: " + AppUtils.volleyErrorToString(logTag, error));
                    }
                });

                // Tagging with logTag groups this request with the owner's others, so they can be
                // cancelled together by tag.
                request.setTag(logTag);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(ownerClass, e);
                Log.e(logTag, "setSelectedChoice: " + e.getMessage(), e);
            }
        }

    }

    public class PollOptionViewHolder extends RecyclerView.ViewHolder {
        public TextView optionText;
        public TextView percentageText;
        public TextView choiceLabel;
        public ImageView selectedIcon;
        public View percentageBar;
        public Guideline guideline;
        public ProgressBar progressBar;
        public View optionLayout;

        public NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        public DecimalFormat percentFormat;

        public PollOptionViewHolder(View itemView) {
            super(itemView);
            optionText = itemView.findViewById(R.id.tvPollOption);
            percentageText = itemView.findViewById(R.id.tvPercentage);
            choiceLabel = itemView.findViewById(R.id.tvChoice);
            selectedIcon = itemView.findViewById(R.id.ivSelectedChoice);
            percentageBar = itemView.findViewById(R.id.vPercentage);
            guideline = itemView.findViewById(R.id.guideline3);
            progressBar = itemView.findViewById(R.id.pbPollOption);
            optionLayout = itemView.findViewById(R.id.layoutPollOption);

            // The US number instance is cast to DecimalFormat so a fixed pattern can be applied,
            // giving one decimal place and comma grouping; for example, 1234.56 shows as 1,234.6.
            percentFormat = (DecimalFormat) numberFormat;
            percentFormat.applyPattern("###,###,##0.0");
        }

        public void bindOption(String choice) {
            choiceLabel.setText(choice);
            optionText.setText(choice);
            // The percentage is looked up by the holder's current adapter position, not by the
            // choice text passed in.
            percentageText.setText(String.format("%s%%", percentFormat.format(percentages[getAdapterPosition()])));
            optionLayout.setOnClickListener(v -> {
                sendChoice(getAdapterPosition(), progressBar);
            });

            // The guideline fraction (0 to 1) places the end of the percentage bar. Any rate under
            // 0.1, including zero, is replaced by a fixed value just under 0.03, so 25% gives 0.25
            // but 5% gives about 0.03.
            double rate = percentages[getAdapterPosition()] / 100.0;
            rate = rate < 0.1d ? 0.029999999329447746d : rate;
            guideline.setGuidelinePercent((float) rate);
            // Results-only mode applies when the user has voted or posted this poll: the tap
            // layout is hidden, and only the user's own option, if any, shows the check icon.
            if (selectedChoice > -1 || (poll.getUser() != null && poll.getUser().getId().equals(prefs.getUserId()))){
                optionLayout.setVisibility(View.GONE);
                if (selectedChoice == getAdapterPosition()){
                    selectedIcon.setVisibility(View.VISIBLE);
                }
                else{
                    // INVISIBLE keeps the icon's space in the layout while hiding it.
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
            }
            else{
                optionLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
