/*
 * A chat screen that shows a vertical list of messages and a horizontal strip of images loaded
 * from the device. It only runs when launched with a "mBundle" extra; otherwise it shows a toast
 * and finishes. The pick-image button toggles the strip. On API 23 and later it first asks for
 * storage and camera permissions, and either path ends in loadImages, which shows a progress bar
 * and starts a MediaLoader whose result is put into images by onLoadFinished. Tapping a strip
 * image or pressing send appends a MediaItem to messages. Both inner adapters read the activity's
 * messages and images fields directly, so each change must be followed by notifyDataSetChanged.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.loader.MediaLoader;
import app.model.FileAttachment2;
import app.model.MediaItem;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the loader callback for the image strip. The list fields below are shared state between
 * the click handlers, the loader callbacks and the two inner adapters.
 */
public class MessageActivity extends BaseLanguageActivity implements LoaderManager.LoaderCallbacks<ArrayList<FileAttachment2>> {

    /**
     * Backing list for MessageAdapter, read by position. Items are only ever appended here, so the
     * newest message is always at getItemCount() - 1.
     */
    public ArrayList<MediaItem> messages = new ArrayList<>();
    /**
     * Backing list for ImagePickerAdapter. It is replaced as a whole rather than edited in place;
     * the adapter reads the field each time it binds, so reassigning it and then notifying is
     * enough.
     */
    public ArrayList<FileAttachment2> images = new ArrayList<>();

    public RecyclerView messagesRecycler;
    public RecyclerView imagesToPickRecycler;
    public MessageActivity.ImagePickerAdapter imagePickerAdapter;
    public MessageActivity.MessageAdapter messageAdapter;
    public View galleryLayout;
    public View collapseView;
    public ProgressBar progressBar;
    public ImageView pickImageButton;
    public ImageView sendButton;
    public TextView titleView;
    public EditText messageInput;

    @Override
    public Loader<ArrayList<FileAttachment2>> onCreateLoader(int id, Bundle args) {
        Log.d("loader", "create loader called");
        return new MediaLoader(this);
    }

