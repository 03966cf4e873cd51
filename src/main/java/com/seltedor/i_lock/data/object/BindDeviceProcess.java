package com.seltedor.i_lock.data.object;

/**
 * One step of binding a lock, shown as a row, and whether it is done.
 */
public class BindDeviceProcess {

    private String process;
    private boolean completed;

    public BindDeviceProcess(String process, boolean completed) {
        this.process = process;
        this.completed = completed;
    }

    public String getProcess() {
        return process;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
