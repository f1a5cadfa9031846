/*
 * Shows the members of the foreground push-to-talk channel on a full-screen map. That map is a
 * Google map, or an osmdroid map whose tiles come from a stored login id. Positions arrive through
 * channel callbacks: polled lists in onLocations, talk and SOS events in onTalkLocation and
 * onChannelEvent, and device fixes in onMyLocationChanged. All of them end in updateMapMarker or
 * updateOverlayMarker, which draw an icon with createMarkerBitmap and register it in id-keyed
 * maps, three of them taken from the channel. refreshTimeStatus must run before each icon is
 * drawn, because it sets the shared markersVisible and isStale flags that the drawing reads. A
 * refresh control and three delayed handlers poll locations in a 30-second loop, and SOS icons
 * blink and later revert through sosHandler.
 */
package com.lorletra.proptt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.proptt.R;

import app.friend.dialog.FriendDialog;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.DateFormats;
import app.model2.LabeledMapView;
import app.model2.PttPreferences;
import app.model2.UserProfile;

import app.util2.MediaUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker.OnMarkerClickListener;

/**
 * Activity and Google map callback in one. RootActivity supplies the static prefs and the channel
 * callbacks overridden below, and getMapAsync(this) in onCreate hands the Google map to
 * onMapReady.
 */
