/*
 * Orders File objects with directories before regular files, then by name ignoring case.
 */
package app.storage;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {
    public int compareFiles(File a, File b) {
        if (a == b) {
            return 0;
        }
        if (a.isDirectory() && b.isFile()) {
            return -1;
        }
        if (a.isFile() && b.isDirectory()) {
            return 1;
        }
        // This is also reached when both are directories, both are files, or one does not exist.
        return a.getName().compareToIgnoreCase(b.getName());
    }
    
    @Override
    public int compare(Object x, Object y) {
        return this.compareFiles((File) x, (File) y);
    }
}
