/*
 * Shows a bottom sheet with a grid of device images from which the user picks up to a set number,
 * then hands the picks to the host. newInstance packs the earlier picks and the limit into
 * arguments, onCreate reads them back along with any saved gallery, and setupDialog builds the
 * grid and starts the loader unless state was restored. onLoadFinished replaces the gallery list
 * and flags entries whose URI matches an earlier pick, and each tap in the adapter moves an image
 * in or out of selectedImages while flipping its selected flag. Done passes selectedImages to the
 * listener found in onAttach and then dismisses the sheet.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.application.Milera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.model.FileAttachment2;
import app.util.AppUtils;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;

import com.bumptech.glide.RequestBuilder;

import app.loader.MediaLoader;

/**
 * Implements the loader callbacks itself, so the loader started in loadImages reports back to this
 * fragment's onLoadFinished and onLoaderReset.
 */
public class ImagePickerFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<FileAttachment2>> {

    /**
     * The grid reads this list by position, so it is replaced wholesale on load results, restore
     * and reset; the restore in onCreate happens before any adapter exists, the other two are
     * followed by notifyDataSetChanged.
     */
    public ArrayList<FileAttachment2> galleryImages = new ArrayList<>();

    public ImageAdapter adapter;

    /**
     * The current picks in tap order; a tap adds the tapped gallery object itself and a second tap
     * removes it with List.remove.
     */
    public ArrayList<FileAttachment2> selectedImages = new ArrayList<>();

    /**
     * Upper bound on selectedImages.size() checked on each tap; onCreate overwrites it from the
     * arguments whenever any are set.
     */
    public int maxNumImages = 1;

    public OnImagesPickedListener listener;

    /**
     * Taken from the sheet container's layout params in setupDialog; stays null if that container
     * has no BottomSheetBehavior.
     */
    public BottomSheetBehavior bottomSheetBehavior;