public class FullMapActivity
  extends RootActivity
  implements OnMapReadyCallback
{
  /**
   * Length in milliseconds of the SOS blink run by fadeMarker and fadeOverlay2. At 300 ms per
   * step, 20000 gives 67 steps, and the last step leaves the icon opaque.
   */
  private static int fadeDurationMs = 20000;
  private MapView mapView;
  SupportMapFragment mapFragment;
  /**
   * Source of the device position through getMyLocation, and target of setLocationSensitivity.
   * Sensitivity 3 is set while the own marker is tracked; otherwise a value mapped from settings2
   * is used.
   */
  protected ProPttClient locationService;
  protected PttPreferences settings2;
  private IMapController mapController;
  private GoogleMap googleMap;
  private TextView channelNameText;
  private RelativeLayout autoScaleLayout;
  private RelativeLayout refreshLayout;
  private RelativeLayout exceptMeLayout;
  private ImageButton autoScaleCheck;
  private ImageButton exceptMeCheck;
  private ImageView refreshIcon;
  private ImageButton pttButton;
  private ProPttChannel channel;
  /**
   * Google-map mode: member id to the Marker drawn on this screen's map. markerUsers is the
   * reverse map, which the tap listener uses to find whose marker was touched.
   */
  private Map userMarkers;
  private Map markerUsers;
  /**
   * This is the channel's getSessionMap(), so it can hold markers from an earlier opening of the
   * screen. refreshMarkers reads positions from it, and updateMapMarker replaces each entry with
   * the marker on the current map.
   */
  private Map channelMarkers;
  /**
   * Overlay-mode counterpart of userMarkers. overlayUsers is its reverse map, used by the osmdroid
   * tap handler installed in fadeOverlay.
   */
  private Map userOverlays;
  private Map overlayUsers;
  /**
   * This is the channel's getRequestMap(), used for overlays the way channelMarkers is used for
   * Google markers.
   */
  private Map channelOverlays;
  /**
   * Member id to that member's last update time as local "yyyy-MM-dd HH:mm" text. It is the
   * channel's getFileMap(), and onLocations compares new times against it to drop updates that are
   * not newer.
   */
  private Map userUpdateTimes;
  private final String logTag2 = "FullMapActivity";
  /**
   * Set once in onCreate when a login id is stored. It picks the osmdroid MapView over the Google
   * map for the life of the screen, and every update method branches on it.
   */
  private boolean isOverlayMode = false;
  /**
   * Own position as a point. Google mode reads myLatLng and overlay mode reads myGeoPoint; both
   * stay null until a position is known.
   */
  private GeoPoint myGeoPoint = null;
  private LatLng myLatLng = null;
  private String userId = null;
  private String unusedText = null;
  private String updateTime = null;
  private String location = null;
  private String channelName4 = null;
  /**
   * Own session getName(): the key under which the own marker is stored in every id map.
   */
  private String currentUserId = null;
  /**
   * Own session getUserId(): the text drawn under the own marker.
   */
  private String currentUserName = null;
  /**
   * Own position as "lat|lon" text, the same format every location string in this class is split
   * on.
   */
  private String myLocationText = null;
  private String myUpdateTime = null;
  private UserProfile focusedUser;
  /**
   * Spin animation on the refresh icon. It is non-null once any refresh has started, and
   * onLocations checks that before scheduling the follow-up messages.
   */
  private RotateAnimation refreshAnimation;
  private Handler pendingHandler = new Handler();
  /**
   * Runs the blink runnables posted by fadeMarker and fadeOverlay2.
   */
  private Handler fadeHandler = new Handler();
  /**
   * Set when a location list arrives and cleared 20 s later by timeoutHandler3. While it is set, a
   * refresh press only spins the icon and sends no request.
   */
  private boolean locationsPending = false;
  /**
   * Result of the last refreshTimeStatus call. markersVisible is false for updates older than 24
   * hours, and isStale is true for updates older than one hour. createMarkerBitmap reads isStale
   * and then resets it.
   */
  private boolean markersVisible = true;
  private boolean isStale = false;
  /**
   * Time in ms of the last handled device location, used for the one-second throttle in
   * onMyLocationChanged. It starts at 0, so the first location passes.
   */
  private long lastLocationTime;
  /**
   * Ends a refresh: stops the spin and, with auto-scale on, fits the camera to the markers of the
   * active map type. The message is sent 2 s after a refresh that sent no request, or 2 s after a
   * location list is handled.
   */
  protected Handler refreshHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      try
      {
        FullMapActivity.this.refreshAnimation.cancel();
        if (RootActivity.prefs.isAutoScale()) {
          if (!FullMapActivity.this.isOverlayMode) {
            FullMapActivity.this.fitMarkerBounds(FullMapActivity.this.userMarkers);
          } else {
            FullMapActivity.this.fitOverlayBounds(FullMapActivity.this.userOverlays);
          }
        }
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
  /**
   * Clears locationsPending 20 s after a location list is handled, so the refresh control can send
   * a new request.
   */
  protected Handler timeoutHandler3 = new Handler()
  {
    public void handleMessage(Message msg)
    {
      try
      {
        FullMapActivity.this.locationsPending = false;
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
  /**
   * Fires 30 s after each handled location list and presses the refresh control. Polling therefore
   * repeats for as long as replies keep arriving.
   */
  protected Handler autoRefreshHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      try
      {
        FullMapActivity.this.refreshLayout.callOnClick();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
  /**
   * Set at the end of onMapReady, or in onCreate in overlay mode. Device location changes are
   * ignored until then.
   */
  private boolean mapReady = false;




  /**
   * Moves the Google camera to the built bounds. numMarkers must be the number of points included:
   * 0 does nothing, 1 centers on them at zoom 14 without animation, and more animate to a box as
   * wide as the screen and 4/6 of its height, padded by 10% of the width. For a 1080x1920 screen
   * that is 1080/6*4 wait, height 1920/6*4 = 1280 px with 108 px padding.
   */
  private void fitMapBounds(LatLngBounds.Builder boundsBuilder, int numMarkers)
  {
    if (numMarkers < 1) {
      return;
    }
    try{
      int screenWidth = getResources().getDisplayMetrics().widthPixels;
      int screenHeight = getResources().getDisplayMetrics().heightPixels;

      int targetHeight = screenHeight / 6 * 4;
      LatLngBounds bounds = boundsBuilder.build();
      if (numMarkers == 1)
      {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 14.0F));
      }
      else
      {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, targetHeight, (int)(screenWidth * 0.1D));

        googleMap.animateCamera(cameraUpdate);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Fits the Google camera to the non-null markers in the given map. It counts what it includes,
   * so fitMapBounds can choose between the single-point zoom and the box fit.
   */
  private void fitMarkerBounds(Map markers)
  {
    try
    {
      LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
      int markerCount = 0;
      for (Iterator markerIterator = markers.values().iterator(); markerIterator.hasNext(); )
      {
        Marker marker = (Marker)markerIterator.next();
        if (marker != null)
        {
          // with "except me" on, the own marker only counts when it is the only one
          if ((prefs.isExceptMe()) && (marker.equals(markers.get(currentUserId))) && (markers.size() != 1)) {
            continue;
          }
          boundsBuilder.include(marker.getPosition());
          markerCount++;
        }
      }
      fitMapBounds(boundsBuilder, markerCount);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Overlay-mode counterpart of fitMarkerBounds. It collects the positions of the non-null
   * overlays and leaves the zoom choice to fitGeoPoints.
   */
  private void fitOverlayBounds(Map overlays)
  {
    try
    {
      Vector geoPoints = new Vector();
      for (Iterator overlayIterator = overlays.values().iterator(); overlayIterator.hasNext(); )
      {
        LabeledMapView userMapView = (LabeledMapView)overlayIterator.next();
        if (userMapView != null)
        {
          // with "except me" on, the own overlay only counts when it is the only one
          if ((prefs.isExceptMe()) && (userMapView.equals(overlays.get(currentUserId))) && (overlays.size() != 1)) {
            continue;
          }
          geoPoints.add(userMapView.getPosition());
        }
      }
      fitGeoPoints(geoPoints);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Frames the osmdroid map on the given points. An empty list does nothing, one point is centered
   * at zoom 17, and more are fitted to their bounding box widened by 30% of its span on every
   * side. Each element is cast, so the vector must hold GeoPoint objects.
   */
  private void fitGeoPoints(Vector geoPoints)
  {
    try
    {
      if (geoPoints.isEmpty()) {
        return;
      }
      if (geoPoints.size() == 1)
      {
        mapController.setCenter((IGeoPoint)geoPoints.get(0));
        mapController.setZoom(17.0D);
      }
      else
      {
        Iterator iterator = geoPoints.iterator();
        // Integer.MAX_VALUE and MIN_VALUE are start values far outside any latitude or longitude,
        // so the first point replaces all four.
        double latMin = Integer.MAX_VALUE;
        double latMax = Integer.MIN_VALUE;
        double lonMin = Integer.MAX_VALUE;
        double lonMax = Integer.MIN_VALUE;
        while (iterator.hasNext())
        {
          GeoPoint point = (GeoPoint)iterator.next();
          if (point.getLatitude() < latMin) {
            latMin = point.getLatitude();
          }
          if (point.getLatitude() > latMax) {
            latMax = point.getLatitude();
          }
          if (point.getLongitude() < lonMin) {
            lonMin = point.getLongitude();
          }
          if (point.getLongitude() > lonMax) {
            lonMax = point.getLongitude();
          }
        }
        // The margin is 30% of the span, added on each side. Latitudes 10 to 12 give a margin of
        // 0.6, so the box runs from 9.4 to 12.6.
        double percentIncrease = 30.0D;
        double latMarge = (latMax - latMin) * percentIncrease / 100.0D;
        double lonMarge = (lonMax - lonMin) * percentIncrease / 100.0D;
        BoundingBox bbox = new BoundingBox(latMax + latMarge, lonMax + lonMarge, latMin - latMarge, lonMin - lonMarge);
        // The box is applied by an animated zoom, then a zoom to its span and a recenter through
        // the controller.
        mapView.zoomToBoundingBox(bbox, true);
        mapController.zoomToSpan(bbox.getLatitudeSpan(), bbox.getLongitudeSpan());
        mapController.setCenter(bbox.getCenterWithDateLine());
      }
      mapView.invalidate();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Classifies an update time in local "yyyy-MM-dd HH:mm" form by its age and stores the result in
   * markersVisible and isStale. A null or unparsable string leaves both flags unchanged. The
   * over-24-hours case only clears markersVisible and keeps the previous isStale.
   */
  private void refreshTimeStatus(String updateTimeString)
  {
    if (updateTimeString != null) {
      try
      {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date updateDate = dateFormat.parse(updateTimeString);
        long now = new Date(System.currentTimeMillis()).getTime();
        long updateMillis = updateDate.getTime();
        // Age in milliseconds. An update 90 minutes old gives 5,400,000: above the 3,600,000 of
        // one hour but below the 86,400,000 of a day, so the member stays visible and is drawn
        // stale.
        long hours = now - updateMillis;
        if (hours > 24L * 60L * 60L * 1000L)
        {
          markersVisible = false;
        }
        else if (hours > 60L * 60L * 1000L)
        {
          markersVisible = true;
          isStale = true;
        }
        else
        {
          markersVisible = true;
          isStale = false;
        }
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Gives the vertical anchor fraction for a marker icon. The constant 0.7 puts the map point at
   * the horizontal middle of the composed icon, 70% of the way down.
   */
  private float getMarkerOffset(String userID, boolean isTalking, boolean isSOS)
  {
    float markerOffset;
    int markerResId = R.drawable.marker_ptt_big;
    Bitmap shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_name_2);
    Bitmap bigMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_ptt_big);
    if (userID.equals(prefs.getSessionRepository().getName())) {
      if (isTalking) {
        markerResId = R.drawable.marker_me_big;
      } else {
        markerResId = R.drawable.marker_me;
      }
    } else if (isSOS) {
      markerResId = R.drawable.marker_sos_big;
    } else if (!isTalking) {
      if (isStale) {
        markerResId = R.drawable.marker_black;
      } else {
        markerResId = R.drawable.marker_default;
      }
    }
    Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), markerResId);
    if ((isTalking) || (isSOS)) {
      markerOffset = markerBitmap.getHeight() / (markerBitmap.getHeight() + shadowBitmap.getHeight());
    } else {
      markerOffset = bigMarkerBitmap.getHeight() / (bigMarkerBitmap.getHeight() + shadowBitmap.getHeight());
    }
    // the computed ratio is not used; the anchor stays fixed
    return 0.7f;
  }

  /**
   * Reads the device position, stores it as "lat|lon" text and as both point types, and stamps
   * myUpdateTime with the current local minute. With no position it returns the previous myLatLng,
   * which is null until a position was ever known.
   */
  private LatLng refreshMyLocation()
  {
    try
    {
      Location myLocation = this.locationService.getMyLocation();
      if (myLocation != null)
      {
        // The text form is kept because updateSelfMarker hands myLocationText to the update
        // methods, which parse it again.
        this.myLocationText = (myLocation.getLatitude() + "|" + myLocation.getLongitude());
        if ((this.myLocationText != null) && (this.myLocationText.length() > 0))
        {
          String[] _locationList = this.myLocationText.split("\\|");
          if (_locationList.length == 2)
          {
            this.myLatLng = new LatLng(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
            this.myGeoPoint = new GeoPoint(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
          }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        this.myUpdateTime = sdf.format(new Date());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return this.myLatLng;
  }

  /**
   * Rebuilds this screen's markers from the channel's stored ones when the map opens. Each entry
   * is handled in a runnable on the UI thread, where the stored marker supplies only the position.
   * A member updated within 24 hours gets a marker on this map with its talk and SOS state
   * recomputed; an older one is removed from the map, both id maps and the stored times. The
   * runnable for the last key also fits the camera.
   */
  private void refreshMarkers()
  {
    try
    {
      if (!this.isOverlayMode)
      {
        if (this.channelMarkers.size() > 0)
        {
          Set markerKeys = this.channelMarkers.keySet();
          // Countdown over the keys. It reaches 0 on the final iteration, which sets lastLoop for
          // the runnable that refits the camera. If the last key's marker is null, no runnable is
          // posted for it and no fit happens.
          int key = markerKeys.size();
          for (String counter : (Set<String>)markerKeys)
          {
            final Marker marker = (Marker)this.channelMarkers.get(counter);
            key--;
            final boolean lastLoop = key == 0;
            if ((marker != null) && (this.googleMap != null))
            {
              final String memberId = counter;

              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  try
                  {
                    // A member missing from the contact map ends its runnable in the catch, which
                    // skips that member and, on the last key, the camera fit.
                    Object tempUserProfile = prefs.getContactMap().get(memberId);
                    String _userId4 = ((UserProfile)tempUserProfile).getUserId();
                    // Must run before drawing: it sets markersVisible for the check below and
                    // isStale for the icon.
                    refreshTimeStatus((String)userUpdateTimes.get(memberId));
                    if (FullMapActivity.this.markersVisible)
                    {
                      long pendingTime = -1L;
                      boolean isSOS = false;
                      if (channel.getPendingMap().get(memberId) != null) {
                        // An SOS stays active for 300,000 ms (five minutes) after the time in the
                        // pending map. One sent two minutes ago leaves 180,000 ms, so the member
                        // is drawn as SOS and reverted when that remainder runs out.
                        pendingTime = ((Date)channel.getPendingMap().get(memberId)).getTime() + 300000L - System.currentTimeMillis();
                      }
                      if (pendingTime > 0L) {
                        isSOS = true;
                      }
                      boolean isTalking = false;
                      // A member counts as talking when the channel's normal lock status is 4 and
                      // that member is the channel's getUserName().
                      if ((channel.getNormalLockStatus() == 4) && (memberId.equals(channel.getUserName()))) {
                        isTalking = true;
                      }
                      // userMarkers is new each time the screen opens, so the first pass adds a
                      // marker at 0,0. updateMapMarker then moves it to the stored position and
                      // replaces the channel's entry with it.
                      Marker tempMarker = (Marker)userMarkers.get(memberId);
                      if (tempMarker == null) {
                        tempMarker = googleMap.addMarker(new MarkerOptions().position(
                                new LatLng(0.0D, 0.0D)));
                      }
                      String _locationText = marker.getPosition().latitude + "|" + marker.getPosition().longitude;
                      // The profile's getUserId() value is passed as the name drawn under the
                      // icon.
                      updateMapMarker(tempMarker, _locationText, memberId, _userId4, (String)userUpdateTimes.get(memberId), isTalking, isSOS);
                      if (isSOS)
                      {
                        tempMarker.setSnippet("SOS");
                        // The revert is scheduled after the remaining SOS time, not after the full
                        // five minutes.
                        FullMapActivity.this.scheduleSosReset(memberId, _userId4, pendingTime);
                      }
                    }
                    else if (marker != null)
                    {
                      // The member is too old to show. Its marker and stored time leave every map,
                      // so a later list treats the member as new.
                      marker.remove();
                      channelMarkers.remove(memberId);
                      userMarkers.remove(memberId);
                      userUpdateTimes.remove(memberId);
                    }
                    if (lastLoop) {
                      FullMapActivity.this.fitMarkerBounds(channelMarkers);
                    }
                  }
                  catch (Exception e)
                  {
                    e.getStackTrace();
                  }
                }
              });
            }
          }
        }
      }
      else
      {
        if (this.channelOverlays.size() > 0)
        {
          Set overlayKeys = this.channelOverlays.keySet();
          int key = overlayKeys.size();
          for (String counter : (Set<String>)overlayKeys)
          {
            final LabeledMapView marker = (LabeledMapView)this.channelOverlays.get(counter);
            key--;
            final boolean lastLoop = key == 0;
            if ((marker != null) && (this.mapView != null))
            {
              final String memberId = counter;

              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  try
                  {
                    Object tempUserProfile = prefs.getContactMap().get(memberId);
                    String _userId4 = ((UserProfile)tempUserProfile).getUserId();
                    refreshTimeStatus((String)userUpdateTimes.get(memberId));
                    if (FullMapActivity.this.markersVisible)
                    {
                      long pendingTime = -1L;
                      boolean isSOS = false;
                      if (channel.getPendingMap().get(memberId) != null) {
                        pendingTime = ((Date)channel.getPendingMap().get(memberId)).getTime() + 300000L - System.currentTimeMillis();
                      }
                      if (pendingTime > 0L) {
                        isSOS = true;
                      } else {
                        isSOS = false;
                      }
                      boolean isTalking = false;
                      if ((channel.getNormalLockStatus() == 4) && (memberId.equals(channel.getUserName()))) {
                        isTalking = true;
                      }
                      LabeledMapView tempOverlay = (LabeledMapView)userOverlays.get(memberId);
                      if (tempOverlay == null)
                      {
                        // A new overlay is created, given the click listener and added to this map
                        // view. The channel's overlay (from an earlier screen) only gives the position.
                        tempOverlay = new LabeledMapView(mapView);
                        FullMapActivity.this.fadeOverlay(tempOverlay);
                        mapView.getOverlays().add(tempOverlay);
                      }
                      String _locationText = marker.getPosition().getLatitude() + "|" + marker.getPosition().getLongitude();
                      updateOverlayMarker(tempOverlay, _locationText, memberId, _userId4, (String)userUpdateTimes.get(memberId), isTalking, isSOS);
                      if (isSOS)
                      {
                        tempOverlay.setSnippet("SOS");
                        FullMapActivity.this.scheduleSosReset(memberId, _userId4, pendingTime);
                      }
                    }
                    else if (marker != null)
                    {
                      // The overlay is hidden and taken off the view's overlay list before the
                      // maps drop it.
                      marker.setVisible(false);
                      mapView.getOverlays().remove(marker);
                      channelOverlays.remove(memberId);
                      userOverlays.remove(memberId);
                      userUpdateTimes.remove(memberId);
                    }
                    if (lastLoop) {
                      FullMapActivity.this.fitOverlayBounds(channelOverlays);
                    }
                  }
                  catch (Exception e)
                  {
                    e.getStackTrace();
                  }
                }
              });
            }
          }
        }
        this.mapView.invalidate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Fits the camera to the current markers of the active map type, only while the auto-scale
   * preference is on.
   */
  private void autoScaleMap()
  {
    try
    {
      if (prefs.isAutoScale()) {
        if (!this.isOverlayMode) {
          fitMarkerBounds(this.userMarkers);
        } else {
          fitOverlayBounds(this.userOverlays);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Starts a refresh: spins the refresh icon and asks the foreground channel for member locations,
   * whose reply comes back in onLocations. With no channel, or while a recent list is still
   * pending, no request is sent and refreshHandler stops the spin after 2 s.
   */
  private void startRefreshAnimation()
  {
    try
    {
      // measure(0, 0) gives the icon's natural size even before layout, so the rotation pivots on
      // its center.
      this.refreshIcon.measure(0, 0);
      int mWidth = this.refreshIcon.getMeasuredWidth();
      int mHeight = this.refreshIcon.getMeasuredHeight();
      this.refreshIcon.clearAnimation();
      this.refreshAnimation = new RotateAnimation(0.0F, 360.0F, mWidth / 2, mHeight / 2);
      this.refreshAnimation.setFillAfter(true);
      // Up to 21 one-second turns. refreshHandler cancels the animation sooner.
      this.refreshAnimation.setRepeatCount(20);
      this.refreshAnimation.setDuration(1000L);
      this.refreshIcon.startAnimation(this.refreshAnimation);
      ProPttChannel _channel = prefs.getForegroundChannel();
      if ((_channel == null) || (this.locationsPending)) {
        this.refreshHandler.sendEmptyMessageDelayed(0, 2000L);
      } else {
        _channel.requestLocations("");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Draws a member from a pushed talk or SOS event; it is run on the UI thread by
   * postUpdateMarker. A member that already has a marker is updated, while a new marker is created
   * only while markersVisible holds. An SOS also blinks the icon for about 20 s, schedules the
   * revert after the full five minutes and frames the camera on the sender.
   */
  private void updateMarkerFromLocation(String userId, String userName, String updateTime, String locationTxt, boolean isTalking, boolean isSOS)
  {
    try
    {
      GeoPoint myOverlayGeoPoint = null;
      LatLng myMarkerLatLng = null;
      Marker tempMarker = null;
      LabeledMapView tempOverlay = null;
      if ((locationTxt != null) && (locationTxt.length() > 0))
      {
        String[] _locationList = locationTxt.split("\\|");
        if (_locationList.length == 2)
        {
          myMarkerLatLng = new LatLng(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
          myOverlayGeoPoint = new GeoPoint(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
        }
      }
      // Called with the event time, so markersVisible and isStale describe this update before the
      // icon is drawn.
      refreshTimeStatus(updateTime);
      if ((!this.isOverlayMode) && (myMarkerLatLng != null))
      {
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        if ((userId != null) && (!userId.trim().equals(""))) {
          if (this.userMarkers.containsKey(userId))
          {
            tempMarker = (Marker)this.userMarkers.get(userId);
            updateMapMarker(tempMarker, locationTxt, userId, userName, updateTime, isTalking, isSOS);
          }
          else if (this.markersVisible)
          {
            tempMarker = this.googleMap.addMarker(new MarkerOptions().position(
                    new LatLng(0.0D, 0.0D)));

            updateMapMarker(tempMarker, locationTxt, userId, userName, updateTime, isTalking, isSOS);
          }
        }
        if ((isSOS) && (tempMarker != null))
        {
          tempMarker.setSnippet("SOS");
          fadeMarker(tempMarker);
          scheduleSosReset(userId, userName, 300000L);
          LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
          LatLng sosLatLng = ((Marker)this.userMarkers.get(prefs.getSessionRepository().getName())).getPosition();
          if (sosLatLng != null)
          {
            boundsBuilder.include(myMarkerLatLng);
            // The bounds hold the SOS sender and, unless except-me is on, the own marker's
            // position. With except-me on the count stays 1, so fitMapBounds centers on the sender
            // at zoom 14 instead of fitting both.
            int mapBounds = 1;
            if (!prefs.isExceptMe())
            {
              mapBounds++;
              boundsBuilder.include(sosLatLng);
            }
            fitMapBounds(boundsBuilder, mapBounds);
          }
          else
          {
            fitMarkerBounds(this.userMarkers);
          }
        }
        else if (prefs.isAutoScale())
        {
          fitMarkerBounds(this.userMarkers);
        }
      }
      else if ((this.isOverlayMode) && (myOverlayGeoPoint != null))
      {
        if ((userId != null) && (!userId.trim().equals(""))) {
          if (this.userOverlays.containsKey(userId))
          {
            tempOverlay = (LabeledMapView)this.userOverlays.get(userId);
            updateOverlayMarker(tempOverlay, locationTxt, userId, userName, updateTime, isTalking, isSOS);
          }
          else if (this.markersVisible)
          {
            tempOverlay = new LabeledMapView(this.mapView);
            fadeOverlay(tempOverlay);
            updateOverlayMarker(tempOverlay, locationTxt, userId, userName, updateTime, isTalking, isSOS);
            this.mapView.getOverlays().add(tempOverlay);
          }
        }
        if ((isSOS) && (tempOverlay != null))
        {
          tempOverlay.setSnippet("SOS");
          fadeOverlay2(tempOverlay);
          scheduleSosReset(userId, userName, 300000L);
          // Same framing on the osmdroid map: the sender alone is centered at zoom 17 by
          // fitGeoPoints, and the sender plus the own overlay is fitted to a box with 30% margins.
          Vector geoPoints = new Vector();
          Object sosGeoPoint = ((LabeledMapView)this.userOverlays.get(prefs.getSessionRepository().getName())).getPosition();
          if (sosGeoPoint != null)
          {
            geoPoints.add(myOverlayGeoPoint);
            if (!prefs.isExceptMe()) {
              geoPoints.add((GeoPoint)sosGeoPoint);
            }
            fitGeoPoints(geoPoints);
          }
          else
          {
            fitOverlayBounds(this.userOverlays);
          }
        }
        else if (prefs.isAutoScale())
        {
          fitOverlayBounds(this.userOverlays);
        }
        this.mapView.invalidate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Runs updateMarkerFromLocation on the UI thread, where the map objects are changed. channelName
   * is not read.
   */
  private void postUpdateMarker(String channelName, final String memberId, final String userName, final String updateTime, final String locationTxt, final boolean isTalking, final boolean isSOS)
  {
    try
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          updateMarkerFromLocation(memberId, userName, updateTime, locationTxt, isTalking, isSOS);
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Parses myLocationText into myLatLng and myGeoPoint, then redraws the own marker on the UI
   * thread. Text that does not split into exactly two parts keeps the previous position.
   * channelName is not read.
   */
  private void onLocationUpdate(String channelName)
  {
    try
    {
      if ((this.myLocationText != null) && (this.myLocationText.length() > 0))
      {
        String[] _locationList = this.myLocationText.split("\\|");
        if (_locationList.length == 2)
        {
          this.myLatLng = new LatLng(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
          this.myGeoPoint = new GeoPoint(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
        }
      }
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          updateSelfMarker();
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Draws or moves the own marker from the cached own position, text and time. Here talking means
   * the foreground channel's lock status is 2 or 3, unlike the status 4 test used for other
   * members. Nothing happens without a map, a known position or a non-blank own id, and the own
   * marker is never drawn as SOS.
   */
  private void updateSelfMarker()
  {
    try
    {
      boolean isTalking = false;
      ProPttChannel _channel = prefs.getForegroundChannel();
      if ((_channel.getNormalLockStatus() == 3) || (_channel.getNormalLockStatus() == 2)) {
        isTalking = true;
      }
      if ((!this.isOverlayMode) && (this.googleMap != null) && (this.myLatLng != null))
      {
        if ((this.currentUserId != null) && (!this.currentUserId.trim().equals("")))
        {
          Marker tempMarker = (Marker)this.userMarkers.get(this.currentUserId);
          if (tempMarker == null) {
            tempMarker = this.googleMap.addMarker(new MarkerOptions().position(
                    new LatLng(0.0D, 0.0D)));
          }
          updateMapMarker(tempMarker, this.myLocationText, this.currentUserId, this.currentUserName, this.myUpdateTime, isTalking, false);
        }
      }
      else if ((this.isOverlayMode) && (this.mapView != null) && (this.myGeoPoint != null) && (this.currentUserId != null) && (!this.currentUserId.trim().equals("")))
      {
        LabeledMapView tempOverlay = (LabeledMapView)this.userOverlays.get(this.currentUserId);
        if (tempOverlay == null)
        {
          tempOverlay = new LabeledMapView(this.mapView);
          fadeOverlay(tempOverlay);
          this.mapView.getOverlays().add(tempOverlay);
        }
        updateOverlayMarker(tempOverlay, this.myLocationText, this.currentUserId, this.currentUserName, this.myUpdateTime, isTalking, false);

        this.mapView.invalidate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Applies a polled location to another member. It recomputes SOS and talking state from the
   * channel and creates the marker or overlay when missing. Unlike updateMarkerFromLocation it
   * does not check markersVisible, because onLocations checks it first. A remaining SOS time
   * schedules the revert for that remainder, and auto-scale refits afterwards even when the id was
   * blank.
   */
  private void updateMemberMarker(String locationTxt, String userId, String userName, String updateTiem)
  {
    try
    {
      if (!this.isOverlayMode)
      {
        long pendingTime = -1L;
        boolean isSOS = false;
        if ((userId != null) && (!userId.trim().equals("")))
        {
          if (this.channel.getPendingMap().get(userId) != null) {
            pendingTime = ((Date)this.channel.getPendingMap().get(userId)).getTime() + 300000L - System.currentTimeMillis();
          }
          if (pendingTime > 0L) {
            isSOS = true;
          }
          boolean isTalking = false;
          if ((this.channel.getNormalLockStatus() == 4) && (userId.equals(this.channel.getUserName()))) {
            isTalking = true;
          }
          Marker tempMarker = (Marker)this.userMarkers.get(userId);
          if (tempMarker == null) {
            tempMarker = this.googleMap.addMarker(new MarkerOptions().position(
                    new LatLng(0.0D, 0.0D)));
          }
          updateMapMarker(tempMarker, locationTxt, userId, userName, updateTiem, isTalking, isSOS);
          if (pendingTime > 0L)
          {
            tempMarker.setSnippet("SOS");
            scheduleSosReset(userId, userName, pendingTime);
          }
        }
        if (prefs.isAutoScale()) {
          fitMarkerBounds(this.userMarkers);
        }
      }
      else if (this.isOverlayMode)
      {
        long pendingTime = -1L;
        boolean isSOS = false;
        if ((userId != null) && (!userId.trim().equals("")))
        {
          if (this.channel.getPendingMap().get(userId) != null) {
            pendingTime = ((Date)this.channel.getPendingMap().get(userId)).getTime() + 300000L - System.currentTimeMillis();
          }
          if (pendingTime > 0L) {
            isSOS = true;
          }
          boolean isTalking = false;
          if ((this.channel.getNormalLockStatus() == 4) && (userId.equals(this.channel.getUserName()))) {
            isTalking = true;
          }
          LabeledMapView tempOverlay = (LabeledMapView)this.userOverlays.get(userId);
          if (tempOverlay == null)
          {
            tempOverlay = new LabeledMapView(this.mapView);
            fadeOverlay(tempOverlay);
            this.mapView.getOverlays().add(tempOverlay);
          }
          updateOverlayMarker(tempOverlay, locationTxt, userId, userName, updateTiem, isTalking, isSOS);
          if (pendingTime > 0L)
          {
            tempOverlay.setSnippet("SOS");
            scheduleSosReset(userId, userName, pendingTime);
          }
        }
        if (prefs.isAutoScale()) {
          fitOverlayBounds(this.userOverlays);
        }
        this.mapView.invalidate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Moves, restyles and registers an overlay, which the caller has put on the map view. A null
   * location or time leaves the old value in place, and this is what the SOS reset relies on.
   */
  private void updateOverlayMarker(LabeledMapView tempOverlay, String locationTxt, String userId, String userName, String updateTiem, boolean isTalking, boolean isSOS)
  {
    try
    {
      if ((locationTxt != null) && (locationTxt.length() > 0))
      {
        String[] _locationList = locationTxt.split("\\|");
        if (_locationList.length == 2) {
          tempOverlay.setPosition(new GeoPoint(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1])));
        }
      }
      if (updateTiem != null) {
        tempOverlay.setTitle(updateTiem);
      }
      Bitmap imageMarker = createMarkerBitmap(getApplicationContext(), userId, userName, isTalking, isSOS);
      // Overlay icons are scaled to 100 by 120 dp, for example 300 by 360 px at density 3. Google
      // markers use the composed bitmap at its own size.
      Bitmap scaledMarker = Bitmap.createScaledBitmap(imageMarker, (int)(100.0F * getResources().getDisplayMetrics().density), (int)(120.0F * getResources().getDisplayMetrics().density), true);
      tempOverlay.setIcon(new BitmapDrawable(getResources(), scaledMarker));
      float markerOffset = getMarkerOffset(userId, isTalking, isSOS);
      // The info window anchor is at the top edge for talking or SOS icons and 20% down for the
      // others.
      if ((isTalking) || (isSOS)) {
        tempOverlay.setInfoWindowAnchor(0.5F, 0.0F);
      } else {
        tempOverlay.setInfoWindowAnchor(0.5F, 0.2F);
      }
      tempOverlay.setAnchor(0.5F, markerOffset);
      // Hidden only when this is the overlay the channel map already holds for the own user and
      // except-me is on; any other overlay is made visible.
      if ((!tempOverlay.equals(this.channelOverlays.get(this.currentUserId))) || (!prefs.isExceptMe())) {
        tempOverlay.setVisible(true);
      } else {
        tempOverlay.setVisible(false);
      }
      // Registered under the id, in reverse, and in the channel's map. Taps, later updates and
      // refreshMarkers all find overlays through these entries.
      this.userOverlays.put(userId, tempOverlay);
      this.overlayUsers.put(tempOverlay, userId);
      this.channelOverlays.put(userId, tempOverlay);
      if (updateTiem != null) {
        this.userUpdateTimes.put(userId, updateTiem);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Google-map counterpart of updateOverlayMarker. It moves the marker when locationTxt parses as
   * "lat|lon", sets the title to updateTime as given, and draws a new icon. It then registers the
   * marker in userMarkers, markerUsers and channelMarkers. The icon depends on isStale, so
   * refreshTimeStatus must have run for this update.
   */
  private void updateMapMarker(Marker markerToUpdate, String locationTxt, String userId, String userName, String updateTime, boolean isTalking, boolean isSOS)
  {
    try
    {
      if ((locationTxt != null) && (locationTxt.length() > 0))
      {
        String[] _locationList = locationTxt.split("\\|");
        if (_locationList.length == 2) {
          // Text that does not split into exactly two parts leaves the marker where it was, which
          // for a newly added marker is 0,0.
          markerToUpdate.setPosition(new LatLng(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1])));
        }
      }
      markerToUpdate.setTitle(updateTime);
      Bitmap imageMarker = createMarkerBitmap(getApplicationContext(), userId, userName, isTalking, isSOS);
      markerToUpdate.setIcon(BitmapDescriptorFactory.fromBitmap(imageMarker));
      float markerOffset = getMarkerOffset(userId, isTalking, isSOS);
      if ((isTalking) || (isSOS)) {
        markerToUpdate.setInfoWindowAnchor(0.5F, 0.0F);
      } else {
        markerToUpdate.setInfoWindowAnchor(0.5F, 0.2F);
      }
      markerToUpdate.setAnchor(0.5F, markerOffset);
      if ((!markerToUpdate.equals(this.channelMarkers.get(this.currentUserId))) || (!prefs.isExceptMe())) {
        markerToUpdate.setVisible(true);
      } else {
        markerToUpdate.setVisible(false);
      }
      this.userMarkers.put(userId, markerToUpdate);
      this.markerUsers.put(markerToUpdate, userId);
      this.channelMarkers.put(userId, markerToUpdate);
      if (updateTime != null) {
        this.userUpdateTimes.put(userId, updateTime);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Handles a polled location list, but only for this screen's channel. The JSON holds a "Member"
   * array whose entries carry UserID, a UTC UpdateDate, and either a "lat|lon" Location or
   * separate Latitude and Longitude. Another member is applied only when its time is newer than
   * the stored one or it has no marker yet, and the own entry makes the device position be read
   * again. A failing entry is skipped; a bad top level skips the list, and the follow-up timers
   * are still scheduled.
   */
  @Override
  public void onLocations(final ProPttChannel channel2, final String locationsJson)
  {
    DLog.log(this.logTag2, "onLocations locationsJson : " + locationsJson);
    ProPttChannel currentChannel = this.channel;
    if ((currentChannel == null) || (!currentChannel.equals(channel2))) {
      return;
    }
    // Marks a list as just received. startRefreshAnimation sends no new request until
    // timeoutHandler3 clears this flag 20 s after the handling below.
    this.locationsPending = true;
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          JSONArray userArray = null;
          try
          {
            JSONObject tempJSONObject = new JSONObject(locationsJson);
            userArray = tempJSONObject.getJSONArray("Member");
            for (int loop = 0; loop < userArray.length(); loop++)
            {
              JSONObject jsonUserObject = (JSONObject)userArray.get(loop);
              try
              {
                if (jsonUserObject.has("UserID"))
                {
                  String userID = jsonUserObject.getString("UserID");
                  String updateTiem = jsonUserObject.getString("UpdateDate");
                  // The UTC time is re-formatted to the local "yyyy-MM-dd HH:mm" form used for
                  // every stored time, so the comparisons below and refreshTimeStatus work on one
                  // format.
                  Date tempDate = DateFormats.getUtcDateTimeFormat().parse(updateTiem);
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                  String reformatUpdateTime = sdf.format(tempDate);
                  // Sets markersVisible and isStale for this member before any marker is drawn or
                  // removed.
                  FullMapActivity.this.refreshTimeStatus(reformatUpdateTime);
                  if (!userID.equals(prefs.getSessionRepository().getName()))
                  {
                    if ((jsonUserObject.has("Location")) || ((jsonUserObject.has("Latitude")) && (jsonUserObject.has("Longitude"))))
                    {
                      String locationTxt = "";
                      // A Location field takes precedence. Otherwise Latitude and Longitude are
                      // joined into the same "lat|lon" form.
                      if (jsonUserObject.has("Location")) {
                        locationTxt = jsonUserObject.getString("Location");
                      } else {
                        locationTxt = jsonUserObject.getString("Latitude") + "|" + jsonUserObject.getString("Longitude");
                      }
                      // Members missing from the contact map are skipped.
                      focusedUser = prefs.getContactMap().get(userID);
                      Marker focusedMarker;
                      Date updateTimeDate;
                      if ((focusedUser != null) && (!isOverlayMode))
                      {
                        // The marker and its stored time are looked up by the contact's getName(),
                        // while updates and removals below are keyed by UserID.
                        focusedMarker = (Marker)channelMarkers.get(focusedUser.getName());
                        boolean isNewUpdate = false;
                        if (focusedMarker != null) {
                          try
                          {
                            updateTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reformatUpdateTime);
                            // Minute precision: a time in the same minute as the stored one is not
                            // after it, so that update is dropped.
                            isNewUpdate = updateTimeDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse((String)userUpdateTimes.get(focusedUser.getName())));
                          }
                          catch (ParseException e)
                          {
                            e.printStackTrace();
                          }
                        }
                        // A member with no marker yet is applied whatever its time.
                        if ((isNewUpdate) || (focusedMarker == null)) {
                          if (googleMap != null) {
                            if (markersVisible) {
                              // Arguments are the location, the member id, the contact's
                              // getUserId() as the drawn name, and the local time.
                              updateMemberMarker(locationTxt, userID, focusedUser.getUserId(), reformatUpdateTime);
                            } else if (focusedMarker != null) {
                              // An update older than 24 hours removes the member's marker and its
                              // stored time.
                              focusedMarker.remove();
                              channelMarkers.remove(userID);
                              userMarkers.remove(userID);
                              userUpdateTimes.remove(userID);
                            }
                          }
                        }
                      }
                      else if (focusedUser != null)
                      {
                        LabeledMapView focusedMapView = (LabeledMapView)channelOverlays.get(focusedUser.getName());
                        boolean isNewUpdate2 = false;
                        if (focusedMapView != null) {
                          try
                          {
                            updateTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reformatUpdateTime);
                            isNewUpdate2 = updateTimeDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse((String)userUpdateTimes.get(focusedUser.getName())));
                          }
                          catch (ParseException e)
                          {
                            e.printStackTrace();
                          }
                        }
                        if ((isNewUpdate2) || (focusedMapView == null)) {
                          if (mapView != null) {
                            if (markersVisible) {
                              updateMemberMarker(locationTxt, userID, focusedUser.getUserId(), reformatUpdateTime);
                            } else if (focusedMapView != null) {
                              focusedMapView.setVisible(false);
                              mapView.getOverlays().remove(focusedMapView);
                              channelOverlays.remove(userID);
                              userOverlays.remove(userID);
                              userUpdateTimes.remove(userID);
                            }
                          }
                        }
                        mapView.invalidate();
                      }
                    }
                  }
                  else
                  {
                    // The own entry is not used as a position. The device's current location is
                    // read and the own marker redrawn instead.
                    FullMapActivity.this.refreshMyLocation();
                    updateSelfMarker();
                  }
                }
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }
          catch (JSONException e1)
          {
            e1.printStackTrace();
          }
          // Runs only after a refresh has started: the spin ends in 2 s, new requests are allowed
          // after 20 s, and any queued auto-refresh is replaced by one in 30 s, so only one waits
          // at a time.
          if (refreshAnimation != null)
          {
            refreshHandler.sendEmptyMessageDelayed(0, 2000L);
            timeoutHandler3.sendEmptyMessageDelayed(0, 20000L);
            autoRefreshHandler.removeMessages(0);
            autoRefreshHandler.sendEmptyMessageDelayed(0, 30000L);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Shows who is talking, only for this screen's channel while it is the foreground one. Another
   * speaker's location marks the button as locked by another and draws that member as talking
   * through postUpdateMarker. The own location, unless except-me is on, marks the button as locked
   * by this user and redraws the own marker directly. An empty location changes nothing, not even
   * the button.
   */
  @Override
  public void onTalkLocation(final ProPttChannel channel2, int channelNo, final String locationTxt, int nll_px, final String memberId, final String userName)
  {
    ProPttChannel currentChannel = this.channel;
    if ((currentChannel == null) || (!currentChannel.equals(channel2))) {
      return;
    }
    if (!channel2.equals(prefs.getForegroundChannel())) {
      return;
    }
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          // Talk locations carry no time, so the current local minute is used as the update time.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
          String nowTime = sdf.format(new Date());
          if ((locationTxt != null) && (!locationTxt.trim().equals("")))
          {
            if (!memberId.equals(prefs.getSessionRepository().getName()))
            {
              pttButton.setImageResource(R.drawable.video_lock_by_other);
              FullMapActivity.this.postUpdateMarker(channel2.getDisplayName(), memberId, userName, nowTime, locationTxt, true, false);
            }
            else if (!prefs.isExceptMe())
            {
              pttButton.setImageResource(R.drawable.video_lock_by_me);
              // The pushed own location replaces the cached own position used by later own-marker
              // updates.
              myLocationText = locationTxt;
              if ((myLocationText != null) && (myLocationText.length() > 0))
              {
                String[] _locationList = myLocationText.split("\\|");
                if (_locationList.length == 2)
                {
                  myLatLng = new LatLng(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
                  myGeoPoint = new GeoPoint(Double.parseDouble(_locationList[0]), Double.parseDouble(_locationList[1]));
                }
              }
              if (!isOverlayMode)
              {
                Marker tempMarker = null;
                if (userMarkers.containsKey(currentUserId))
                {
                  tempMarker = (Marker)userMarkers.get(currentUserId);
                  updateMapMarker(tempMarker, locationTxt, currentUserId, currentUserName, nowTime, true, false);
                }
                else
                {
                  tempMarker = googleMap.addMarker(new MarkerOptions().position(
                          new LatLng(0.0D, 0.0D)));

                  updateMapMarker(tempMarker, locationTxt, currentUserId, currentUserName, nowTime, true, false);
                }
                if (prefs.isAutoScale()) {
                  fitMarkerBounds(userMarkers);
                }
              }
              else
              {
                LabeledMapView tempOverlay = null;
                if (userOverlays.containsKey(currentUserId))
                {
                  tempOverlay = (LabeledMapView)userOverlays.get(currentUserId);
                  updateOverlayMarker(tempOverlay, locationTxt, currentUserId, currentUserName, nowTime, true, false);
                }
                else
                {
                  tempOverlay = new LabeledMapView(mapView);
                  FullMapActivity.this.fadeOverlay(tempOverlay);
                  updateOverlayMarker(tempOverlay, locationTxt, currentUserId, currentUserName, nowTime, true, false);
                  mapView.getOverlays().add(tempOverlay);
                }
                if (prefs.isAutoScale()) {
                  fitOverlayBounds(userOverlays);
                }
                mapView.invalidate();
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Applies the except-me switch. setting is the check's state before the click, so true turns
   * except-me off: sensitivity 3 and the own marker shown. False turns except-me on: sensitivity
   * mapped from settings2 (HIGH to 0, MEDIUM to 1, anything else to 2), as in onDestroy, and the
   * own marker hidden. The marker change and refit need a known own position and an existing own
   * marker; the preference changes regardless.
   */
  void setLocationTracking(boolean setting)
  {
    if (setting)
    {
      prefs.setExceptMe(false);
      this.locationService.setLocationSensitivity(3);
      if ((!this.isOverlayMode) && (this.myLatLng != null))
      {
        if ((this.currentUserId != null) && (!this.currentUserId.trim().equals("")) &&
                (this.userMarkers.containsKey(this.currentUserId)))
        {
          ((Marker)this.userMarkers.get(this.currentUserId)).setVisible(true);
          if (prefs.isAutoScale()) {
            fitMarkerBounds(this.userMarkers);
          }
        }
      }
      else if ((this.isOverlayMode) && (this.myGeoPoint != null) && (this.currentUserId != null) && (!this.currentUserId.trim().equals("")) && (this.userOverlays.containsKey(this.currentUserId)))
      {
        ((LabeledMapView)this.userOverlays.get(this.currentUserId)).setVisible(true);
        if (prefs.isAutoScale()) {
          fitOverlayBounds(this.userOverlays);
        }
        this.mapView.invalidate();
      }
    }
    else
    {
      prefs.setExceptMe(true);
      if (this.settings2.getLocationSensitivity() == PttPreferences.LocationSensitivity.HIGH) {
        this.locationService.setLocationSensitivity(0);
      } else if (this.settings2.getLocationSensitivity() == PttPreferences.LocationSensitivity.MEDIUM) {
        this.locationService.setLocationSensitivity(1);
      } else {
        this.locationService.setLocationSensitivity(2);
      }
      if ((!this.isOverlayMode) && (this.myLatLng != null))
      {
        if ((this.currentUserId != null) && (!this.currentUserId.trim().equals("")) &&
                (this.userMarkers.containsKey(this.currentUserId)))
        {
          ((Marker)this.userMarkers.get(this.currentUserId)).setVisible(false);
          if (prefs.isAutoScale()) {
            fitMarkerBounds(this.userMarkers);
          }
        }
      }
      else if ((this.isOverlayMode) && (this.myGeoPoint != null) && (this.currentUserId != null) && (!this.currentUserId.trim().equals("")) && (this.userOverlays.containsKey(this.currentUserId)))
      {
        ((LabeledMapView)this.userOverlays.get(this.currentUserId)).setVisible(false);
        if (prefs.isAutoScale()) {
          fitOverlayBounds(this.userOverlays);
        }
        this.mapView.invalidate();
      }
    }
  }

  /**
   * Finishes Google-map setup once the fragment delivers the map. It caps zoom at 19 and, when the
   * device position is known, centers on it and draws the own marker. It then rebuilds members
   * from the channel, starts a first location request and installs the tap handler. mapReady is
   * set last, so onMyLocationChanged ignores positions until this has run.
   */
  @Override
  public void onMapReady(GoogleMap getGoogleMap)
  {
    try
    {
      getGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
      getGoogleMap.setMaxZoomPreference(19.0F);
      this.googleMap = getGoogleMap;
      LatLng tempLatLng = refreshMyLocation();
      if ((tempLatLng != null) && (!tempLatLng.equals("")))
      {
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(tempLatLng));
        onLocationUpdate(prefs.getForegroundChannel().getDisplayName());
      }
      refreshMarkers();
      startRefreshAnimation();
      // With a single marker in userMarkers the camera is fitted at once, provided auto-scale is
      // on.
      if (this.userMarkers.size() == 1) {
        autoScaleMap();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
    {
      public boolean onMarkerClick(Marker marker) {
        try {
          String userId = FullMapActivity.this.markerUsers.get(marker) == null ? null : (String)FullMapActivity.this.markerUsers.get(marker);
          // Tapping another member's marker opens their profile dialog when the user-info popup
          // setting is on, passing the marker title, which is that member's update time. Tapping
          // the own marker, or any marker with the setting off, shows the info window. Returning
          // true consumes the tap, so the map skips its default handling.
          if ((settings2.isUseUserInfoPopup()) && (userId != null) && (!userId.equals("")) && (!currentUserId.equals(userId))) {
            UserProfile tempUserProfile = prefs.getContactMap().get(userId);
            new FriendDialog(FullMapActivity.this, tempUserProfile, FriendDialog.Origin.FromChannelDetail, FullMapActivity.this.channel, true, marker.getTitle()).show();
          } else {
            marker.showInfoWindow();
          }
        } catch (Exception e) {
          e.getStackTrace();
          logger.log("APP", "FullMapActivity,onMarkerClick,Exception:" + e.getMessage());
        }
        return true;
      }
    });
    if (!prefs.isExceptMe()) {
      // With except-me off the own position is tracked at sensitivity 3 while the map is open;
      // onDestroy sets it back.
      this.locationService.setLocationSensitivity(3);
    }
    this.mapReady = true;
  }

  /**
   * Composes a marker icon: a label box with up to 6 characters of the name under a pin, plus a
   * bold word on the pin for SOS, talking members and the own user while talking. The pin is
   * chosen in order: own user (me or me_big), SOS, talking, stale (black), default. The last two
   * also set the contact's group id to 1 or 0. isStale is read and then reset, so
   * refreshTimeStatus has to precede each call. If drawing fails, the returned bitmap can be null
   * or partly drawn.
   */
  public Bitmap createMarkerBitmap(Context context, String userID, String userName, boolean isTalking, boolean isSOS) {
    Bitmap tempMarkerMap;
    if (userID.equals(prefs.getSessionRepository().getName())) {
      if (isTalking) {
        tempMarkerMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_me_big);
      } else {
        tempMarkerMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_me);
      }
    } else if (isSOS) {
      tempMarkerMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_sos_big);
    } else if (isTalking) {
      tempMarkerMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_ptt_big);
    } else if (isStale) {
      UserProfile userProfile = prefs.getContactMap().get(userID);
      userProfile.setGroupId(1);
      tempMarkerMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_black);
    } else {
      UserProfile userProfile = prefs.getContactMap().get(userID);
      userProfile.setGroupId(0);
      tempMarkerMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_default);
    }
    Bitmap shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_name_2);
    Bitmap bigMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_ptt_big);
    Bitmap composeMap = null;
    try {
      if ((isTalking) || (isSOS)) {
        // Canvas width is 4/5 of the pin width times 1.5, and height is 4/5 of the pin height plus
        // two shadow heights, truncating at each integer step. For a 100x120 pin and a 30 px
        // shadow: 100/5*4 = 80, 80/2*3 = 120 wide, and 96 + 60 = 156 high.
        composeMap = Bitmap.createBitmap(
                tempMarkerMap.getWidth() / 5 * 4 / 2 * 3,
                tempMarkerMap.getHeight() / 5 * 4 + shadowBitmap.getHeight() * 2,
                Bitmap.Config.ARGB_8888);
      } else if (userName.length() > 4) {
        // Idle icons take their frame size from marker_ptt_big rather than from their own pin, so
        // all idle icons share one frame.
        composeMap = Bitmap.createBitmap(
                bigMarkerBitmap.getWidth() / 5 * 4 / 2 * 3,
                bigMarkerBitmap.getHeight() / 5 * 4 + shadowBitmap.getHeight() * 2,
                Bitmap.Config.ARGB_8888);
      } else {
        composeMap = Bitmap.createBitmap(
                bigMarkerBitmap.getWidth() / 5 * 4 / 2 * 3,
                bigMarkerBitmap.getHeight() / 5 * 4 + shadowBitmap.getHeight() * 2,
                Bitmap.Config.ARGB_8888);
      }
      Paint paint = new Paint();
      paint.setDither(true);
      paint.setFlags(2);
      Canvas imageCanvas = new Canvas(composeMap);
      // The shadow resource is drawn as a nine-patch, so it stretches to the label box without
      // distorting its edges.
      NinePatch mapShadow = new NinePatch(shadowBitmap, shadowBitmap.getNinePatchChunk(), "");
      Rect tempRect;

      if ((isTalking) || (isSOS)) {
        // Label box 1.3 times the scaled pin width. With an 80 px scaled width and a 30 px shadow
        // it spans x 12 to 116 (104 wide) and y 96 to 132, since 30/5*6 = 36.
        tempRect = new Rect(
                (tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 - tempMarkerMap.getWidth() / 5 * 4) / 2,
                tempMarkerMap.getHeight() / 5 * 4,
                tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 + (tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 - tempMarkerMap.getWidth() / 5 * 4) / 2,
                tempMarkerMap.getHeight() / 5 * 4 + shadowBitmap.getHeight() / 5 * 6);
        mapShadow.draw(imageCanvas, tempRect);
      } else if (userName.length() > 4) {
        mapShadow.draw(imageCanvas, new Rect(
                        (bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 - bigMarkerBitmap.getWidth() / 5 * 4) / 2,
                        bigMarkerBitmap.getHeight() / 5 * 4,
                        bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 + (bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 - bigMarkerBitmap.getWidth() / 5 * 4) / 2,
                        bigMarkerBitmap.getHeight() / 5 * 4 + shadowBitmap.getHeight() / 5 * 6));

      } else {
        tempRect = new Rect(
                (bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 - bigMarkerBitmap.getWidth() / 5 * 4) / 2,
                bigMarkerBitmap.getHeight() / 5 * 4,
                bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 + (bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 - bigMarkerBitmap.getWidth() / 5 * 4) / 2,
                bigMarkerBitmap.getHeight() / 5 * 4 + shadowBitmap.getHeight() / 5 * 6);
        mapShadow.draw(imageCanvas, tempRect);
      }
      Paint namePaint = new Paint();
      namePaint.setColor(-1);
      namePaint.setTextSize((int)MediaUtil.dpToPx(11.0F, context));
      namePaint.setTextAlign(Paint.Align.CENTER);
      // Names longer than 6 characters are cut to their first 6.
      String tempUserName = 6 < userName.length() ? userName.substring(0, 6) : userName;
      if ((isTalking) || (isSOS)) {
        // The name is centered at x = 80/2 + (104 - 80) = 64, the middle of the label box, with
        // its baseline 30/5*4 = 24 px below the box top (y 120 in the example).
        imageCanvas.drawText(tempUserName, tempMarkerMap.getWidth() / 5 * 4 / 2 + (tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 - tempMarkerMap.getWidth() / 5 * 4),
                tempMarkerMap.getHeight() / 5 * 4 + shadowBitmap.getHeight() / 5 * 4,
                namePaint);
      } else if (userName.length() > 4) {
        imageCanvas.drawText(tempUserName, bigMarkerBitmap.getWidth() / 5 * 4 / 2 + (bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 - bigMarkerBitmap.getWidth() / 5 * 4),
                bigMarkerBitmap.getHeight() / 5 * 4 + shadowBitmap.getHeight() / 5 * 4,
                namePaint);
      } else {
        imageCanvas.drawText(tempUserName, bigMarkerBitmap.getWidth() / 5 * 4 / 2 + (bigMarkerBitmap.getWidth() / 5 * 4 / 10 * 13 - bigMarkerBitmap.getWidth() / 5 * 4),
                bigMarkerBitmap.getHeight() / 5 * 4 + shadowBitmap.getHeight() / 5 * 4,
                namePaint);
      }
      // The stale styling is consumed here, so the next icon is drawn non-stale unless
      // refreshTimeStatus sets the flag again.
      isStale = false;
      Bitmap tempScaledBit;
      if ((isTalking) || (isSOS)) {
        // Talking and SOS pins are shrunk to 80% and drawn at the top, centered in the frame:
        // 120/2 - 80/2 = 20 px from the left. Idle pins keep their size and stand on the label
        // box, with their bottom at 4/5 of the big pin's height (96).
        tempScaledBit = Bitmap.createScaledBitmap(tempMarkerMap, tempMarkerMap.getWidth() / 5 * 4, tempMarkerMap.getHeight() / 5 * 4, true);
        imageCanvas.drawBitmap(tempScaledBit,
                tempMarkerMap.getWidth() / 5 * 4 / 2 * 3 / 2 - tempMarkerMap.getWidth() / 5 * 4 / 2,
                0.0F,
                new Paint());
      } else {
        tempScaledBit = Bitmap.createScaledBitmap(tempMarkerMap, tempMarkerMap.getWidth(), tempMarkerMap.getHeight(), true);
        imageCanvas.drawBitmap(tempScaledBit,
                bigMarkerBitmap.getWidth() / 5 * 4 / 2 * 3 / 2 - tempMarkerMap.getWidth() / 2,
                bigMarkerBitmap.getHeight() / 5 * 4 - tempMarkerMap.getHeight(),
                new Paint());
      }
      if (userID.equals(prefs.getSessionRepository().getName())) {
        if (isTalking) {
          namePaint.setColor(-16777216);
          namePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, 1));
          namePaint.setTextSize((int) MediaUtil.dpToPx(13.0F, context));
          // The word's baseline is at 7/20 of the pin height: 120/10*7/2 = 42 px, on the upper
          // part of the pin.
          imageCanvas.drawText("ME",
                  tempMarkerMap.getWidth() / 5 * 4 / 2 + (tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 - tempMarkerMap.getWidth() / 5 * 4),
                  tempMarkerMap.getHeight() / 10 * 7 / 2,
                  namePaint);
        }
      } else if (isSOS) {
        namePaint.setColor(-65536);
        namePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, 1));
        namePaint.setTextSize((int) MediaUtil.dpToPx(13.0F, context));
        imageCanvas.drawText("SOS",
                tempMarkerMap.getWidth() / 5 * 4 / 2 + (tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 - tempMarkerMap.getWidth() / 5 * 4),
                tempMarkerMap.getHeight() / 10 * 7 / 2,
                namePaint);
      } else if (isTalking) {
        namePaint.setColor(-16777216);
        namePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, 1));
        namePaint.setTextSize((int)MediaUtil.dpToPx(13.0F, context));
        // Another talking member shows up to 3 characters of the name on the pin.
        tempUserName = 3 < userName.length() ? userName.substring(0, 3) : userName;
        imageCanvas.drawText(tempUserName,
                tempMarkerMap.getWidth() / 5 * 4 / 2 + (tempMarkerMap.getWidth() / 5 * 4 / 10 * 13 - tempMarkerMap.getWidth() / 5 * 4),
                tempMarkerMap.getHeight() / 10 * 7 / 2,
                namePaint);
      }

      tempMarkerMap.recycle();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return composeMap;
  }

  /**
   * When the own user has left, the PTT button and refresh control are disabled once, with a short
   * closed-channel toast. The refresh, pending and auto-refresh messages are cancelled, so polling
   * stops. onStreamChanged enables them again.
   */
  @Override
  public void onMemberLeft(ProPttChannel channel2, final String memberId)
  {
    super.onMemberLeft(channel2, memberId);
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          if (prefs.getSessionRepository().getName().equals(memberId))
          {
            if (FullMapActivity.this.pttButton.isEnabled())
            {
              Toast.makeText(FullMapActivity.this, R.string.ClosedChannel, 0).show();
              pttButton.setEnabled(false);
              pttButton.setImageResource(R.drawable.video_lock_disable);
              refreshLayout.setEnabled(false);
              FullMapActivity.this.refreshHandler.removeMessages(0);
              FullMapActivity.this.timeoutHandler3.removeMessages(0);
              FullMapActivity.this.autoRefreshHandler.removeMessages(0);
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Installs the osmdroid tap handler on an overlay, with the same rule as the Google map listener
   * in onMapReady. Another member's overlay opens the profile dialog when the popup setting is on;
   * any other shows the info window. Every path that creates an overlay calls this before the
   * overlay is drawn.
   */
  void fadeOverlay(LabeledMapView marker)
  {
    marker.setOnMarkerClickListener(new OnMarkerClickListener()
    {
      public boolean onMarkerClick(org.osmdroid.views.overlay.Marker markerItem, MapView mapView)
      {
        String userId = (String)FullMapActivity.this.overlayUsers.get(markerItem);
        if ((FullMapActivity.this.settings2.isUseUserInfoPopup()) && (userId != null) && (!userId.equals("")) && (!currentUserId.equals(userId)))
        {
          UserProfile userProfile = prefs.getContactMap().get(userId);
          FriendDialog friendDialog = new FriendDialog(FullMapActivity.this, userProfile, FriendDialog.Origin.FromChannelDetail, channel, true, markerItem.getTitle());
          friendDialog.show();
        }
        else
        {
          markerItem.showInfoWindow();
        }
        return true;
      }
    });
  }

  /**
   * Updates the PTT button image on a lock change for this screen's channel, reading
   * channel2.isLockAcquired() rather than the lockAcquired argument. When the lock is acquired,
   * the urgent image needs all of: a busy handler; the own user as owner, invited without
   * isPrivateLockOwner, or isNewerFileReceived; a channel type other than "1"; and interception
   * enabled. Otherwise an acquired lock shows the requesting image. When the lock is not acquired,
   * the locked-by-another image is shown.
   */
  @Override
  public void onLockChanged(final ProPttChannel channel2, final boolean lockAcquired)
  {
    super.onLockChanged(channel2, lockAcquired);
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          if ((channel != null) && (channel.equals(channel2)))
          {
            if (channel2.isLockAcquired())
            {
              boolean isNewerFileReceived = false;
              boolean isPrivateLockOwner = false;
              // Both flags come from comparing the current speaker contact's getUnreadMessages()
              // with the own session's value. Equal values set neither flag.
              if ((prefs.getCurrentSpeaker() != null) && (!prefs.getCurrentSpeaker().name.equals("")))
              {
                UserProfile tempProfile = prefs.getContactMap().get(prefs.getCurrentSpeaker().name);
                if (tempProfile.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) {
                  isNewerFileReceived = true;
                } else if (tempProfile.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) {
                  isPrivateLockOwner = true;
                }
              }
              if ((channel2.isHandlerBusy()) && ((prefs.getSessionRepository().getName().equals(channel2.getOwnerId())) || (channel2.getInviteMap().containsKey(prefs.getSessionRepository().getName()) && (!isPrivateLockOwner)) || (isNewerFileReceived))) {
                if ((!channel2.getChannelType().equals("1")) && (settings2.isUseInterception())) {
                  pttButton.setImageResource(R.drawable.video_lock_urgent);
                } else {
                  pttButton.setImageResource(R.drawable.video_lock_requesting);
                }
              } else {
                pttButton.setImageResource(R.drawable.video_lock_requesting);
              }
            }
            else
            {
              pttButton.setImageResource(R.drawable.video_lock_by_other);
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Handles event type 1 on this screen's foreground channel as an SOS from another member, drawn
   * with the SOS look at the current local minute. Own events and other event types are ignored.
   */
  @Override
  public void onChannelEvent(final ProPttChannel channel2, int eventType, String eventText, final String memberId, final String userName, final String locationTxt)
  {
    ProPttChannel currentChannel = this.channel;
    if ((currentChannel == null) || (!currentChannel.equals(channel2))) {
      return;
    }
    if ((eventType != 1) || (!channel2.equals(prefs.getForegroundChannel()))) {
      return;
    }
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          if (!memberId.equals(prefs.getSessionRepository().getName()))
          {
            String nowTime = DateFormats.getMinuteFormat().format(Long.valueOf(System.currentTimeMillis()));
            FullMapActivity.this.postUpdateMarker(channel2.getDisplayName(), memberId, userName, nowTime, locationTxt, false, true);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Re-enables the PTT button and refresh control when a stream change arrives for this channel
   * while they are disabled. It also shows an opened-channel toast and registers this screen as
   * the channel's lock listener again. Polling resumes on the next refresh press.
   */
  @Override
  public void onStreamChanged(final ProPttChannel incomingChannel, String incomingStreamName, int streamType)
  {
    super.onStreamChanged(incomingChannel, incomingStreamName, streamType);
    final ProPttChannel currentChannel = this.channel;
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          if ((!pttButton.isEnabled()) &&
            (currentChannel != null) && (currentChannel.equals(incomingChannel)))
          {
            Toast.makeText(FullMapActivity.this, R.string.OpenChannel, 0).show();
            pttButton.setEnabled(true);
            pttButton.setImageResource(R.drawable.video_lock_un);
            refreshLayout.setEnabled(true);
            incomingChannel.setLockListener(FullMapActivity.this);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Blinks an overlay, switching between opaque and transparent every 300 ms and starting opaque.
   * When fadeDurationMs is used up, the overlay is left opaque. With 20000 ms the runnable runs 67
   * times over about 19.8 s, and the method returns true in every case.
   */
  public boolean fadeOverlay2(final LabeledMapView fadingOverlay)
  {
    this.fadeHandler.post(new Runnable()
    {
      // State is kept per runnable, so several icons can blink at once. loop starts even, so the
      // first step is opaque.
      int time = 0;
      int loop = 2;

      public void run()
      {
        float alph = 0.0F;
        if (this.loop % 2 == 0) {
          alph = 1.0F;
        }
        fadingOverlay.setAlpha(alph);
        this.loop += 1;
        this.time += 300;
        if (this.time < FullMapActivity.fadeDurationMs) {
          FullMapActivity.this.fadeHandler.postDelayed(this, 300L);
        } else {
          fadingOverlay.setAlpha(1.0F);
        }
      }
    });
    return true;
  }

  /**
   * Google Marker counterpart of fadeOverlay2, with the same timing.
   */
  public boolean fadeMarker(final Marker fadingMarker)
  {
    this.fadeHandler.post(new Runnable()
    {
      int time = 0;
      int loop = 2;

      public void run()
      {
        float alph = 0.0F;
        if (this.loop % 2 == 0) {
          alph = 1.0F;
        }
        fadingMarker.setAlpha(alph);
        this.loop += 1;
        this.time += 300;
        if (this.time < FullMapActivity.fadeDurationMs) {
          FullMapActivity.this.fadeHandler.postDelayed(this, 300L);
        } else {
          fadingMarker.setAlpha(1.0F);
        }
      }
    });
    return true;
  }

  /**
   * Queues a message carrying the member id and name on sosHandler, delivered after duration ms,
   * to revert that member's SOS icon. Earlier messages are not cancelled, so each SOS for one
   * member brings its own revert.
   */
  void scheduleSosReset(final String userId, final String userName, long duration)
  {
    Bundle myBundle = new Bundle();
    myBundle.putString("userID", userId);
    myBundle.putString("userName", userName);

    android.os.Message myMsg = android.os.Message.obtain();
    myMsg.setData(myBundle);
    sosHandler.sendMessageDelayed(myMsg, duration);
  }

  /**
   * Runs on the main looper. It clears the SOS snippet and redraws the member as neither talking
   * nor SOS, while the null location and time keep the position and the stored time. If the
   * member's marker was removed meanwhile, the exception is caught and the message changes
   * nothing.
   */
  Handler sosHandler = new Handler(Looper.getMainLooper())
  {
    public void handleMessage(android.os.Message currentMsg)
    {
      try
      {
        String userId = currentMsg.getData().getString("userID");
        String userName = currentMsg.getData().getString("userName");
        if (!FullMapActivity.this.isOverlayMode)
        {
          Marker tempMarker = (Marker)FullMapActivity.this.userMarkers.get(userId);
          tempMarker.setSnippet("");
          FullMapActivity.this.updateMapMarker(tempMarker, null, userId, userName, null, false, false);
        }
        else
        {
          LabeledMapView tempOverlay = (LabeledMapView)FullMapActivity.this.userOverlays.get(userId);
          tempOverlay.setSnippet("");
          FullMapActivity.this.updateOverlayMarker(tempOverlay, null, userId, userName, null, false, false);
          FullMapActivity.this.mapView.invalidate();
        }
      }
      catch (Exception mpe)
      {
        mpe.printStackTrace();
      }
    }
  };

  /**
   * Resets the PTT button by whether the own user is among the channel's busy users. Messages on
   * pendingHandler are cleared first, even when the error belongs to another channel.
   */
  @Override
  public void onChannelError(final ProPttChannel channel2, int errorNo, final String addName)
  {
    this.pendingHandler.removeMessages(0);
    if ((this.channel == null) || (!this.channel.equals(channel2))) {
      return;
    }
    if (!channel2.equals(prefs.getForegroundChannel())) {
      return;
    }
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          if (channel2.getBusyUsers().containsKey(prefs.getSessionRepository().getName()))
          {
            pttButton.setImageResource(R.drawable.video_lock_disable);
            pttButton.setEnabled(false);
          }
          else
          {
            pttButton.setEnabled(true);
            pttButton.setImageResource(R.drawable.video_lock_un);
          }
          if (!isOverlayMode)
          {
            // Only the channel's getUserName() member is restyled. It is redrawn as not talking,
            // keeps the SOS look when its snippet is "SOS", and is set to full opacity.
            if (addName.equals(channel2.getUserName()))
            {
              Marker tempMarker = (Marker)userMarkers.get(addName);
              float markerOffset = 0.0F;
              if (tempMarker != null)
              {
                UserProfile tempProfile = prefs.getContactMap().get(addName);
                if ((tempMarker.getSnippet() != null) && (tempMarker.getSnippet().toString().equals("SOS")))
                {
                  tempMarker.setIcon(BitmapDescriptorFactory.fromBitmap(FullMapActivity.this.createMarkerBitmap(getApplicationContext(), addName, tempProfile.getUserId(), false, true)));

                  markerOffset = FullMapActivity.this.getMarkerOffset(addName, false, true);
                }
                else
                {
                  tempMarker.setIcon(BitmapDescriptorFactory.fromBitmap(FullMapActivity.this.createMarkerBitmap(getApplicationContext(), addName, tempProfile.getUserId(), false, false)));

                  markerOffset = FullMapActivity.this.getMarkerOffset(addName, false, false);
                }
                tempMarker.setInfoWindowAnchor(0.5F, 0.0F);
                tempMarker.setAnchor(0.5F, markerOffset);
                tempMarker.setAlpha(1.0F);
              }
            }
          }
          else if (addName.equals(channel2.getUserName()))
          {
            LabeledMapView tempOverlay = (LabeledMapView)userOverlays.get(addName);
            if (tempOverlay != null)
            {
              UserProfile tempProfile = prefs.getContactMap().get(addName);
              float markerOffset = 0.0F;
              Bitmap imageMarker;
              Bitmap scaledMarker;
              if ((tempOverlay.getSnippet() != null) && (tempOverlay.getSnippet().toString().equals("SOS")))
              {
                imageMarker = FullMapActivity.this.createMarkerBitmap(getApplicationContext(), addName, tempProfile.getUserId(), false, true);
                scaledMarker = Bitmap.createScaledBitmap(imageMarker, (int)(100.0F * getResources().getDisplayMetrics().density), (int)(120.0F * getResources().getDisplayMetrics().density), true);
                tempOverlay.setIcon(new BitmapDrawable(getResources(), scaledMarker));
                markerOffset = FullMapActivity.this.getMarkerOffset(addName, false, true);
              }
              else
              {
                imageMarker = FullMapActivity.this.createMarkerBitmap(getApplicationContext(), addName, tempProfile.getUserId(), false, false);
                scaledMarker = Bitmap.createScaledBitmap(imageMarker, (int)(100.0F * getResources().getDisplayMetrics().density), (int)(120.0F * getResources().getDisplayMetrics().density), true);
                tempOverlay.setIcon(new BitmapDrawable(getResources(), scaledMarker));
                markerOffset = FullMapActivity.this.getMarkerOffset(addName, false, false);
              }
              tempOverlay.setInfoWindowAnchor(0.5F, 0.0F);
              tempOverlay.setAnchor(0.5F, markerOffset);
              tempOverlay.setAlpha(1.0F);
              mapView.invalidate();
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Applies the same closing steps as onMemberLeft, for any deleted channel, while the button is
   * enabled.
   */
  @Override
  public void onChannelDeleted(int channelId)
  {
    super.onChannelDeleted(channelId);
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        try
        {
          if (pttButton.isEnabled())
          {
            Toast.makeText(FullMapActivity.this, R.string.ClosedChannel, 0).show();
            pttButton.setEnabled(false);
            pttButton.setImageResource(R.drawable.video_lock_disable);
            refreshLayout.setEnabled(false);
            FullMapActivity.this.refreshHandler.removeMessages(0);
            FullMapActivity.this.timeoutHandler3.removeMessages(0);
            FullMapActivity.this.autoRefreshHandler.removeMessages(0);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Binds the views, takes over the foreground channel's listener and marker maps, then sets up
   * one of the two maps. Overlay mode builds the osmdroid map here and repeats what onMapReady
   * does for Google maps; Google mode waits for getMapAsync. The unused map view is hidden, and
   * handlers are set for the toggles, close, refresh and PTT button. Finally, the button image is
   * chosen from the channel's state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_full_map);

    this.locationService = ProPttClient.getInstance2(this);
    this.settings2 = PttPreferences.getInstance(this);
    this.channelName4 = getIntent().getStringExtra("channelName");
    this.location = getIntent().getStringExtra("location");
    this.userId = getIntent().getStringExtra("userID");
    this.updateTime = getIntent().getStringExtra("updateTime");
    this.channelNameText = ((TextView)findViewById(R.id.text_channel_name));
    this.autoScaleLayout = ((RelativeLayout)findViewById(R.id.auto_scale_layout));
    this.exceptMeLayout = ((RelativeLayout)findViewById(R.id.except_me_layout));
    this.autoScaleCheck = ((ImageButton)findViewById(R.id.check_box));
    this.exceptMeCheck = ((ImageButton)findViewById(R.id.check_box2));
    this.autoScaleCheck.setSelected(prefs.isAutoScale());
    this.exceptMeCheck.setSelected(prefs.isExceptMe());
    this.refreshLayout = ((RelativeLayout)findViewById(R.id.refresh_layout));
    this.refreshIcon = ((ImageView)findViewById(R.id.refresh));
    this.pttButton = ((ImageButton)findViewById(R.id.ptt_button));
    // The foreground channel must be non-null here, as everything below uses it.
    this.channel = prefs.getForegroundChannel();
    // the members' positions come to the map while it is open
    previousChannelListener = channel.getChannelListener();
    // Kept so onDestroy gives the listener back to this channel, even if the foreground channel
    // changes meanwhile.
    listenedChannel = channel;
    channel.setChannelListener(this);
    this.userMarkers = new HashMap();
    this.markerUsers = new HashMap();
    // Shared with the channel: entries written here outlive the screen and are read back by
    // refreshMarkers when it opens again.
    this.channelMarkers = this.channel.getSessionMap();
    this.userOverlays = new HashMap();
    this.overlayUsers = new HashMap();
    this.channelOverlays = this.channel.getRequestMap();
    this.userUpdateTimes = this.channel.getFileMap();
    this.currentUserId = prefs.getSessionRepository().getName();
    this.currentUserName = prefs.getSessionRepository().getUserId();
    // A non-empty login id switches to overlay mode and is also the tile base URL below.
    if (!prefs.getLoginId().isEmpty()) {
      this.isOverlayMode = true;
    }
    View hiddenView;
    if (this.isOverlayMode)
    {
      this.mapView = ((MapView)findViewById(R.id.openmapview));
      // osmdroid sends this value as the User-Agent of its tile requests.
      Configuration.getInstance().setUserAgentValue("android.support.constraint");
      new MapTileProviderBasic(getApplicationContext());
      // Tile source named Mapnik, zoom 0 to 22, 256 px .png tiles, fetched from the single base
      // URL held in the login id.
      XYTileSource tileSource = new XYTileSource("Mapnik", 0, 22, 256, ".png", new String[] { prefs.getLoginId() });
      this.mapView.setTileSource(tileSource);
      // Pinch zoom only; the on-screen zoom buttons are never shown.
      this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
      this.mapView.setMultiTouchControls(true);
      this.mapController = this.mapView.getController();
      this.mapController.setZoom(15.0D);
      LatLng tempLatLng = refreshMyLocation();
      if ((tempLatLng != null) && (!tempLatLng.equals("")))
      {
        onLocationUpdate(this.channel.getDisplayName());
      }
      refreshMarkers();
      startRefreshAnimation();
      if (this.userMarkers.size() == 1) {
        autoScaleMap();
      }
      if (!prefs.isExceptMe()) {
        this.locationService.setLocationSensitivity(3);
      }
      this.mapReady = true;
      hiddenView = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getView();
    }
    else
    {
      this.mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));
      // The Google map setup continues in onMapReady once the fragment delivers the map.
      this.mapFragment.getMapAsync(this);
      hiddenView = findViewById(R.id.openmapview);
    }
    // Hides the view of the map type not in use.
    hiddenView.setVisibility(View.GONE);
    // Both the row and the checkbox toggle auto-scale. The state before the click decides, so a
    // selected box turns auto-scale off.
    this.autoScaleLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean isSelected = FullMapActivity.this.autoScaleCheck.isSelected();
        FullMapActivity.this.autoScaleCheck.setSelected(!isSelected);
        if (isSelected) {
          prefs.setAutoScale(false);
        } else {
          prefs.setAutoScale(true);
        }
      }
    });
    // Passes the state before the click, so a selected except-me check turns except-me off through
    // setLocationTracking(true).
    this.exceptMeLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean isSelected = FullMapActivity.this.exceptMeCheck.isSelected();
        FullMapActivity.this.exceptMeCheck.setSelected(!isSelected);
        FullMapActivity.this.setLocationTracking(isSelected);
      }
    });
    this.autoScaleCheck.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean isSelected = FullMapActivity.this.autoScaleCheck.isSelected();
        FullMapActivity.this.autoScaleCheck.setSelected(!isSelected);
        if (isSelected) {
          prefs.setAutoScale(false);
        } else {
          prefs.setAutoScale(true);
        }
      }
    });
    this.exceptMeCheck.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean isSelected = FullMapActivity.this.exceptMeCheck.isSelected();
        FullMapActivity.this.exceptMeCheck.setSelected(!isSelected);
        FullMapActivity.this.setLocationTracking(isSelected);
      }
    });
    findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FullMapActivity.this.finish();
      }
    });
    this.refreshLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FullMapActivity.this.startRefreshAnimation();
      }
    });
    // Action 0 (down) starts talking unless the button type is TOGGLE. Actions 1 (up), 4 (outside)
    // and 3 (cancel) toggle in TOGGLE mode and stop talking otherwise. Returning false leaves the
    // events to the button's own handling.
    this.pttButton.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        ProPttChannel currentChannel = prefs.getForegroundChannel();
        if (currentChannel != null) {
          if (event.getAction() == 0) {
            if (FullMapActivity.this.settings2.getPushButtonType() != PttPreferences.PushButtonType.TOGGLE)
            {
              RootActivity.startPtt(prefs.getMediaProfile(), currentChannel, 0);
            }
          } else if ((event.getAction() == 1) || (event.getAction() == 4) || (event.getAction() == 3)) {
            if (FullMapActivity.this.settings2.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE)
            {
              RootActivity.togglePtt(prefs.getMediaProfile(), currentChannel, 0);
            } else {
              RootActivity.stopPtt(currentChannel, 0);
            }
          }
        }
        return false;
      }
    });
    try
    {
      ProPttChannel channel2 = prefs.getForegroundChannel();
      channel2.setLockListener(this);
      this.channelNameText.setText("[" + channel2.getChannelNo() + "] " + channel2.getDisplayName());
      this.channelName4 = channel2.getDisplayName();
      // The button is disabled when the own user is among the busy users, or for a channel of type
      // "1" with fewer than two allowed channels.
      if ((channel2.getBusyUsers().containsKey(prefs.getSessionRepository().getName())) || ((channel2.getChannelType().equals("1")) &&
              (channel2.getAllowedChannels().size() < 2)))
      {
        this.pttButton.setImageResource(R.drawable.video_lock_disable);
        this.pttButton.setEnabled(false);
      }
      else
      {
        this.pttButton.setEnabled(true);
        boolean isNewerFileReceived = false;
        boolean isPrivateLockOwner = false;
        // Image by normal lock status: 0 unlocked; 1 keeps the layout's image; 2 uses the
        // urgent-or-requesting choice of onLockChanged; 3 locked by this user. For 4, that choice
        // applies when the lock is acquired and the locked-by-another image otherwise. Other
        // values change nothing.
        switch (channel2.getNormalLockStatus())
        {
          case 0:
            this.pttButton.setImageResource(R.drawable.video_lock_un);
            break;
          case 1:
            break;
          case 2:
            if ((prefs.getCurrentSpeaker() != null) && (!prefs.getCurrentSpeaker().name.equals("")))
            {
              UserProfile tempProfile = prefs.getContactMap().get(prefs.getCurrentSpeaker().name);
              if (tempProfile.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) {
                isNewerFileReceived = true;
              } else if (tempProfile.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) {
                isPrivateLockOwner = true;
              }
            }
            if ((channel2.isHandlerBusy()) && ((prefs.getSessionRepository().getName().equals(channel2.getOwnerId())) || (channel2.getInviteMap().containsKey(prefs.getSessionRepository().getName()) && (!isPrivateLockOwner)) || (isNewerFileReceived))) {
              if ((!channel2.getChannelType().equals("1")) && (settings2.isUseInterception())) {
                this.pttButton.setImageResource(R.drawable.video_lock_urgent);
              } else {
                this.pttButton.setImageResource(R.drawable.video_lock_requesting);
              }
            } else {
              this.pttButton.setImageResource(R.drawable.video_lock_requesting);
            }
            break;
          case 3:
            this.pttButton.setImageResource(R.drawable.video_lock_by_me);
            break;
          case 4:
            if (channel2.isLockAcquired())
            {
              if ((prefs.getCurrentSpeaker() != null) && (!prefs.getCurrentSpeaker().name.equals("")))
              {
                UserProfile tempProfile = prefs.getContactMap().get(prefs.getCurrentSpeaker().name);
                if (tempProfile.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) {
                  isNewerFileReceived = true;
                } else if (tempProfile.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) {
                  isPrivateLockOwner = true;
                }
              }
              if ((channel2.isHandlerBusy()) && ((prefs.getSessionRepository().getName().equals(channel2.getOwnerId())) || (channel2.getInviteMap().containsKey(prefs.getSessionRepository().getName()) && (!isPrivateLockOwner)) || (isNewerFileReceived))) {
                if ((!channel2.getChannelType().equals("1")) && (settings2.isUseInterception())) {
                  this.pttButton.setImageResource(R.drawable.video_lock_urgent);
                } else {
                  this.pttButton.setImageResource(R.drawable.video_lock_requesting);
                }
              } else {
                this.pttButton.setImageResource(R.drawable.video_lock_requesting);
              }
            }
            else
            {
              this.pttButton.setImageResource(R.drawable.video_lock_by_other);
            }
            break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private ProPttChannel listenedChannel;
  private ProPttChannel.ChannelListener previousChannelListener;

  /**
   * Gives back the channel listener taken in onCreate, and sets location sensitivity to the value
   * mapped from settings2, replacing the 3 used while tracking.
   */
  @Override
  public void onDestroy()
  {
    if (listenedChannel != null)
      listenedChannel.setChannelListener(previousChannelListener);
    if (this.settings2.getLocationSensitivity() == PttPreferences.LocationSensitivity.HIGH) {
      this.locationService.setLocationSensitivity(0);
    } else if (this.settings2.getLocationSensitivity() == PttPreferences.LocationSensitivity.MEDIUM) {
      this.locationService.setLocationSensitivity(1);
    } else {
      this.locationService.setLocationSensitivity(2);
    }
    super.onDestroy();
  }

  /**
   * Redraws the own marker and refits the camera at most once per second, and only with except-me
   * off and the map ready. A null location still redraws from the last cached text.
   */
  @Override
  public void onMyLocationChanged(Location myCurrentLocation)
  {
    try
    {
      DLog.log(this.logTag2, "onMyLocationChanged location : " + myCurrentLocation);
      if (!prefs.isExceptMe())
      {
        long now = System.currentTimeMillis();
        if ((this.mapReady) && (now - this.lastLocationTime >= 1000L))
        {
          if (myCurrentLocation != null) {
            this.myLocationText = (myCurrentLocation.getLatitude() + "|" + myCurrentLocation.getLongitude());
          }
          onLocationUpdate(this.channelName4);
          autoScaleMap();
          // Stamped after the work, so the next update needs a full second after this one
          // finished.
          this.lastLocationTime = System.currentTimeMillis();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
