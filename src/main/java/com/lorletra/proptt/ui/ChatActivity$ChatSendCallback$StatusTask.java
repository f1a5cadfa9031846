package com.lorletra.proptt.ui;

class ChatActivity$ChatSendCallback$StatusTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$StatusTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      // chatSession may have been cleared before the task ran, so it is checked before use.
      if(this.parent.activity.chatSession != null && this.parent.activity.chatSession.getRemoteChannel() != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
