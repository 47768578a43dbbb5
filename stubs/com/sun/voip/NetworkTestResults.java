/*
 * Stand-in for the voice bridge's client library (not served by any registry): what a
 * NetworkTester measured.
 */
package com.sun.voip;

public class NetworkTestResults {
    public int packetsSent;
    public int packetsReceived;
    /** Standard deviation of the round trip times, in ms. */
    public double stddev;
    /** Round trip time of each probe that came back, in ms. */
    public long[] elapsedTimes;
}
