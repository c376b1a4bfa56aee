/*
 * Keeps an ordered, bounded list of items in memory and stores it as one JSON array file, turning
 * each item into a JSONObject and back through a JsonConverter. The constructor fills the list
 * from the file when the file exists. add, removeItem and clearItems set the dirty flag, and save
 * writes the whole list only after one of them has changed it.
 */
package com.norsavia.internal2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonListStore<T> {

    private final File file;

    private boolean dirty;

    private final List<T> items = new ArrayList<T>();

    private final int capacity;

    private final JsonConverter<T> converter;

    public JsonListStore(File file, int capacity, JsonConverter<T> converter) throws JSONException, IOException {
        this.file = file;
        this.capacity = capacity;
        this.converter = converter;
        // A missing file leaves the list empty, while a file that is present but malformed makes
        // the constructor throw JSONException.
        if (!this.file.exists()) {
            return;
        }
        final String data = FileUtils.readFile(this.file.getAbsolutePath());
        JSONArray jsonArray = new JSONArray(data);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            items.add(converter.deserialize(jsonObject));
        }
    }

    public List<T> getItems() {
        // Returns a copy, so callers can change the stored list only through the methods that set
        // dirty.
        return new ArrayList<T>(items);
    }

    public void add(T item) {
        this.dirty = true;
        items.add(item);
        // The oldest entry is dropped once the size passes capacity: with capacity 3, adding a
        // fourth item removes the one at index 0.
        if (items.size() > capacity) {
            items.remove(0);
        }
    }

    public void removeItem(T item) {
        if (items.remove(item)) {
            this.dirty = true;
        }
    }

    public void clearItems() {
        if (!items.isEmpty()) {
            this.dirty = true;
            items.clear();
        }
    }

    public void save() throws IOException, JSONException {
        if (!this.dirty) {
            return;
        }
        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            jsonArray.put(converter.serialize(items.get(i)));
        }
        // Missing parent directories are created before the write.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileUtils.writeFile(jsonArray.toString(), this.file.getAbsolutePath());
    }

    public static final JsonConverter<String> stringConverter
            = new JsonStringConverter();

}
