package com.jalridor.guard;

/**
 * One heartbeat check's result, sent from DeskService to MainActivity.
 */
public class GuardBean {
    public String time;
    public String type;
    public String tip;
    public boolean restart;
}
