package com.lorletra.proptt.ui;

class ChatActivity$ChatSendCallback$StatusTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$StatusTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      // chatSession is dereferenced without a null check, so this throws if the session was
      // cleared before the task ran.
      if(this.parent.activity.chatSession.getRemoteChannel() != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
