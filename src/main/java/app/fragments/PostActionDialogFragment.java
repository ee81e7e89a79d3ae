/*
 * Shows a bottom sheet listing post actions (delete and edit) and reports the chosen one together
 * with the post position and id the sheet was created for. newInstance stores the position and id
 * in the arguments, and onCreate builds the actions list that the inner adapter renders. Each
 * row's click calls the listener, which onAttach takes from the parent fragment or else from the
 * context. After reporting, the sheet dismisses itself.
 */
package app.fragments;

import af.edu.milera.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.model.ActionType;
import app.model.PagingState;

import java.util.ArrayList;

/**
 * <p>A fragment that shows a list of items as a modal bottom sheet.</p>
 */
public class PostActionDialogFragment extends BottomSheetDialogFragment {
	public static final String TAG = PostActionDialogFragment.class.getSimpleName();
	/**
	 * Row order here is the display order; the adapter and the click handler both index this list
	 * by adapter position.
	 */
	public ArrayList<PagingState> actions = new ArrayList<>();
	public OnPostActionSelectedListener listener;

	/**
	 * The row click handler reads these keys back, using -1 as the position default if the key is
	 * absent.
	 */
	public static PostActionDialogFragment newInstance(int position, String postId) {
		final PostActionDialogFragment fragment = new PostActionDialogFragment();
		final Bundle args = new Bundle();
		args.putInt("post_position", position);
		args.putString("post_id", postId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PostActionDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each PagingState is built from a title string, an icon drawable and an ActionType. The
		// adapter reads them back through getTotal, getPosition and getCursor respectively. The
		// list is a fresh field for each instance, so the two rows are added once per fragment
		// object.
		actions.add(new PagingState(R.string.delete, R.drawable.ic_delete, ActionType.DELETE));
		actions.add(new PagingState(R.string.edit, R.drawable.ic_edit, ActionType.EDIT));
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_post_action_list_dialog, container, false);
	}

	@Override
	public void onDetach() {
		// Cleared before super so that a row tap arriving after detach fails the null check in the
		// click handler.
		listener = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The root of the inflated layout is cast directly, so that layout must have a
		// RecyclerView as its root.
		RecyclerView recyclerView = (RecyclerView) view;
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(new PostActionAdapter());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A parent fragment takes priority over the activity. Whichever one is chosen is cast, and
		// the cast throws ClassCastException if it does not implement the listener.
		Fragment parent = getParentFragment();

		if (parent != null) {
			listener = (OnPostActionSelectedListener) parent;
		} else listener = (OnPostActionSelectedListener) context;
	}

	public interface OnPostActionSelectedListener {
		void onPostActionSelected(ActionType actionType, int position, String postId);
	}

	/**
	 * Inner, non-static class, so it can reach actions, listener, getArguments and dismiss on the
	 * enclosing dialog.
	 */
	public class PostActionViewHolder extends RecyclerView.ViewHolder {
		public final View layoutItem;
		public final ImageView iconView;
		public final TextView titleView;

		public PostActionViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.fragment_postaction_list_dialog_item, parent, false));
			layoutItem = itemView.findViewById(R.id.layoutPA);
			titleView = itemView.findViewById(R.id.tvTitle);
			iconView = itemView.findViewById(R.id.ivIcon);
			layoutItem.setOnClickListener(view -> {
				if (listener != null) {
					// getAdapterPosition maps the tapped row back into actions, so the second row
					// reports EDIT.
					listener.onPostActionSelected(actions.get(getAdapterPosition()).getCursor(), getArguments().getInt("post_position", -1), getArguments().getString("post_id"));
					dismiss();
				}
			});
		}
	}

	public class PostActionAdapter extends RecyclerView.Adapter<PostActionViewHolder> {
		@Override
		public void onBindViewHolder(PostActionViewHolder holder, int position) {
			PagingState item = actions.get(position);
			holder.titleView.setText(item.getTotal());
			holder.iconView.setImageResource(item.getPosition());
		}

		@Override
		public PostActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PostActionViewHolder(LayoutInflater.from(parent.getContext()), parent);
		}

		@Override
		public int getItemCount() {
			return actions.size();
		}
	}
}
