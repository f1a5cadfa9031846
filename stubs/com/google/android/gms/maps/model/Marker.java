// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a pin on a GoogleMap that
// keeps its position, texts, icon, anchors, alpha and visibility; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    BitmapDescriptor icon;
    float alpha = 1.0f;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0.0f;
    boolean visible = true;
    boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which passes the map's marker list this one sits in; the
     * position must be set.
     */
    public Marker(Collection<Marker> owner, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** The point of the image, as fractions of its width and height, that sits on the position. */
    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    /** The point of the image, as fractions of its width and height, the info window points at. */
    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    /** A hidden marker also closes its info window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    /** Only a visible marker still on its map shows its info window. */
    public void showInfoWindow() {
        infoWindowShown = visible && owner.contains(this);
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
    }
}
