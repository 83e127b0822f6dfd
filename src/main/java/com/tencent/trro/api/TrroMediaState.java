/*
 * Holds a snapshot of media statistics in public, mutable fields, with no logic beyond a toString
 * that prints all eleven fields by name.
 */
package com.tencent.trro.api;

/**
 * Every field starts at zero and is written directly by callers, and nothing here keeps the values
 * consistent with one another.
 */
public class TrroMediaState {
    public int fps;
    public int bps;
    public int rtt;
    public long decd;
    public int jitter;
    public long packetsLost;
    public long packetsReceived;
    public int stun;
    public double lagK100;
    public double lagK150;
    public long duration;

    @Override
    public String toString() {
        return "TrroMediaState{" +
                "fps=" + fps +
                ", bps=" + bps +
                ", rtt=" + rtt +
                ", decd=" + decd +
                ", jitter=" + jitter +
                ", packetsLost=" + packetsLost +
                ", packetsReceived=" + packetsReceived +
                ", stun=" + stun +
                ", lagK100=" + lagK100 +
                ", lagK150=" + lagK150 +
                ", duration=" + duration +
                '}';
    }
}
