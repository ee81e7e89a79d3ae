/*
 * Shows a fixed list of five names as rows in a RecyclerView, each with a circle-cropped
 * placeholder image, and opens MessageActivity with the tapped name. The friendNames list is
 * filled in onCreate and read by two parts: the inner MessageAdapter, which binds and counts rows
 * from it, and the touch listener, which indexes it by the tapped position. Both depend on row
 * position N showing friendNames.get(N), so the list must be filled before onCreateView builds the
 * adapter.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.MessageActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnViewClickListener;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MessagesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessagesFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public RecyclerView recyclerView;
    /**
     * Shared by the adapter and the click handler, so the order of names here is the row order on
     * screen.
     */
    public ArrayList<String> friendNames = new ArrayList<>();

    public MessagesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessagesFragment.
     */
    public static MessagesFragment newInstance(String param1, String param2) {
        // Arguments go through setArguments rather than a constructor because the fragment must
        // keep its empty public constructor.
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() can return null, so it is checked before reading.
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }

        // Added in onCreate, which runs before onCreateView, so the adapter already sees five rows
        // when it is attached.
        friendNames.add("Amir");
        friendNames.add("Dawood");
        friendNames.add("Hamid");
        friendNames.add("Karim");
        friendNames.add("Nasir");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        recyclerView = view.findViewById(R.id.rvMessages);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created with getContext(), which it keeps for Glide; the row count comes
        // from friendNames.size().
        recyclerView.setAdapter(new MessageAdapter(getContext()));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new OnViewClickListener() {
            @Override
            public void onViewClicked(View view, int position) {
                // The tapped position indexes friendNames directly; for example, a tap on the
                // third row, position 2, sends "Hamid".
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                Bundle bundleA = new Bundle();
                bundleA.putString("message", friendNames.get(position));
                // The name is nested two levels deep, under key "message" inside the bundle stored
                // as extra "mBundle", so the receiving activity must unwrap both keys.
                intent.putExtra( "mBundle", bundleA );
                startActivity(intent);
            }

            // Long clicks are accepted but do nothing.
            @Override
            public void onViewLongClicked(View view, int position) {

            }
        }));

        return view;
    }

    /**
     * Non-static inner class, so it reads friendNames from the enclosing fragment instead of
     * holding its own copy.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;
        public Context context;

        public MessageAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(inflater.inflate(R.layout.list_item_message, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            // With a null context no Glide load is started, and a recycled row keeps whatever
            // image it showed before.
            if (context != null) {
                // The placeholder is looked up by resource name through AppUtils and
                // circle-cropped before being placed into the row's ImageView.
                Glide.with(context).load(AppUtils.getResourceByName(context, "user_placeholder_image")).apply(RequestOptions.circleCropTransform()).into(messageViewHolder.friendImage);
            }

            messageViewHolder.friendName.setText(friendNames.get(position));
        }

        @Override
        public int getItemCount() {
            return friendNames.size();
        }

        /**
         * Looks up the four row views once per inflated row so that binding a recycled row needs
         * no further findViewById calls.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {

            public ImageView friendImage;
            public TextView friendName;
            public TextView messageText;
            public TextView dateText;

            public MessageViewHolder(View itemView) {
                super(itemView);

                friendImage = itemView.findViewById(R.id.ivFriendImage);
                friendName = itemView.findViewById(R.id.tvFriendName);
                messageText = itemView.findViewById(R.id.tvMessage);
                dateText = itemView.findViewById(R.id.tvDate);
            }
        }
    }
}
