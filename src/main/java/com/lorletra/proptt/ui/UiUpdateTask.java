/*
 * Captures a state value and, when run from any thread, posts UiUpdateRunnable to MainActivity's
 * UI thread.
 */
package com.lorletra.proptt.ui;

class UiUpdateTask implements Runnable {
    final MainActivity activity;
    final int state;

    UiUpdateTask(MainActivity activity, int state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new UiUpdateRunnable(this));
    }
}
