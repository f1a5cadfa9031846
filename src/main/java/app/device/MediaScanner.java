/*
 * Sends file paths to the media scanner over one lazily created MediaScannerConnection. Paths that
 * arrive while disconnected are queued and flushed on connect, and a count of outstanding scans
 * disconnects once the last scan completes. The pending list and the count are guarded by the
 * connection's monitor, which the callbacks also take.
 */
package app.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaScanner{
	private MediaScannerConnectionClient clientListener;
	private MediaScannerConnection connection;
	private Context context;
	private final List<String> pendingPaths = new ArrayList<String>();
	private int scansInFlight;
	
	private MediaScanner(Context cx){
		context = cx;
	}
	
	public static MediaScanner create(Context c) {
		return new MediaScanner(c);
	}
	
	public synchronized void scanPath(String path) {
		if(connection == null)
		{
			clientListener = new MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					synchronized(connection) {
						for(String p : pendingPaths) {
							connection.scanFile(p, null);
						}
						pendingPaths.clear();
					}
				}

				@Override
				public void onScanCompleted(String path, Uri uri) {
					synchronized(connection) {
						// For example, two paths queued before connecting raise the count to 2,
						// and two completions take it to 0, which disconnects; the clamp stops
						// extra callbacks from driving it negative.
						if(--scansInFlight <= 0) {
							scansInFlight = 0;
							connection.disconnect();
						}
					}
				}
			};
			connection = new MediaScannerConnection(context, clientListener);
		}
		synchronized(connection) {
			scansInFlight++;
			if(connection.isConnected()) {
				connection.scanFile(path, null);
			} else {
				pendingPaths.add(path);
				connection.connect();
			}
		}
	}
}
