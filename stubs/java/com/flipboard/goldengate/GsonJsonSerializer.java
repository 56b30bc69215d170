// Stand-in for com.flipboard:goldengate (Flipboard's own library; not fetched): the default serializer, on Gson.
package com.flipboard.goldengate;

import com.google.gson.Gson;

public class GsonJsonSerializer implements JsonSerializer {
    private final Gson gson;

    public GsonJsonSerializer() {
        this(new Gson());
    }

    public GsonJsonSerializer(Gson gson) {
        this.gson = gson;
    }

    @Override
    public <T> String toJson(T value) {
        return gson.toJson(value);
    }

    @Override
    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
