package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.Home;

/**
 * Carries a home and its position in the list; nav names the sender and receiver.
 */
public class HomeEvent {

    private String nav;
    private Home home;
    private int position;

    public HomeEvent(String nav, Home home, int position) {
        this.nav = nav;
        this.home = home;
        this.position = position;
    }

    public String getNav() {
        return nav;
    }

    public Home getHome() {
        return home;
    }
}
