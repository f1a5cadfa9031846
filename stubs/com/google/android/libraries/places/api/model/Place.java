// Stand-in for Google Places' Place (com.google.android.libraries.places.api.model): only its
// place-type names, of which the app compares against OTHER.
package com.google.android.libraries.places.api.model;

public abstract class Place {
    public enum Type {
        /**
         * The library's enum lists many more place types besides OTHER.
         */
        OTHER
    }
}
