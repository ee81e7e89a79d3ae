/*
 * Shows the signed-in user's name, contact and photo above a list of settings rows, and routes row
 * taps to language selection, a sign-out confirmation or two test screens. onCreate gets
 * PrefManager and a fragment-scoped TagListState, then fills its items list once. onViewCreated
 * fills the header from the same preferences and attaches SettingsAdapter, which binds each Badge
 * by its numeric type: 2 is language, 3 is sign out, and 6 and 7 are the test screens. The same
 * type numbers drive both the row layout in bind and the click switch.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.FrescoTestActivity;
import af.edu.milera.activities.InstitutionsActivity;
import af.edu.milera.activities.LanguageActivity;
import af.edu.milera.activities.ProfileActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Badge;
import app.model.UserProfile2;
import app.util.AppUtils;
import app.viewmodel.FlagState;
import app.viewmodel.TagListState;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Assigned in onCreate and read by the header, the row list setup, openProfile and the
	 * sign-out action.
	 */
	public PrefManager prefManager;

	/**
	 * Holds the settings rows. Because it comes from a ViewModelProvider bound to this fragment,
	 * the list outlives view recreation and configuration changes.
	 */
	public TagListState settingsViewModel;

	public TextView profileNameView;
	public TextView profileContactView;
	public ImageView profileImageView;
	public RecyclerView settingsList;

	public SettingsFragment() {
		// Required empty public constructor
	}

	public static SettingsFragment newInstance() {

		return new SettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefManager must be assigned before populateSettingsItems runs, because that method
		// reads the stored user id from it.
		prefManager = PrefManager.getInstance(getContext());
		settingsViewModel = new ViewModelProvider(this).get(TagListState.class);
		FlagState flagViewModel = new ViewModelProvider(getActivity()).get(FlagState.class);
		populateSettingsItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView txtVersion = view.findViewById(R.id.tvAppVersion);
		txtVersion.setText(String.format("v %s", "1.1.8.4"));
		profileNameView = view.findViewById(R.id.tvProfileName);
		profileContactView = view.findViewById(R.id.tvPhoneEmail);
		profileImageView = view.findViewById(R.id.ivProfileImage);
		settingsList = view.findViewById(R.id.rvSettings);

		// The edit icon opens the profile screen, and the product-of logo opens an external web
		// page.
		view.findViewById(R.id.ivEditProfile).setOnClickListener(v -> openProfile());
		view.findViewById(R.id.ivProductOf).setOnClickListener(v -> openWebsite());

		profileNameView.setText(prefManager.getUserDisplayName());

		// The phone is shown unless it is null, the literal text "null" in any letter case, or
		// blank. A stored "NULL", for example, shows the email instead.
		if (prefManager.getUserPhone() == null || prefManager.getUserPhone().equalsIgnoreCase("null") || prefManager.getUserPhone().trim().isEmpty()) {
			profileContactView.setText(prefManager.getUserEmail());
		} else {
			profileContactView.setText(prefManager.getUserPhone());
		}

		// The same boy drawable is shown while the image loads and if loading fails, and the
		// result is cropped to a circle.
		Glide.with(getContext())
				.load(prefManager.getUserImage())
				.apply(RequestOptions.circleCropTransform()
						.error(R.drawable.boy)
						.placeholder(R.drawable.boy))
				.into(profileImageView);

		settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
		settingsList.setItemAnimator(new DefaultItemAnimator());
		settingsList.setAdapter(new SettingsAdapter());
	}

	/**
	 * Runs only when the list is empty, so a recreated fragment that gets back the retained
	 * ViewModel does not append a second copy. Rows are added in order: language, then the two
	 * test rows for the two listed user ids, then sign out last. Every Badge gets an empty fourth
	 * argument and a null image, so bind hides the row image for all of them.
	 */
	public final void populateSettingsItems() {
		if (settingsViewModel.items.size() == 0) {
			settingsViewModel.items.add(new Badge(2, R.drawable.ic_language_switcher, getString(R.string.select_language), "", null));

			// The null checks on prefManager and the stored id stop the comparison from throwing
			// for a user with no stored id.
			if (prefManager != null && prefManager.getUserId() != null && (prefManager.getUserId().equals("5d51574e7c2ace38b0c1e4dd") || prefManager.getUserId().equals("5bffedfecb4d490563a4c65b"))) {
				settingsViewModel.items.add(new Badge(6, R.drawable.ic_about, "Fresco Test Activity", "", null));
				settingsViewModel.items.add(new Badge(7, R.drawable.ic_about, "Institutions Activity", "", null));
			}
			settingsViewModel.items.add(new Badge(3, R.drawable.ic_exit, getString(R.string.sign_out), "", null));
		}
	}

	public final void openWebsite() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"));
		startActivity(intent);
	}

	/**
	 * The profile is wrapped in a Bundle under "user", and that Bundle is put under the extra
	 * "mBundle", so the receiving screen must unwrap both keys.
	 */
	public final void openProfile() {
		Intent i = new Intent(getActivity(), ProfileActivity.class);
		UserProfile2 user = new UserProfile2(prefManager.getUserId(), prefManager.getUserName(), prefManager.getUserLastName(), prefManager.getUserDisplayName(), prefManager.getUserImage());

		Bundle mBundle = new Bundle();
		mBundle.putParcelable("user", user);
		i.putExtra("mBundle", mBundle);
		startActivity(i);
	}

	/**
	 * Reads settingsViewModel.items directly, so the row count and content follow that list
	 * without a separate copy.
	 */
	public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

		@Override
		public void onBindViewHolder(final SettingsViewHolder holder, final int position) {

			holder.bind(settingsViewModel.items.get(position));
		}

		@Override
		public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
			return new SettingsViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.list_item_settings, parent, false));
		}

		@Override
		public int getItemCount() {
			return settingsViewModel.items.size();
		}

		public class SettingsViewHolder extends RecyclerView.ViewHolder {

			public ImageView iconView;
			public ImageView profileImageView;
			public ImageView arrowView;
			public TextView titleView;
			public ConstraintLayout itemLayout;
			public ConstraintLayout clickLayout;

			public SettingsViewHolder(View view) {
				super(view);
				iconView = view.findViewById(R.id.ivIcon);
				profileImageView = view.findViewById(R.id.ivProfileImage);
				titleView = view.findViewById(R.id.tvTitle);
				arrowView = view.findViewById(R.id.ivRightArrow);
				itemLayout = view.findViewById(R.id.settingsLayout);
				clickLayout = view.findViewById(R.id.settingsLayoutClick);
			}

			public void bind(Badge badge) {


				// The sign-out row (type 3) has no arrow and gets 8 units of top padding converted
				// with AppUtils.intToPx, which sets it apart from the navigating rows. Other rows
				// reset their padding to zero because holders are recycled across types.
				if (badge.getType() == 3) {
					arrowView.setVisibility(View.GONE);
					itemLayout.setPadding(0, (int) AppUtils.intToPx(8, itemView.getContext()), 0, 0);
				} else {
					arrowView.setVisibility(View.VISIBLE);
					itemLayout.setPadding(0, 0, 0, 0);
				}

				iconView.setImageResource(badge.getIcon());
				titleView.setText(badge.getTitle());

				// A null image hides the view as INVISIBLE rather than GONE, so the row keeps its
				// space and alignment.
				if (badge.getImage() == null) {
					profileImageView.setVisibility(View.INVISIBLE);
				} else {
					profileImageView.setVisibility(View.VISIBLE);
					Glide.with(itemView.getContext())
							.load(badge.getImage())
							.apply(RequestOptions.circleCropTransform())
							.into(profileImageView);
				}

				// The badge is stored as the tag and read back inside the click, so the action
				// always matches whatever badge this recycled holder was last bound to.
				clickLayout.setTag(badge);
				clickLayout.setOnClickListener(view -> {
					Badge item = (Badge) view.getTag();
					switch (item.getType()) {
						case 2:
							Intent intent = new Intent(getActivity(), LanguageActivity.class);
							startActivity(intent);
							break;

						case 3:


							// Sign-out asks for confirmation first. Only Yes stops the application
							// service and hands off to AppUtils.signOutToWelcome with the stored
							// preferences.
							com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext());
							dialogBuilder.setTitle(R.string.logout);
							dialogBuilder.setMessage(R.string.logout_confirmation);
							dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
								Milera.getInstance().stopMileraService();
								AppUtils.signOutToWelcome(getActivity(), prefManager);
								dialog.dismiss();
							});
							dialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> {
								dialog.dismiss();
							});
							dialogBuilder.show();
							break;
						case 6:
							// The user id check is repeated at click time, so these screens open
							// only for the same two accounts that were given the rows.
							if (prefManager.getUserId().equals("5d51574e7c2ace38b0c1e4dd") || prefManager.getUserId().equals("5bffedfecb4d490563a4c65b")) {
								Intent goTemplateBrowse = new Intent(getActivity(), FrescoTestActivity.class);
								startActivity(goTemplateBrowse);
							}
							break;

						case 7:
							if (prefManager.getUserId().equals("5d51574e7c2ace38b0c1e4dd") || prefManager.getUserId().equals("5bffedfecb4d490563a4c65b")) {
								Intent goInstitutions = new Intent(getActivity(), InstitutionsActivity.class);
								startActivity(goInstitutions);
							}
							break;
						default:
							break;
					}
				});
			}
		}
	}

}
