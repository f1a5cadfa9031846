/*
 * Shows one position on a map and prints it as degrees, minutes and seconds. onCreate reads the
 * "location" extra as "latitude|longitude", keeps it as both a Google LatLng and an osmdroid
 * GeoPoint, fills the coordinate and user-name labels, then calls initMap. initMap uses Google
 * Maps when no map server URL is stored, or osmdroid with tiles from that URL when one is, and
 * hides the other map's view. Its guards make the repeat call from onResume do nothing once the
 * chosen map exists. The Google marker is added only when the asynchronous map callback fires; the
 * osmdroid marker is added at once.
 */
package com.lorletra.proptt.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import org.osmdroid.api.IMapController;

import org.osmdroid.tileprovider.MapTileProviderBasic;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import app.util2.FlowManager;

public class MapActivity extends RootActivity {
    private final String logTag3 = MapActivity.class.getSimpleName();
    private TextView locationText;
    /**
     * True when a map server URL is stored; fixed for the life of the activity and decides between
     * osmdroid (true) and Google Maps (false) in initMap.
     */
    private boolean isLoggedIn = false;
    /**
     * geoPoint and latLng hold the same parsed coordinate for the two map libraries; both stay
     * null when the extra is missing or not two parts, so neither map gets a marker.
     */
    private GeoPoint geoPoint = null;

    private IMapController mapController;
    private MapView mapView;
    private String userName = "";

    private LatLng latLng = null;
    /**
     * Set only by the getMapAsync callback; initMap treats non-null as "Google map already
     * delivered" and skips a second request.
     */
    private GoogleMap googleMap;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback is delivered the activity is rebuilt, so onCreate picks the layout
        // again for the new screen height.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        // Screens under 480 px tall get the big-map layout; a reported height of 0 falls through
        // to the normal layout.
        if( height < 480 && height > 0 ) {
            setContentView(R.layout.activity_big_map);
        } else {
            setContentView(R.layout.activity_map);
        }

