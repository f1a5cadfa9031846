/*
 * Adds nothing to RootActivity's creation step and sets no layout of its own.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;

public class PresenceActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
