package com.seltedor.i_lock.data.eventbus;

/**
 * Carries one broadcast of the lock's service (its action and message) to the screens.
 */
public class ReceiverMessageEvent {

    private String action;
    private String message;

    public ReceiverMessageEvent(String action, String message) {
        this.action = action;
        this.message = message;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }
}
