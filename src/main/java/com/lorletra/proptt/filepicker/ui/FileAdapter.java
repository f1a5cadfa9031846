/*
 * Shows a list of File objects as rows with an icon, name, modification time and size.
 * onCreateViewHolder inflates item_file and gives each FileViewHolder the current click listener,
 * which it calls with the adapter position on a tap. onBindViewHolder delegates to bindItem, which
 * reads the file's metadata and fills the row. The list is kept by reference and its elements are
 * cast to File.
 */
package com.lorletra.proptt.filepicker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorletra.proptt.R;

import app.model2.DateFormats;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.storage.FileSizeFormatter;
import fileutil.FileTypes;

public class FileAdapter extends RecyclerView.Adapter {

    /**
     * Each holder copies this value when it is created, so it must be set before the first rows
     * are laid out; if it is null, a tap throws NullPointerException.
     */
    private ItemClickListener itemClickListener;
    private Context context;
    private List files;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public File getItem(int position) {
        return (File) files.get(position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView title;
        private TextView subtitle;
        private TextView subtitle2;


        public FileViewHolder(View itemView, final ItemClickListener listener) {
            super(itemView);
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row is no longer
            // bound to an item, for example during a removal.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // let's trigger the interface that an interaction has happened with the active item
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            image = (ImageView) itemView.findViewById(R.id.item_file_image);
            title = (TextView) itemView.findViewById(R.id.item_file_title);
            subtitle = (TextView) itemView.findViewById(R.id.item_file_subtitle);
            subtitle2 = (TextView) itemView.findViewById(R.id.item_file_subtitle2);
        }
    }

    public void bindItem(FileViewHolder holder, int position) {

        File file = (File) files.get(position);

        // Uses the device's default time zone and locale, so the row shows local time.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        FileTypes.FileType fileType = null;
        Date clientDate = null;
        long file_size = 0;
        String file_name = file.getName();

        String date = null;
        // Every view in the row is set inside this try, so a ParseException leaves the holder
        // showing a previously bound file's values.
        try {
            // The time is formatted and then parsed back with the same UTC formatter, which yields
            // the instant cut to the precision that format records.
            clientDate = DateFormats.getUtcFullFormat().parse(DateFormats.getUtcFullFormat().format(new Date(file.lastModified())));
            date = dateFormat.format(clientDate);
            // The length is kept as a long so files of 2 GiB or more show their real size.
            file_size = file.length();
            fileType = FileTypes.getType(file);
            if (fileType == FileTypes.FileType.VIDEO) {
                try {
                    // Glide loads a frame from the video path without blocking and falls back to
                    // the video icon on failure; the catch handles errors thrown while the request
                    // is being set up.
                    Glide.with(context).load(file.getPath()).error(fileType.getIconResId()).into(holder.image);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.image.setImageResource(fileType.getIconResId());
                }
            } else {
                holder.image.setImageResource(fileType.getIconResId());
            }
            // 날짜 출력
            holder.subtitle.setText(date);
            // 파일명 출력
            holder.title.setText(file_name);

            // Directories keep the empty string, and setText still runs, so a reused holder does
            // not keep an earlier file's size.
            String format_file_size = "";

            // 파일 크기 출력
            if (!file.isDirectory()) {
                format_file_size = FileSizeFormatter.formatSize(file_size);
            }
            holder.subtitle2.setText(format_file_size);

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file, parent, false);
        return new FileViewHolder(view, itemClickListener);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The list is not copied, so after changing it the caller must call the matching notify
     * method.
     */
    public FileAdapter(Context context, List files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        this.bindItem((FileViewHolder) holder, i);
    }
}
