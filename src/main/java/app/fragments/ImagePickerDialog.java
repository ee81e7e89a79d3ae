/*
 * Shows the device's gallery images in a grid inside a bottom-sheet dialog and hands the tapped
 * image to a listener, then closes. onAttach chooses the listener, onCreate restores any saved
 * list, and setupDialog builds the sheet and grid and, on a fresh start only, asks the activity's
 * LoaderManager for the images. The images list is shared by the loader callbacks, the adapter and
 * onSaveInstanceState. The loader callbacks replace the list as a whole and then refresh the
 * adapter. Tapping a cell goes through notifyImagePicked, which reports the image and dismisses.
 */
package app.fragments;

import af.edu.milera.R;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.loaders.GalleryImagesLoader;
import app.model.FileAttachment2;
import app.util.AppUtils;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;

import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

public class ImagePickerDialog extends BottomSheetDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<FileAttachment2>> {
    private ImagePickedListener listener;
    private ImageAdapter adapter;
    /**
     * The adapter reads this list by position. The loader callbacks swap in a new list rather than
     * editing it, so each swap must be followed by notifyDataSetChanged.
     */
    private ArrayList<FileAttachment2> images = new ArrayList<>();
    private boolean restored;
    /**
     * Captured in setupDialog. Both the show listener and behaviorCallback dereference it.
     */
    private BottomSheetBehavior behavior;

    public static ImagePickerDialog newInstance() {
        return new ImagePickerDialog();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the list is read back from "galleryImages". The restored flag then
        // stops setupDialog from querying the gallery again.
        if (savedInstanceState != null) {
            restored = true;
            images = savedInstanceState.getParcelableArrayList("galleryImages");
        } else {
            restored = false;
        }
    }

    /**
     * Reports and dismisses only while a listener is set. After onDetach clears it, a tap does
     * nothing.
     */
    private void notifyImagePicked(FileAttachment2 file) {
        if (listener != null) {
            listener.onImagePicked(file);
            dismiss();
        }
    }


    /**
     * Uses the activity's LoaderManager with a fixed id. If a loader with that id already exists,
     * initLoader reuses it and redelivers its last result instead of querying again.
     */
    private void loadImages() {
        if (getActivity() != null)
            getActivity().getSupportLoaderManager().initLoader(11297, /*args*/null, this);
    }

    @Override
    public androidx.loader.content.Loader<ArrayList<FileAttachment2>> onCreateLoader(int id, Bundle args) {
        Log.d("loader", "create loader called");
        return new GalleryImagesLoader(getContext());
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ArrayList<FileAttachment2>> loader, ArrayList<FileAttachment2> data) {
        images = data;
        // adapter is created in setupDialog before loadImages runs, so it exists by the time data arrives
        // here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ArrayList<FileAttachment2>> loader) {
        // The loader's data is being released, so the dialog drops its reference. The empty list
        // makes getItemCount return zero.
        images = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so a late tap cannot call into a host that is going away.
        listener = null;
        super.onDetach();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        if (getActivity() != null) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_image_list_dialog, null, false);
            dialog.setContentView(contentView);

            Window w = dialog.getWindow();

            if (w != null) {
                FrameLayout bottomSheet = w.findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(R.drawable.shape_bg_share);
                w.setSoftInputMode(SOFT_INPUT_STATE_HIDDEN);
            }

            //set callback for bottomsheet state changed
            View view = (View) contentView.getParent();

            CoordinatorLayout.LayoutParams params = ((CoordinatorLayout.LayoutParams) view.getLayoutParams());
            CoordinatorLayout.Behavior behavior = params.getBehavior();
            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                this.behavior = (BottomSheetBehavior) behavior;
                ((BottomSheetBehavior) behavior).setBottomSheetCallback(behaviorCallback);
            }
            // Opens the sheet at full height instead of its peek height.
            getDialog().setOnShowListener(dialog1 -> ImagePickerDialog.this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED));

            ImageView closeButton = contentView.findViewById(R.id.ivClose);
            TextView doneButton = contentView.findViewById(R.id.tvDone);
            RecyclerView imagesRecycler = contentView.findViewById(R.id.rvImages);

            int columnNumber;

            // The grid has 5 columns on tablets and 3 on phones. For example, 12 images take 4
            // rows on a phone and 3 rows on a tablet (12 / 5 rounded up).
            if (AppUtils.isTablet(getActivity()))
                columnNumber = 5;
            else
                columnNumber = 3;


            imagesRecycler.setLayoutManager(new GridLayoutManager(getContext(), columnNumber));
            // The adapter is assigned before loadImages, so the loader callbacks find it ready.
            imagesRecycler.setAdapter(adapter = new ImageAdapter());

            // After recreation the list restored in onCreate is shown as is.
            if (!restored)
                loadImages();

            closeButton.setOnClickListener(v -> {
                dismiss();
            });
        }
    }

    // keeps the sheet expanded and dismisses the dialog once it is hidden
    private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
            // Collapsing and dragging are both answered by requesting the expanded state, so the
            // sheet does not come to rest part-way open.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (newState == BottomSheetBehavior.STATE_DRAGGING)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate rebuild the grid after recreation without running the gallery query again.
        outState.putParcelableArrayList("galleryImages", images);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A nested dialog reports to its parent fragment, otherwise to the host activity.
        // Whichever is chosen must implement ImagePickedListener, or the cast throws
        // ClassCastException here.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            listener = (ImagePickedListener) fragment;
        } else {
            listener = (ImagePickedListener) context;
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            FileAttachment2 image = images.get(position);

            // Without a context Glide cannot start, so the holder keeps whatever it showed before.
            if (ImagePickerDialog.this.getContext() != null) {

                RequestBuilder<Drawable> builder = com.bumptech.glide.Glide
                        .with(ImagePickerDialog.this.getContext())
                        .load(image.getPath());

                builder.thumbnail(0.1f);
                builder.into(holder.imageView);

                updateCheckState(holder, image);

                // Set on every bind, so a recycled holder reports the image it is now showing, not
                // the one it showed before.
                holder.imageView.setOnClickListener(v -> {
                    notifyImagePicked(image);
                });
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the checkbox's space in the cell, so checked and
         * unchecked cells keep the same layout.
         */
        private void updateCheckState(ImageViewHolder holder, FileAttachment2 file) {
            holder.checkBox.setChecked(file.isChecked());
            if (file.isChecked())
                holder.checkBox.setVisibility(View.VISIBLE);
            else
                holder.checkBox.setVisibility(View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CheckBox checkBox;

        ImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.list_item_pick_image_1, parent, false));
            imageView = itemView.findViewById(R.id.ivImage);
            checkBox = itemView.findViewById(R.id.cbChecked);
        }
    }

    /**
     * Must be implemented by the parent fragment or the host activity (see onAttach).
     */
    public interface ImagePickedListener {
        void onImagePicked(FileAttachment2 file);
    }
}
