/*
 * The location is read once in onCreate and kept in a field, so the coordinates text, the map
 * marker and the returned extras all use that same fix even if the device moves while the screen
 * is open. Without a location the screen shows a message, disables sending and never sets up the
 * map. Back finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorletra.proptt.R;

/**
 * Shows this device's location on a map before it is sent to the chat named by "channelName".
 * Send returns "latitude" and "longitude" (no place details, no snapshot: "hasImage" is "false").
 */
public class SendLocationActivity extends RootActivity {

    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);

        // Without the extra the title keeps the layout's own text.
        String channelName = getIntent().getStringExtra("channelName");
        if (channelName != null) {
            ((TextView) findViewById(R.id.action_bar_title)).setText(channelName);
        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        location = networkManager.getMyLocation();
        TextView locationText = findViewById(R.id.txt_location);
        View sendButton = findViewById(R.id.btn_send_location);
        // Returning here skips the map and the send listener; together with the disabled button
        // this means RESULT_OK is only ever set with a location.
        if (location == null) {
            locationText.setText(R.string.LocationOnMessage);
            sendButton.setEnabled(false);
            return;
        }
        // Both doubles in default formatting, for example "37.5665, 126.978".
        locationText.setText(location.getLatitude() + ", " + location.getLongitude());

        final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.addMarker(new MarkerOptions().position(position));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("latitude", location.getLatitude());
                result.putExtra("longitude", location.getLongitude());
                // hasImage is the string "false", not a boolean, so the reader has to use
                // getStringExtra for it, while latitude and longitude are double extras.
                result.putExtra("hasImage", "false");
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
