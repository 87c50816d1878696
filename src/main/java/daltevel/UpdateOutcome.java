/*
 * Plain result holder: an updated flag, false by default, and details, null until set.
 */
package daltevel;

public class UpdateOutcome {
    public boolean updated = false;
    public AccountDetails details = null;
}