        // getMapServerUrl must not return null here; an empty string means Google Maps will be
        // used.
        if (!prefs.getMapServerUrl().isEmpty()) {
            isLoggedIn = true;
        }
        locationText = (TextView) findViewById(R.id.txt_location);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        try {
            FlowManager.create().setGravity(80).setColor(Color.parseColor("#FFFFFF")).attach(MapActivity.this);

            // A parse failure below throws NumberFormatException into the outer catch, which also
            // skips the user name and initMap.
            String mapUrl = getIntent().getStringExtra("location");
            DLog.log(logTag3, "location : " + mapUrl);
            if (mapUrl != null && mapUrl.length() > 0) {
                // split takes a regex, so the pipe is escaped; any count of parts other than two
                // leaves the coordinates unset and the label unchanged.
                String [] locations = mapUrl.split("\\|");
                if (locations.length == 2) {
                    latLng = new LatLng(Double.parseDouble(locations[0]), Double.parseDouble(locations[1]));
                    geoPoint = new GeoPoint(Double.parseDouble(locations[0]), Double.parseDouble(locations[1]));

                    DLog.log(logTag3, "location~! : " + latLng);


                    double latitude = Double.parseDouble(locations[0]);
                    // degrees, minutes and seconds are shown unsigned; the hemisphere letter gives the sign
                    double latAbs = Math.abs(latitude);
                    // Whole degrees by truncating the absolute value, so -37.51 gives 37 with the
                    // sign restored as S below.
                    double latNum = (int)latAbs;

                    // Whole minutes from the fraction: for 37.5125 the fraction 0.5125 times 60 is
                    // 30.75, giving 30.
                    int latGap = (int) ((latAbs - latNum) * 60);
                    // Leftover fraction of a degree after the minutes; multiplying by 3600 turns
                    // it into seconds, and the *10 / round / /10 steps keep one decimal: 37.5125
                    // leaves 0.0125, which is 45.0 seconds, so the text is 37°30'45.0"N.
                    double temp_y = (latAbs - latNum) - (double)latGap/60;
                    temp_y = Math.round(temp_y*3600*10);
                    temp_y = temp_y / 10;

                    String locationStr = (int)latNum+"°"+latGap+"'"+temp_y+"\"";
                    if (latitude < 0) {
                        locationStr += "S";
                    } else {
                        locationStr += "N";
                    }
                    locationStr += "     ";

                    double longitude = Double.parseDouble(locations[1]);
                    double longAbs = Math.abs(longitude);
                    double longNum = (int)longAbs;

                    // Same degree, minute and second split as for latitude, with W or E as the
                    // sign.
                    int longGap = (int) ((longAbs - longNum) * 60);
                    double temp_x = (longAbs - longNum) - (double)longGap/60;
                    temp_x = Math.round(temp_x*3600*10);
                    temp_x = temp_x / 10;
                    
                    locationStr += (int)longNum+"°"+longGap+"'"+temp_x+"\"";
                    if (longitude < 0) {
                        locationStr += "W";
                    } else {
                        locationStr += "E";
                    }

                    locationText.setText(locationStr);
                }
            }

            // May be null; it is still stored and later used as the Google marker title.
            String strUserName = getIntent().getStringExtra("userName");
            userName = strUserName;
            if (strUserName != null) {
                ((TextView) findViewById(R.id.text_map_user_name)).setText(strUserName);
            }

            // Also called from every onResume, so initMap must tolerate repeat calls.
            initMap();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up exactly one map kind and hides the view of the other, chosen by isLoggedIn.
     */
    private void initMap() {
        try {
            View mapLayer;
            // Google branch: the marker and camera are applied later in onMapReady, not here.
            if (!isLoggedIn && googleMap == null) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                        new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap map) {
                                googleMap = map;
                                if (googleMap != null) {
                                    updateGoogleMap();
                                }
                            }

                        });
                // mapView is looked up even in Google mode so onResume can forward to it; its view
                // is the one hidden.
                mapView = (MapView)findViewById(R.id.openmapview);
                // The OSM view is hidden while Google Maps is used
                mapLayer = mapView;
            } else {
                // Returns on a repeat call: either osmdroid is already set up, or Google mode with
                // the map already delivered.
                if(!isLoggedIn || mapView != null) return;
                mapView = (MapView)findViewById(R.id.openmapview);

                // osmdroid sends this value as the HTTP User-Agent for tile downloads, so it is
                // set before the tile source is attached.
                org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.lorletra.proptt");
                new MapTileProviderBasic(getApplicationContext());

                // Tiles from the stored server URL, zoom levels 0 to 22, 256-pixel tiles with a
                // .png suffix.
                XYTileSource mMapTileSource =
                new XYTileSource("Mapnik", 0, 22, 256, ".png", new String[]{prefs.getMapServerUrl()});

                mapView.setTileSource(mMapTileSource);

                // On-screen zoom buttons are hidden; pinch gestures zoom instead.
                mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                mapView.setMultiTouchControls(true);

                mapController = mapView.getController();
                // Zoom is set before addOsmMarker centers the view, so the map opens at street
                // level on the point.
                mapController.setZoom(17);
                addOsmMarker();

                mapLayer = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();
            }

            mapLayer.setVisibility( View.GONE );
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void updateGoogleMap() {
        try {
            // With no parsed coordinate the map is left at its default view without a marker.
            if (latLng != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.addMarker(new MarkerOptions().position(latLng).title(userName));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                // The camera moves to the point, starts zoom animations, and ends on the north-up,
                // untilted zoom-17 position built below.
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f),2000,null);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).bearing(0).tilt(0).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            initMap();
            if (mapView != null) {
                mapView.onResume();
            }

            // The stored orientation preference is applied only under this package name, and only
            // when it differs from the current request.
            if (getPackageName().equals("com.lorletra.proptt")) {
                if (RootActivity.userInfo.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else if (RootActivity.userInfo.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Needs both a coordinate and the controller, which exists only after the osmdroid branch of
     * initMap has run.
     */
    private void addOsmMarker() {
        try {
            if (geoPoint != null && mapController != null) {
                Marker startMarker = new Marker(mapView);
                startMarker.setPosition(geoPoint);
                // Anchor (0.5, 1.0) puts the bottom center of the marker icon on the point.
                startMarker.setAnchor(0.5f, 1.0f);
                mapView.getOverlays().add(startMarker);
                mapController.setCenter(geoPoint);
                // Redraws so the new overlay and center show without waiting for another touch.
                mapView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

}
