package com.seltedor.i_lock.data.eventbus;

/**
 * Carries a message to the screen named by target.
 */
public class StringEvent {

    private String message;
    private String target;

    public StringEvent(String message, String target) {
        this.message = message;
        this.target = target;
    }

    public String getMessage() {
        return message;
    }

    public String getTarget() {
        return target;
    }
}
