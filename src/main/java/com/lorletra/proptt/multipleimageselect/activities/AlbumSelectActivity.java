/*
 * Lets the user pick pictures from the device's media store in a grid and returns them to the
 * caller. onCreate reads the cap and loads every image once into the images list, then binds a
 * grid adapter to that list. Taps flip each Image's isSelected flag and keep selectedCount in
 * step, and updateCount refreshes the counter and the Done button. Done collects the flagged
 * images into the result intent and finishes.
 */
package com.lorletra.proptt.multipleimageselect.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.lorletra.proptt.R;
import com.lorletra.proptt.multipleimageselect.models.Image;

import java.util.ArrayList;

/**
 * Picks up to "limit" pictures of the device, newest first. Done returns them as the parcelable
 * list "images".
 */
public class AlbumSelectActivity extends AppCompatActivity {

    /**
     * The single source of selection: the grid shows these objects and Done filters them by their
     * own isSelected flags.
     */
    private final ArrayList<Image> images = new ArrayList<Image>();
    private int limit;
    /**
     * Changed only by the tap handler, by one per tap, so it always equals the number of flagged
     * images without a scan.
     */
    private int selectedCount;
    private TextView countText;
    private View doneButton;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);

        // Without a "limit" extra there is no cap, as Integer.MAX_VALUE is never reached.
        limit = getIntent().getIntExtra("limit", Integer.MAX_VALUE);
        countText = findViewById(R.id.txt_selected_count);
        doneButton = findViewById(R.id.btn_done);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picked images come back in grid order, newest first, not in the order they were
                // tapped.
                ArrayList<Image> selected = new ArrayList<Image>();
                for (Image image : images) {
                    if (image.isSelected) {
                        selected.add(image);
                    }
                }
                Intent result = new Intent();
                result.putParcelableArrayListExtra("images", selected);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Images are loaded before the adapter is built so the grid's first layout already has
        // them. The query runs on the main thread.
        loadImages();
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The media-store _ID serves as a stable row id.
                return images.get(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The grid only ever hands back cells this adapter made, so the cast holds.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    // Square cells: the height follows the column width.
                    view = new ImageView(AlbumSelectActivity.this) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                        }
                    };
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Image image = images.get(position);
                // Dimming to 40% opacity is the only mark of a picked image.
                view.setAlpha(image.isSelected ? 0.4f : 1f);
                Glide.with(AlbumSelectActivity.this).load(image.path).into(view);
                return view;
            }
        };
        GridView grid = findViewById(R.id.grid_images);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Image image = images.get(position);
                // At the cap only unpicking goes through. With limit 3 and three picked, a tap on
                // an unpicked image is ignored, while a tap on a picked one still unpicks it.
                if (!image.isSelected && selectedCount >= limit) {
                    return;
                }
                image.isSelected = !image.isSelected;
                selectedCount += image.isSelected ? 1 : -1;
                // Rebinding the visible cells makes the new alpha show.
                adapter.notifyDataSetChanged();
                updateCount();
            }
        });
        updateCount();
    }

    private void loadImages() {
        // The order of these columns fixes the indices 0, 1 and 2 read in the loop below.
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, and the grid shows nothing.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                images.add(new Image(cursor.getLong(0), cursor.getString(1), cursor.getString(2), false));
            }
        } finally {
            // Closed in finally so the cursor is released even if building an Image throws.
            cursor.close();
        }
    }

    private void updateCount() {
        // Without a cap the counter shows picked over total, e.g. "2/140"; with a cap of 5 it
        // shows "2/5".
        countText.setText(selectedCount + "/" + (limit == Integer.MAX_VALUE ? images.size() : limit));
        // Done stays disabled until one image is picked, so the returned list is never empty.
        doneButton.setEnabled(selectedCount > 0);
    }
}
