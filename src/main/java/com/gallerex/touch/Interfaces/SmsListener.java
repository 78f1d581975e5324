package com.gallerex.touch.Interfaces;

public interface SmsListener {
    /**
     * Called with the message text only; no sender is passed.
     */
    void onMessageReceived(String messageText);
}
