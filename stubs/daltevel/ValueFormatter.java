/*
 * Stand-in for the chart library that the Stats tab uses (not served on any registry): turns a
 * y value into the text of its axis label.
 */
package daltevel;

public interface ValueFormatter {
    String format(float value);
}
