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

import j.s.a.a;

import java.util.ArrayList;

import l.c.a.h_2;
import l.f.b.f.r.b;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

/**
 * Shows gallery images in a grid inside a bottom sheet. Tapping an image reports it to
 * ImagePickedListener.
 */
public class ImagePickerDialog extends b implements a.a_2<ArrayList<FileAttachment2>> {
    private ImagePickedListener listener;
    private ImageAdapter adapter;
    private ArrayList<FileAttachment2> images = new ArrayList<>();
    private boolean restored;
    private BottomSheetBehavior behavior;

    public static ImagePickerDialog newInstance() {
        return new ImagePickerDialog();
    }


    @Override
    public void C0(@Nullable Bundle savedInstanceState) {
        super.C0(savedInstanceState);
        // After recreation the list is read back from "galleryImages". The restored flag then
        // stops m2 from querying the gallery again.
        if (savedInstanceState != null) {
            restored = true;
            images = savedInstanceState.getParcelableArrayList("galleryImages");
        } else {
            restored = false;
        }
    }

    /**
     * Reports the image and calls e2 only when a listener is attached.
     */
    private void notifyImagePicked(FileAttachment2 file) {
        if (listener != null) {
            listener.onImagePicked(file);
            e2();
        }
    }


    private void loadImages() {
        if (j() != null)
            j().s0().c(11297, /*args*/null, this);
    }

    @Override
    public j.s.b.b<ArrayList<FileAttachment2>> I(int id, Bundle args) {
        Log.d("loader", "create loader called");
        return new GalleryImagesLoader(t());
    }

    @Override
    public void G(j.s.b.b<ArrayList<FileAttachment2>> loader, ArrayList<FileAttachment2> data) {
        images = data;
        // adapter is created in m2 before loadImages runs, so it exists by the time data arrives
        // here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void l0(j.s.b.b<ArrayList<FileAttachment2>> loader) {
        // The list is replaced with an empty one rather than null, so getItemCount can always call
        // size().
        images = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void L0() {
        listener = null;
        super.L0();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void m2(Dialog dialog, int style) {
        super.m2(dialog, style);

        if (j() != null) {
            View contentView = j().getLayoutInflater().inflate(R.layout.fragment_image_list_dialog, null, false);
            dialog.setContentView(contentView);

            Window w = dialog.getWindow();

            if (w != null) {
                FrameLayout bottomSheet = w.findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(R.drawable.shape_bg_share);
                // The keyboard is kept closed when the sheet opens.
                w.setSoftInputMode(SOFT_INPUT_STATE_HIDDEN);
            }

            //set callback for bottomsheet state changed
            View view = (View) contentView.getParent();

            CoordinatorLayout.e params = ((CoordinatorLayout.e) view.getLayoutParams());
            CoordinatorLayout.Behavior behavior = params.f();
            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                this.behavior = (BottomSheetBehavior) behavior;
                ((BottomSheetBehavior) behavior).c0(behaviorCallback);
            }
            // Opens the sheet fully expanded instead of at its peek height.
            h2().setOnShowListener(dialog1 -> ImagePickerDialog.this.behavior.n0(BottomSheetBehavior.STATE_EXPANDED));

            ImageView closeButton = contentView.findViewById(R.id.ivClose);
            TextView doneButton = contentView.findViewById(R.id.tvDone);
            RecyclerView imagesRecycler = contentView.findViewById(R.id.rvImages);

            int columnNumber;

            // The grid has 5 columns on tablets and 3 otherwise.
            if (AppUtils.isTablet(j()))
                columnNumber = 5;
            else
                columnNumber = 3;


            imagesRecycler.setLayoutManager(new GridLayoutManager(t(), columnNumber));
            imagesRecycler.setAdapter(adapter = new ImageAdapter());

            // A restored list is shown as saved and is not reloaded.
            if (!restored)
                loadImages();

            closeButton.setOnClickListener(v -> {
                e2();
            });
        }
    }

    // keeps the sheet expanded and dismisses the dialog once it is hidden
    private BottomSheetBehavior.f behaviorCallback = new BottomSheetBehavior.f() {
        @Override
        public void a(@NonNull View bottomSheet, float slideOffset) {
        }

        @Override
        public void b(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                e2();
            if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                behavior.n0(BottomSheetBehavior.STATE_EXPANDED);
            if (newState == BottomSheetBehavior.STATE_DRAGGING)
                behavior.n0(BottomSheetBehavior.STATE_EXPANDED);
        }
    };

    @Override
    public void b1(Bundle outState) {
        super.b1(outState);
        // Read back in C0, which requires FileAttachment2 to be Parcelable.
        outState.putParcelableArrayList("galleryImages", images);
    }


    @Override
    public void z0(Context context) {
        super.z0(context);
        Fragment fragment = H();
        if (fragment != null) {
            // The listener object must implement ImagePickedListener, or the cast throws
            // ClassCastException.
            listener = (ImagePickedListener) fragment;
        } else {
            listener = (ImagePickedListener) context;
        }
    }

    private class ImageAdapter extends RecyclerView.g<ImageViewHolder> {

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            FileAttachment2 image = images.get(position);

            if (ImagePickerDialog.this.t() != null) {

                h_2<Drawable> builder = l.c.a.b
                        .t(ImagePickerDialog.this.t())
                        .q(image.getPath());

                builder.U0(0.1f);
                builder.K0(holder.imageView);

                updateCheckState(holder, image);

                // A single tap picks one image. The checkbox only reflects file.isChecked() and is
                // never toggled here.
                holder.imageView.setOnClickListener(v -> {
                    notifyImagePicked(image);
                });
            }
        }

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

    private class ImageViewHolder extends RecyclerView.c0 {
        ImageView imageView;
        CheckBox checkBox;

        ImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // The parent supplies layout params only. RecyclerView attaches the view itself, so
            // attachToRoot must stay false.
            super(inflater.inflate(R.layout.list_item_pick_image_1, parent, false));
            imageView = itemView.findViewById(R.id.ivImage);
            checkBox = itemView.findViewById(R.id.cbChecked);
        }
    }

    public interface ImagePickedListener {
        void onImagePicked(FileAttachment2 file);
    }
}