    /**
     * Called only from the API 23+ branch of the pick-image click handler. Both branches of the
     * rationale check make the same request for storage and camera under code 123, so the outcome
     * always arrives in onRequestPermissionsResult.
     */
    public final void requestImagePermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        123);


            } else {

                // No explanation needed, we can request the permission.

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        123);
            }
        } else {
            // Storage is already granted, so the images load at once without a permission round
            // trip.
            loadImages();
        }
    }

    /**
     * The gallery is shown in its loading state first, so the user sees the progress bar until
     * onLoadFinished swaps it for the strip.
     */
    public final void loadImages() {
        setGalleryVisible(true);
        setLoadingVisible(true);
        // initLoader reuses an existing loader with this id instead of creating a new one. A later
        // call therefore gets the data already loaded rather than starting a fresh scan.
        getSupportLoaderManager().initLoader(11297, null, this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FileAttachment2>> loader, ArrayList<FileAttachment2> data) {
        // The loader's list replaces the field before notifying, so the adapter counts and binds
        // the new data.
        images = data;
        imagePickerAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        imagesToPickRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the whole gallery panel, which contains both the image strip and the progress
     * bar.
     */
    public void setGalleryVisible(boolean visible) {
        if (!visible) {
            galleryLayout.setVisibility(View.GONE);
        } else {
            galleryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The strip and the progress bar are kept mutually exclusive: exactly one of them is visible
     * after either branch.
     */
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            imagesToPickRecycler.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            imagesToPickRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FileAttachment2>> loader) {
        // Swaps in an empty list so the adapter no longer points at data from the reset loader.
        images = new ArrayList<>();
        imagePickerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every view field is assigned only inside this branch. The other branch finishes the
        // activity, so the rest of the class depends on this branch having run.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle extra = getIntent().getBundleExtra("mBundle");
            // Seeds the list with one message, so the list starts with one item and the scroll
            // below targets position 0.
            messages.add(new MediaItem(null, "Hello! this is first message", true, Calendar.getInstance().getTimeInMillis(), true));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                titleView = (TextView) findViewById(R.id.title);
                // Uses the "message" entry of the bundle as the title when present, and otherwise
                // the default activity title.
                titleView.setText(extra.containsKey("message") ? extra.getString("message") : getString(R.string.title_activity_message));
            }

            imagesToPickRecycler = (RecyclerView) findViewById(R.id.rvImagesToPick);
            messagesRecycler = (RecyclerView) findViewById(R.id.rvMessages);
            galleryLayout = findViewById(R.id.llGalleryImages);
            collapseView = findViewById(R.id.collapse);
            progressBar = (ProgressBar) findViewById(R.id.pbProgress);
            pickImageButton = (ImageView) findViewById(R.id.ivPickImage);
            messageInput = (EditText) findViewById(R.id.etTextMessage);
            sendButton = (ImageView) findViewById(R.id.ivSend);
            imagePickerAdapter = new MessageActivity.ImagePickerAdapter(this);
            // The image strip scrolls sideways and is not reversed, so image 0 is at the left.
            imagesToPickRecycler.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false));
            imagesToPickRecycler.setItemAnimator(new DefaultItemAnimator());
            imagesToPickRecycler.setAdapter(imagePickerAdapter);
            imagesToPickRecycler.addOnItemTouchListener(new RecyclerTouchListener(this,
                    imagesToPickRecycler, new OnViewClickListener() {
                @Override
                public void onViewLongClicked(View view, int position) {
                }

                @Override
                public void onViewClicked(View view, int position) {
                    // Tapping a gallery image adds it as an image-only message with null
                    // text and closes the gallery.
                    messages.add(new MediaItem(images.get(position).getUri(), null, true, Calendar.getInstance().getTimeInMillis(), false));
                    messageAdapter.notifyDataSetChanged();
                    setGalleryVisible(false);
                    // Scrolls to the item just added: after the seed message and one image, the
                    // count is 2 and the target is position 1.
                    messagesRecycler.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                }
            }));

            messageAdapter = new MessageAdapter(this);
            messagesRecycler.setLayoutManager(new LinearLayoutManager(this));
            messagesRecycler.setItemAnimator(new DefaultItemAnimator());
            messagesRecycler.setAdapter(messageAdapter);
            messagesRecycler.addOnItemTouchListener(new RecyclerTouchListener(this,
                    messagesRecycler, new OnViewClickListener() {
                @Override
                public void onViewClicked(View view, int position) {
                }

                @Override
                public void onViewLongClicked(View view, int position) {
                }
            }));
            // Starts the list at its last item; with only the seed message, that is position 0.
            messagesRecycler.scrollToPosition(messagesRecycler.getAdapter().getItemCount() - 1);
            pickImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Permissions are requested only on API 23 and later. Below that, the branch
                    // calls loadImages directly; otherwise the two branches are identical. A
                    // visible gallery is hidden, and an already loaded list is reshown without
                    // running the loader again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (galleryLayout.getVisibility() == View.VISIBLE) {
                            setGalleryVisible(false);
                        } else {
                            if (images != null && images.size() > 0) {
                                // Forces the strip visible and the progress bar hidden, since the
                                // panel may last have been closed while still loading.
                                setLoadingVisible(false);
                                setGalleryVisible(true);
                            } else {
                                requestImagePermissions();
                            }
                        }
                    } else {
                        if (galleryLayout.getVisibility() == View.VISIBLE) {
                            setGalleryVisible(false);
                        } else {
                            if (images != null && images.size() > 0) {
                                setLoadingVisible(false);
                                setGalleryVisible(true);
                            } else {
                                loadImages();
                            }
                        }
                    }
                }
            });
            // Hides the gallery panel without touching the loaded images, so the next pick-image
            // tap reshows them from the cache.
            collapseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGalleryVisible(false);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input still adds a message: getText() yields an empty string rather
                    // than null, so the bind step shows an empty text view.
                    messages.add(new MediaItem(null, messageInput.getText().toString(), true, Calendar.getInstance().getTimeInMillis(), true));
                    messageAdapter.notifyDataSetChanged();
                    // The input is cleared only after its text has been copied into the new item.
                    messageInput.setText("");
                    messagesRecycler.smoothScrollToPosition(messageAdapter.getItemCount() - 1);

                }
            });
        }else{
            // The toast is made from Milera.getInstance() rather than this activity, which is
            // about to finish.
            Toast.makeText(Milera.getInstance(),R.string.network_problem_try_again,Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back key; the call to super still runs
        // afterwards for every item.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isPermissionAccepted = false;
        // A granted storage entry is enough to start loading, whatever the request code; Android
        // 13 and later grant no storage permission, so there any granted entry is. If the
        // request was interrupted, both arrays are empty and nothing loads.
        for (int i = 0; i < permissions.length; i++) {
            if ((Build.VERSION.SDK_INT >= 33 || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]))
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                isPermissionAccepted = true;
            }
        }
        if (isPermissionAccepted) {
            loadImages();
        }
    }

    /**
     * Binds messages into one of two row layouts, chosen by getItemViewType from each item's sent
     * flag.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 comes from getItemViewType for sent items and gets the sent layout; any other
            // type gets the received layout. Both layouts must contain the ids that
            // MessageViewHolder looks up.
            if (viewType == 0) {
                return new MessageViewHolder(inflater.inflate(
                        R.layout.list_item_messages_list_item_sent, parent, false));
            }
            return new MessageViewHolder(inflater.inflate(
                    R.layout.list_item_messages_list_item_received, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MessageViewHolder messageHolder = (MessageViewHolder) holder;
            MediaItem item = messages.get(position);

            // Image and text are each shown or hidden separately, so a row can hold an image,
            // text, both or neither. The else branches matter because holders are recycled and may
            // still show views from an earlier item.
            if (item.getImagePath() != null) {
                messageHolder.messageImage.setVisibility(View.VISIBLE);
                Glide.with(MessageActivity.this)
                        .load(item.getImagePath())
                        .apply(RequestOptions.circleCropTransform())
                        .into(messageHolder.messageImage);

                // Tapping either the image or the text toggles the date line for this row only.
                messageHolder.messageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleDate(messageHolder);
                    }
                });

            } else {
                messageHolder.messageImage.setVisibility(View.GONE);
            }
            if (item.getText() != null) {
                messageHolder.messageText.setVisibility(View.VISIBLE);
                messageHolder.messageText.setText(item.getText());
                messageHolder.messageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleDate(messageHolder);
                    }
                });
            } else {
                messageHolder.messageText.setVisibility(View.GONE);
            }
            // The status label follows the same sent flag that chose the layout.
            if (item.isSent()) {
                messageHolder.deliveryStatusView.setText(R.string.delivered);
            } else {
                messageHolder.deliveryStatusView.setText(R.string.received);
            }
            // The relative time is computed when the row is bound, so it only refreshes when the
            // row is bound again.
            messageHolder.dateView.setText(AppUtils.getRelativeTime(MessageActivity.this, item.getTimestamp()));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Must match the type check in onCreateViewHolder: 0 selects the sent layout and 1 the
            // received layout.
            if (messages.get(position).isSent())
                return 0;
            else
                return 1;
        }

        /**
         * Flips the date view between visible and gone; the state lives on the view, not on the
         * MediaItem.
         */
        public final void toggleDate(MessageAdapter.MessageViewHolder messageHolder) {
            if (messageHolder.dateView.getVisibility() == View.VISIBLE) {
                messageHolder.dateView.setVisibility(View.GONE);
            } else {
                messageHolder.dateView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks up the four views once per inflated row, so binding does not search the layout
         * again.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {

            public TextView deliveryStatusView;
            public TextView messageText;
            public TextView dateView;
            public ImageView messageImage;

            public MessageViewHolder(View v) {
                super(v);
                deliveryStatusView = v.findViewById(R.id.tvDeliveryStatus);
                messageText = v.findViewById(R.id.tvMessage);
                dateView = v.findViewById(R.id.tvDate);
                messageImage = v.findViewById(R.id.ivMImage);
            }
        }
    }

    /**
     * Binds each entry of images into a rounded thumbnail in the horizontal strip. Taps on the
     * thumbnails are handled by the touch listener set up in onCreate.
     */
    public class ImagePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;

        public ImagePickerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageViewHolder(inflater.inflate(R.layout.list_item_pick_image, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            FileAttachment2 item = images.get(position);

            RequestOptions requestOptions = new RequestOptions();
            // The corner radius is 16 dp, converted to pixels by AppUtils.dpToPx and truncated to
            // an int.
            requestOptions = RequestOptions.bitmapTransform(new RoundedCorners((int) AppUtils.dpToPx(MessageActivity.this, 16.0F)));
            Glide.with(MessageActivity.this)
                    .load(item.getPath())
                    .apply(requestOptions)
                    .into(imageHolder.imageView);
        }

        @Override
        public int getItemCount() {
            // Counts the images field at call time, so it reflects whichever list the loader
            // callbacks last assigned.
            return images.size();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            public ImageView imageView;

            public ImageViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.ivImageToPick);
            }
        }
    }

}
