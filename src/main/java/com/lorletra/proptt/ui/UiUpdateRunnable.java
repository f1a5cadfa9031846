/*
 * UI-thread half of UiUpdateTask: refreshes MainActivity's Bluetooth buttons for the captured
 * state and the speaker icon, then clears activityResumed; exceptions are swallowed.
 */
package com.lorletra.proptt.ui;

class UiUpdateRunnable implements Runnable {
    final UiUpdateTask task;

    UiUpdateRunnable(UiUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            this.task.activity.updateBluetoothButtons(this.task.state);
            this.task.activity.updateSpeakerIcon();
            this.task.activity.activityResumed = false;
        } catch (Exception e) {
            e.getStackTrace();
        }

    }
}
