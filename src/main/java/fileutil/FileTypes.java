/*
 * Sorts a File into a picker category: directories first, then by the MIME type Android maps its
 * extension to. Each category carries the drawable id its row shows.
 */
package fileutil;

import android.webkit.MimeTypeMap;

import com.lorletra.proptt.R;

import java.io.File;

/**
 * The kind of a file in the file picker, told by its extension, with the icon its row shows.
 */
public class FileTypes {

    public enum FileType {
        DIRECTORY(R.drawable.icon_file_open),
        IMAGE(R.drawable.chat_default_image),
        VIDEO(R.drawable.video_play_n),
        AUDIO(R.drawable.play_n),
        DOCUMENT(R.drawable.icon_file);

        private final int iconResId;

        FileType(int iconResId) {
            this.iconResId = iconResId;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * Example: "Photo.JPG" is lowercased to "jpg", which MimeTypeMap maps to image/jpeg, giving
     * IMAGE; "README" has no dot, so the MIME type stays null and it is a DOCUMENT.
     */
    public static FileType getType(File file) {
        if (file.isDirectory()) {
            return FileType.DIRECTORY;
        }
        String name = file.getName();
        // lastIndexOf takes only the final extension, so "a.tar.gz" looks up "gz".
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        if (mimeType == null) {
            return FileType.DOCUMENT;
        }
        if (mimeType.startsWith("image/")) {
            return FileType.IMAGE;
        }
        if (mimeType.startsWith("video/")) {
            return FileType.VIDEO;
        }
        if (mimeType.startsWith("audio/")) {
            return FileType.AUDIO;
        }
        // Every other known MIME type, such as application/pdf, is also shown as a DOCUMENT.
        return FileType.DOCUMENT;
    }
}
