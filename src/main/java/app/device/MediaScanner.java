package app.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

public class MediaScanner{
	private MediaScannerConnectionClient clientListener;
	private MediaScannerConnection connection;
	private Context context;
	private String pendingPath;
	
	private MediaScanner(Context cx){
		context = cx;
	}
	
	public static MediaScanner create(Context c) {
		return new MediaScanner(c);
	}
	
	public void scanPath(String path) {
		if(connection == null)
		{
			clientListener = new MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					connection.scanFile(pendingPath, null);
				}

				@Override
				public void onScanCompleted(String path, Uri uri) {
					connection.disconnect();
				}
			};
			connection = new MediaScannerConnection(context, clientListener);
		}
		pendingPath = path;
		connection.connect();
	}
}
