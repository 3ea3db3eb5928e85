/*
 * Receiver of a ScrollRunner's steps: onMove for every position, then onDone once at the end.
 */
package games.h365.sdk.floatballwidget.runner;

public interface ICarrier {

    /**
     * currX/currY is the current position; ScrollRunner passes the same values as disX/disY.
     */
    void onMove(int currX, int currY, int disX, int disY);

    void onDone();
}
