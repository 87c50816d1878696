/*
 * Callback that receives a single int; UpdateDialog calls it on dismissal.
 */
package daltevel;

public interface ValueSelectedListener {
    public void onValueSelected (int value);
}
