/*
 * Wraps org.json's JSONArray, so that parse errors and access errors come out as the checked
 * JsonException, not as JSONException.
 */
package daltevel;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array read through the platform's org.json.
 */
public class JsonArray {
    private final JSONArray json;

    public JsonArray(String text) throws JsonException {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /**
     * Throws JsonException when the index is out of range or when the element is not an object.
     */
    public JsonObject getObject(int index) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }
}
