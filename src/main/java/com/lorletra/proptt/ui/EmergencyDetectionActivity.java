/*
 * Shows the emergency popup; closing it, or touching anywhere in it, sends ACTION_INIT_MAN_DOWN to
 * PTTService. On API 26 and above the service is started as a foreground service and the
 * repository records this. The shared static handles are set in onCreate before any handler can
 * use them.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;

public class EmergencyDetectionActivity extends Activity {

	private TextView closeButton;
	
	protected static PttPreferences emergencyManager;
	protected static PTTRepository2 appSettings; 
	
	private boolean openPopupEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_emergency_dialog);

		appSettings = PTTRepository2.initInstance(this);
		emergencyManager = PttPreferences.getInstance(this);
		
		// When the "isOpenEmergencyPopup" extra is false, the activity finishes as soon as
		// creation ends.
		openPopupEnabled = getIntent().getBooleanExtra("isOpenEmergencyPopup", true);
		closeButton = (TextView) findViewById(R.id.txt_close_button);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Close restarts man-down detection only when isManMovement() is true; a touch
				// restarts it whatever that setting is.
				if(emergencyManager.isManMovement()) {
					Intent intent = 
							new Intent(getApplicationContext(), PTTService.class);
					intent.setAction("com.lorletra.proptt.ACTION_INIT_MAN_DOWN");
					
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(intent);
						appSettings.setForegroundServiceStarted(true);
					}else {
						startService(intent);
					}
				}
				
				finish();
			}
		});
		
		if(!openPopupEnabled) {
			finish();
		}
	}

	
	/*
	 * Any touch on the popup re-initialises man-down detection.
	 * The event is always consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Intent intent = 
				new Intent(getApplicationContext(), PTTService.class);
		intent.setAction("com.lorletra.proptt.ACTION_INIT_MAN_DOWN");
		
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundService(intent);
			appSettings.setForegroundServiceStarted(true);
		}else {
			startService(intent);
		}
		
		return true;
	}
	
	
}
