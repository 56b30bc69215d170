// Stand-in for com.flipboard:goldengate (Flipboard's own library; not fetched): turns values to and from
// the JSON that passes between Java and the page's JavaScript.
package com.flipboard.goldengate;

public interface JsonSerializer {
    <T> String toJson(T value);

    <T> T fromJson(String json, Class<T> type);
}
