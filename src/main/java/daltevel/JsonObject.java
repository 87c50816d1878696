/*
 * Wraps org.json's JSONObject and turns each JSONException into the checked JsonException, so
 * callers handle one error type. Nested objects and arrays come back wrapped as JsonObject and
 * JsonArray, without being parsed again.
 */
package daltevel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read through the platform's org.json.
 */
public class JsonObject {
    private final JSONObject json;

    public JsonObject(String text) throws JsonException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * This constructor is package-private. It wraps values that are already parsed, for getObject
     * here and in JsonArray.
     */
    JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * Lets callers check for optional fields first, since the getters throw when a name is
     * missing.
     */
    public boolean has(String name) {
        return json.has(name);
    }

    public boolean getBoolean(String name) throws JsonException {
        try {
            return json.getBoolean(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * org.json converts where it can: the string "42" and the double 42.9 are both read as 42.
     * Values that are not numbers throw.
     */
    public int getInt(String name) throws JsonException {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public double getDouble(String name) throws JsonException {
        try {
            return json.getDouble(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String name) throws JsonException {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getObject(String name) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getArray(String name) throws JsonException {
        try {
            return new JsonArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }
}
