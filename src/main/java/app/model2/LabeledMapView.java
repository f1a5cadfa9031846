/*
 * Extends the osmdroid Marker with a text label kept alongside it. The label starts empty and is
 * only stored and returned; nothing in this class draws it.
 */
package app.model2;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Marker;

public class LabeledMapView extends Marker {

    private java.lang.String label = "";

    public LabeledMapView(MapView mapView)
    {
        super(mapView);
    }


    public java.lang.String getLabel() {
        return label;
    }

    public void setLabel(java.lang.String label) {
        this.label = label;
    }
}
