/*
 * Receives transfer events for one chat-session send and forwards each to the UI thread as a small
 * task. Every handler ignores its argument; the tasks read the activity, pair and type held here,
 * so one instance serves one list item.
 */
package com.lorletra.proptt.ui;

import android.util.Pair;

import app.model.FileTransfer;

class ChatActivity$ChatSendCallback implements FileTransfer.PhotoSendCallback {
   final ChatActivity activity;
   /**
    * The second element must be a Long, read by the tasks as the adapter item index.
    */
   final Pair pair;
   final int type;

   ChatActivity$ChatSendCallback(ChatActivity activity, int type, Pair pair) {
      this.activity = activity;
      this.type = type;
      this.pair = pair;
   }

   public void onDescription(String value) {
      this.activity.runOnUiThread(new ChatActivity$ChatSendCallback$DescriptionTask(this));
   }

   public void onName(String value) {
      this.activity.runOnUiThread(new ChatActivity$ChatSendCallback$NameTask(this));
   }

   public void onSendDone(int value) {
      this.activity.runOnUiThread(new ChatActivity$ChatSendCallback$DoneTask(this));
   }

   public void onSendFailed(int value) {
      this.activity.runOnUiThread(new ChatActivity$ChatSendCallback$FailedTask(this));
   }

   public void onSendStart(int value) {
      this.activity.runOnUiThread(new ChatActivity$ChatSendCallback$StartTask(this));
   }

   public void onStatus(String value) {
      this.activity.runOnUiThread(new ChatActivity$ChatSendCallback$StatusTask(this));
   }
}
