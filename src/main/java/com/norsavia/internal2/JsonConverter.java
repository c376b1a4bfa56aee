package com.norsavia.internal2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the items of a {@link JsonListStore} into JSON objects and back.
 */
public interface JsonConverter<T> {
    JSONObject serialize(T item) throws JSONException;

    T deserialize(JSONObject json) throws JSONException;
}
