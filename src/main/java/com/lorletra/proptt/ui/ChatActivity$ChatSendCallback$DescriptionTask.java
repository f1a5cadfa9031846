/*
 * Runs on the UI thread after the chat send callback reports a description: it marks the pair's
 * list item with status 1, shows a short notice, and starts the next pending item if the queue
 * holds one.
 */
package com.lorletra.proptt.ui;

import android.widget.Toast;

import com.lorletra.proptt.R;

class ChatActivity$ChatSendCallback$DescriptionTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$DescriptionTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      // chatSession, the remote channel and the adapter are all tested before the update.
      if(this.parent.activity.chatSession != null && this.parent.activity.chatSession.getRemoteChannel() != null && this.parent.activity.adapter != null) {
         // pair.second must be a Long; its int value is the adapter item index.
         this.parent.activity.adapter.updateItemStatus(((Long)this.parent.pair.second).intValue(), 1);
         this.parent.activity.adapter.notifyDataSetChanged();
      }

      Toast.makeText(this.parent.activity.getApplicationContext(), this.parent.activity.getApplicationContext().getString(R.string.StateBarNotice), 0).show();
      if(this.parent.activity.pendingQueue != null && this.parent.activity.pendingQueue.peek() != null) {
         this.parent.activity.processQueue();
      }

   }
}
