/*
 * Appends timestamped, comma-separated log lines to one text file on external storage. It filters
 * each entry by its type against two flags read from PttPreferences, and truncates the file once
 * it reaches 10 MiB. One shared instance holds the context and preferences. writeLog, log and
 * write run on the caller's thread, while writeLogAsync starts a new thread for each entry.
 * writeLog and rotateLog each derive the same folder and file name from the SDK level and package
 * name, and writeLog calls rotateLog itself when the size limit is reached.
 */
package app.model;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import app.model2.PttPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class FileLogger {
    private static FileLogger instance;
    private Context context;
    /**
     * Shared by every write and by rotateLog; it is only created, used and closed inside
     * synchronized (this) blocks.
     */
    private BufferedWriter writer;
    /**
     * Holds the simple class name, set once in the constructor.
     */
    public final String tag;
    private PttPreferences settings;

    private FileLogger(Context context) {
        this.tag = getClass().getSimpleName();
        this.context = context;
        settings = PttPreferences.getInstance(context);
    }

    /**
     * Creates the instance on the first call and returns it from then on; the context passed to
     * later calls is ignored.
     */
    public static FileLogger getInstance(Context context) {
        if (instance == null) {
            instance = new FileLogger(context);
        }
        return instance;
    }

    /**
     * Empties the log file by opening a FileWriter in overwrite mode and closing it at once,
     * leaving a zero-length file; when the file is missing it only creates it.
     */
    public void rotateLog() {
        String path;
        // Folder choice by SDK level: the app's external cache folder from API 30 (R), the public
        // Documents folder from API 19 (KitKat), and the external storage root below that.
        // writeLog repeats this choice, so both must stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            path = context.getExternalCacheDir().getAbsolutePath();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        path += "/ProPTT2/";

        File filepath = new File(path);

        if (!filepath.exists()) {
            try {
                // mkdirs reports failure by returning false, not by throwing; createNewFile below
                // then throws and its stack trace is printed.
                filepath.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String filename;
        // The embedded package gets its own file name, so each variant writes a separate file in
        // the shared folder.
        if (context.getPackageName().equals("com.lorletra.proptt.embedded")) {
            filename = path + "embdebug_log.txt";
        } else {
            filename = path + "debug_log.txt";
        }

        File file = new File(filename);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                synchronized (this) {
                    writer = new BufferedWriter(new FileWriter(filename, false));
                    writer.close();
                }
            } catch (IOException e) {

            }
        }
    }

    public void writeLog(String logType, String data) {
        // 저장공간이 10MB 미만이면 저장하지 않는다.
        try {
            StatFs stat;
            // Free space is measured on the cache folder from API 30 and on the external storage
            // root otherwise, including levels where the log itself goes to Documents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                stat = new StatFs(context.getExternalCacheDir().getAbsolutePath());
            } else
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // Free blocks times block size, divided down to whole MiB: 2,000 free blocks of 4,096
            // bytes give 8,192,000 bytes, which is 7 MiB, below 10, so the entry is dropped.
            long free_space = Long.valueOf((((long) stat.getFreeBlocks()) * ((long) stat.getBlockSize())) / 1024 / 1024);

            // 9MB 이하일 경우 로깅 중단
            if (free_space < 10L) {
                return;
            }

            // 로그 기록 정책 확인
            //1. SYS
            //2. settings.isNetworkLogging() == true 이고 NET, PRT, APP
            //3. settings.isDevelopmentLogging() == true 이고 USR, APP

            boolean needLogging = false;

            // Worked cases: APP passes when either flag is on; USR needs the development flag even
            // when network logging is on; NET and PRT need the network flag; a type other than
            // these and SYS is never written.
            if (logType.equals("SYS")) {
                needLogging = true;
            } else if (settings.isNetworkLogging() == true) {
                //네트워크 기록
                if (logType.equals("NET") || logType.equals("PRT") || logType.equals("APP")) {
                    needLogging = true;
                }
            }
            if (!needLogging && settings.isDevelopmentLogging() == true) {
                //개발 로그 기록
                if (logType.equals("USR") || logType.equals("APP")) {
                    needLogging = true;
                }
            }

            if (needLogging == false) {
                //기록안함
                return;
            }

            // Formats local time with milliseconds before the file is touched, so the stamp
            // reflects when the entry was accepted.
            String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(System.currentTimeMillis());

            //로그 파일 열기
            String path;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                path = context.getExternalCacheDir().getAbsolutePath();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            path += "/ProPTT2/";

            File filepath = new File(path);

            if (!filepath.exists()) {
                try {
                    filepath.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String filename;
            if (context.getPackageName().equals("com.lorletra.proptt.embedded")) {
                filename = path + "embdebug_log.txt";
            } else {
                filename = path + "debug_log.txt";
            }

            File file = new File(filename);

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (file.exists()) {
                try {
                    // Integer division by 1 MiB: a file of 10,485,759 bytes gives 9 and is
                    // appended to, while 10,485,760 bytes gives 10 and is truncated. The entry
                    // that triggered the truncation is not written.
                    if (file.length() > 0L && file.length() / 1048576 >= 10) //1048576
                    {
                        rotateLog();
                    } else {
                        // The writer is opened in append mode and closed after each line, so
                        // nothing stays buffered between calls.
                        synchronized (this) { // Synchronize writing to avoid concurrency issues
                            try {
                                writer = new BufferedWriter(new FileWriter(filename, true)); // append To File mode
                                writer.write(timestamp + "," + logType + "," + data + "\n");
                                writer.flush();
                            } catch (Exception e) {
                            }
                            writer.close();
                        }
                    }
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above, for example from StatFs or the preferences, ends
            // the call without writing a line and without printing anything.
            e.getStackTrace();
        }
    }

    /**
     * Each call starts its own thread, so entries from successive async calls can reach the file
     * in any order; the lock in writeLog only keeps each line whole.
     */
    public void writeLogAsync(String logType, String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLog(logType, data);
            }
        }).start();
    }

    /**
     * log and write are plain aliases that run writeLog on the calling thread, including its disk
     * checks.
     */
    public void log(String logType, String data) { writeLog(logType, data); }

    public void write(String logType, String data) { writeLog(logType, data); }
}
