package com.lorletra.proptt.ui;

class ChatActivity$ChatSendCallback$NameTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$NameTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      // Sets status 2 on the pair's item; does nothing once chatSession has been cleared.
      if(this.parent.activity.chatSession != null && this.parent.activity.chatSession.getRemoteChannel() != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.updateItemStatus(((Long)this.parent.pair.second).intValue(), 2);
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
