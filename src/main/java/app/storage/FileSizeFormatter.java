package app.storage;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *
 * 文件目录转换
 * 
 */
public abstract class FileSizeFormatter {

    public static String parentPath(String path) {
        // Counts the slashes. A path with one or none is top level and maps to "/", e.g.
        // "/sdcard".
        int count = path.length() - path.replace("/", "").length();
        if(count <= 1) {
            return "/";
        }
        String parentPath = path.substring(0, path.lastIndexOf("/"));
        if(parentPath.equals("/storage/emulated")) {
            // Skip '/storage/emulated' and go up to '/storage'
            return "/storage";
        }
        return parentPath;
    }
    
    public static List listFiles2(String path, FileFilter filter) {
        File[] files = new File(path).listFiles(filter);
        if(files == null) {
            return new ArrayList();
        }
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw. The
        // empty case returns a resizable list instead.
        List fileList = Arrays.asList(files);
        Collections.sort(fileList, new FileComparator());
        return fileList;
    }
    
    /** 返回文件大小 单位Byte, KB, MB, GB */
    public static String formatSize(long size) {
        if(size <= 0) {
            return "0";
        }
        String units[] = {"B", "KB", "MB", "GB"};
        // unitIndex is the power of 1024. A value stays in the smaller unit until it reaches about
        // 2 of the next. For example, 1500 gives "1,500B" and 3000 gives "3KB". A size below 1 TiB
        // never exceeds unitIndex 3.
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        if(unitIndex == 1) {
            if(size < 2000) {
                unitIndex = 0;
            } else {
                unitIndex = 1;
            }
        } else if(unitIndex == 2) {
            if(size < 2048000) {
                unitIndex = 1;
            } else {
                unitIndex = 2;
            }
        } else if(unitIndex == 3) {
            if(size < 2097152000) {
                unitIndex = 2;
            } else {
                unitIndex = 3;
            }
        }
        DecimalFormat form = new DecimalFormat("###,###");
        String result = form.format(size / Math.pow(1024, unitIndex)) +units[unitIndex];
        return result;
    }

    
}