    public boolean restored;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment takes precedence over the activity as receiver, and whichever it is
        // must implement OnImagesPickedListener or the cast throws ClassCastException at attach
        // time.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            listener = (OnImagesPickedListener) fragment;
        } else {
            listener = (OnImagesPickedListener) context;
        }
    }

    /**
     * onCreate reads both values back: maxNumImages bounds how many taps the adapter accepts, and
     * the list seeds selectedImages so earlier picks show as checked once the images load.
     */
    public static ImagePickerFragment newInstance(ArrayList<FileAttachment2> selectedImages, int maxNumImages) {
        ImagePickerFragment imagePickerFragment = new ImagePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("selectedImages", selectedImages);
        bundle.putInt("maxNumImages", maxNumImages);
        imagePickerFragment.setArguments(bundle);
        return imagePickerFragment;
    }

    /**
     * confirmSelection passes the fragment's own selectedImages list, not a copy, just before the
     * sheet is dismissed.
     */
    public interface OnImagesPickedListener {
        void onImagesPicked(final ArrayList<FileAttachment2> pickedImages);
    }

    public final void confirmSelection() {
        // With no listener the selection is not reported and dismiss() is not called either.
        if (listener != null) {
            listener.onImagesPicked(selectedImages);
            dismiss();
        }
    }

    /**
     * Uses the activity's loader manager with a fixed id, so initLoader reuses a loader already
     * registered under that id instead of creating one, and results go to this fragment's
     * callbacks.
     */
    public final void loadImages() {
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(11297, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the gallery comes from saved state, and restored keeps setupDialog from starting
        // the loader again.
        if (savedInstanceState != null) {
            restored = true;
            galleryImages = savedInstanceState.getParcelableArrayList("galleryImages");
        } else {
            restored = false;
        }
        // Arguments are applied after the saved gallery so they set the limit and the initial
        // picks; a saved selection read below then replaces those picks.
        if (getArguments() != null) {
            maxNumImages = getArguments().getInt("maxNumImages");
            selectedImages = getArguments().getParcelableArrayList("selectedImages");
            // A missing list becomes empty so the size checks and loops over selectedImages have a
            // list to work on.
            if (selectedImages == null)
                selectedImages = new ArrayList<>();
        }
        // Picks saved in onSaveInstanceState win over the arguments' list, since they include taps
        // made before recreation.
        if (savedInstanceState != null) {
            ArrayList<FileAttachment2> picked = savedInstanceState.getParcelableArrayList("pickedImages");
            if (picked != null)
                selectedImages = picked;
            // Picks read back from a parcel are other objects than the gallery's, so each is
            // swapped for its gallery entry, which a later tap then finds and removes.
            if (picked != null && galleryImages != null)
                for (int i = 0; i < picked.size(); i++)
                    for (FileAttachment2 galleryImage : galleryImages)
                        if (picked.get(i).getOwner() == null && picked.get(i).getUri().equals(galleryImage.getUri())) {
                            // Only picks without an owner are matched, the same test
                            // onLoadFinished uses, and break stops at the first gallery image with
                            // the same URI.
                            picked.set(i, galleryImage);
                            break;
                        }
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ArrayList<FileAttachment2>> loader, ArrayList<FileAttachment2> data) {
        // The loader's list replaces the gallery outright, and each entry is cleared first so the
        // flags set below reflect only the current selectedImages.
        galleryImages = data;

        for (FileAttachment2 galleryImage : galleryImages)
            galleryImage.setSelected(false);

        // Mark gallery images that were already picked before
        for (FileAttachment2 selectedImage : selectedImages)
            for (FileAttachment2 galleryImage : galleryImages)
                if (selectedImage.getOwner() == null && selectedImage.getUri().equals(galleryImage.getUri())) {
                    // Example: two ownerless picks whose URIs are in the new list flag those two
                    // tiles; a pick whose URI is absent stays in selectedImages but no tile shows
                    // it checked, and picks with an owner never flag a tile.
                    galleryImage.setSelected(true);
                    break;
                }

        // Relies on adapter having been created in setupDialog before results arrive.
        adapter.notifyDataSetChanged();
    }

    @Override
    public androidx.loader.content.Loader<ArrayList<FileAttachment2>> onCreateLoader(int id, Bundle args) {
        Log.d("loader", "create loader called");
        // Returns a MediaLoader for any id and does not read args; its list arrives in
        // onLoadFinished.
        return new MediaLoader(getContext());
    }


    @Override
    public void onDetach() {
        // Drops the reference to the host past detach; onAttach sets it again on the next attach.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are saved so onCreate can rebuild the grid without reloading and keep picks
        // made since the arguments were set.
        outState.putParcelableArrayList("galleryImages", galleryImages);
        outState.putParcelableArrayList("pickedImages", selectedImages);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ArrayList<FileAttachment2>> loader) {
        // An empty list rather than null, because getItemCount and onBindViewHolder read
        // galleryImages directly.
        galleryImages = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The layout is inflated and set on the dialog here rather than in onCreateView;
        // setupDialog is a restricted API of the dialog fragment, hence the lint suppression.
        super.setupDialog(dialog, style);

        if (getActivity() == null)
            return;

        // Inflated with no parent so setContentView places it; its parent then becomes the sheet
        // container whose behavior is read below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_image_list_dialog, null, false);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        if (window != null) {
            // design_bottom_sheet is the material library's sheet container id, and its background
            // is replaced by the app drawable.
            FrameLayout bottomSheet = (FrameLayout) window.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(R.drawable.shape_bg_share);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        View parent = (View) view.getParent();
        // The inflated view's parent must carry CoordinatorLayout.LayoutParams or this cast throws.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (parent.getLayoutParams());
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            bottomSheetBehavior = (BottomSheetBehavior) behavior;
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        }

        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // Expanding on show skips the collapsed peek height so the whole grid opens at
                // once.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        ImageView closeButton = (ImageView) view.findViewById(R.id.ivClose);
        TextView doneButton = (TextView) view.findViewById(R.id.tvDone);

        RecyclerView imagesRecycler = (RecyclerView) view.findViewById(R.id.rvImages);

        // Example: a tablet gets 5 columns and a phone 3, as decided by AppUtils.isTablet.
        int spanCount = (AppUtils.isTablet(getActivity())) ? 5 : 3;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        imagesRecycler.setLayoutManager(layoutManager);

        adapter = new ImageAdapter();
        imagesRecycler.setAdapter(adapter);

        if (!restored)
            loadImages();

        // Close dismisses without calling the listener, so picks made in this session are not
        // reported.
        closeButton.setOnClickListener(v -> dismiss());

        doneButton.setOnClickListener(v -> confirmSelection());
    }

    // Keeps the sheet expanded and closes the dialog once it is hidden
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }

            // Collapsed and dragging both snap back to expanded, so only reaching the hidden state
            // leads to dismiss().
            if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            if (newState == BottomSheetBehavior.STATE_DRAGGING)
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Reads the enclosing fragment's galleryImages by position, so every replacement of that list
     * needs a notifyDataSetChanged, as the load and reset callbacks do.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()), viewGroup);
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder viewHolder, int i) {
            final FileAttachment2 image = galleryImages.get(i);

            // Without a context Glide cannot be started, so the holder is left unbound and keeps
            // whatever an earlier bind put in it.
            if (getContext() == null)
                return;

            RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(getContext()).load(image.getUri());
            request.thumbnail(0.1f);
            request.into(viewHolder.imageView);

            updateCheckState(viewHolder, image);

            // The handler closes over this position's image, so each rebind installs a fresh
            // listener for the new item.
            viewHolder.imageView.setOnClickListener(v -> {
                if (image.isSelected()) {
                    selectedImages.remove(image);
                    image.setSelected(false);
                    updateCheckState(viewHolder, image);
                } else {
                    // Example: with maxNumImages 3 and three picks, a tap on an unchecked tile
                    // shows the toast and changes nothing; tapping a checked tile first drops the
                    // count back to 2.
                    if (selectedImages.size() < maxNumImages) {
                        image.setSelected(true);
                        updateCheckState(viewHolder, image);
                        selectedImages.add(image);
                    } else {
                        Toast.makeText(Milera.getInstance(), R.string.you_cannot_select_more_than_3_images, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * The box is both checked and shown only for selected images; unselected tiles hide it
         * with INVISIBLE, which keeps its space in the layout.
         */
        public final void updateCheckState(ImageViewHolder viewHolder, final FileAttachment2 image) {
            viewHolder.checkBox.setChecked(image.isSelected());

            if (image.isSelected())
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            else
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return galleryImages.size();
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public CheckBox checkBox;

        public ImageViewHolder(LayoutInflater inflater, ViewGroup container) {
            // Inflated against the recycler without attaching, so the layout params fit the grid
            // while RecyclerView adds the view itself.
            super(inflater.inflate(R.layout.list_item_pick_image_1, container, false));
            imageView = itemView.findViewById(R.id.ivImage);
            checkBox = itemView.findViewById(R.id.cbChecked);
        }
    }
}
