/*
 * Forwards transfer events for a send on the other session to the UI thread. Only description,
 * name and status events post a task; start, done and failed events are dropped, so item status
 * changes only through onDescription (1) and onName (2).
 */
package com.lorletra.proptt.ui;

import android.util.Pair;

import app.model.FileTransfer;

class ChatActivity$OtherSendCallback implements FileTransfer.PhotoSendCallback {
   final ChatActivity activity;
   final Pair pair;
   final int type;

   ChatActivity$OtherSendCallback(ChatActivity activity, int type, Pair pair) {
      this.activity = activity;
      this.type = type;
      this.pair = pair;
   }

   public void onDescription(String value) {
      this.activity.runOnUiThread(new ChatActivity$OtherSendCallback$DescriptionTask(this));
   }

   public void onName(String value) {
      this.activity.runOnUiThread(new ChatActivity$OtherSendCallback$NameTask(this));
   }

   public void onSendDone(int value) {
   }

   public void onSendFailed(int value) {
   }

   public void onSendStart(int value) {
   }

   public void onStatus(String value) {
      this.activity.runOnUiThread(new ChatActivity$OtherSendCallback$StatusTask(this));
   }
}
