/*
 * A generic envelope for a reply: a status string plus a typed data payload.
 */
package ru.welsavik.alcochecker.data.model.response.md;

public class MalinaResponse<T> {
    public String status;
    public T data;
}
