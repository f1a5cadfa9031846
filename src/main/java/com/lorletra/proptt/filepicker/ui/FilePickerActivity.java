/*
 * One activity reuses a single RecyclerView. showDirectory records the path, shows it in the
 * header and swaps in a new FileAdapter for the folder's visible entries, so moving between
 * folders never opens a new screen. currentPath is the only navigation state, and onBackPressed
 * walks it up through FileSizeFormatter.parentPath until it equals rootPath. A chosen file goes
 * back to the caller through setResult with the extras result_file_path and result_file_size.
 * Leaving at the root sets no result.
 */
package com.lorletra.proptt.filepicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletra.proptt.R;

import app.storage.FileSizeFormatter;

import java.io.File;
import java.io.FileFilter;

/**
 * Browses the external storage from its root; a tap on a folder opens it, a tap on a file returns
 * its path and size, back goes up a level and leaves at the root.
 */
public class FilePickerActivity extends AppCompatActivity {

    private final FileFilter visibleFiles = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Hidden entries, such as dot files, are left out of every listing.
            return !file.isHidden();
        }
    };

    private String rootPath;
    private String currentPath;
    private TextView pathText;
    private RecyclerView fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        pathText = findViewById(R.id.file_picker_path);
        fileList = findViewById(R.id.file_picker_list);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button takes the same path as the system back key, going up
                // one folder before it leaves.
                onBackPressed();
            }
        });
        // The root is fixed to the external storage directory, and back never climbs above it.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        showDirectory(rootPath);
    }

    private void showDirectory(String path) {
        currentPath = path;
        pathText.setText(path);
        // A new adapter is built for each folder, so the clicked position always indexes the
        // listing on screen.
        final FileAdapter adapter = new FileAdapter(this, FileSizeFormatter.listFiles2(path, visibleFiles));
        adapter.setItemClickListener(new FileAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                File file = adapter.getItem(position);
                if (file.isDirectory()) {
                    showDirectory(file.getAbsolutePath());
                } else {
                    Intent result = new Intent();
                    result.putExtra("result_file_path", file.getAbsolutePath());
                    // The size goes out in bytes, as a long.
                    result.putExtra("result_file_size", file.length());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        fileList.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // A plain string compare, so it works only while currentPath and rootPath share the same
        // absolute form. Both come from getAbsolutePath, and parentPath must keep that form.
        if (currentPath.equals(rootPath)) {
            super.onBackPressed();
        } else {
            showDirectory(FileSizeFormatter.parentPath(currentPath));
        }
    }
}
