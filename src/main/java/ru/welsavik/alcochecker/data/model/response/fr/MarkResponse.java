package ru.welsavik.alcochecker.data.model.response.fr;

import java.io.Serializable;

public class MarkResponse implements Serializable {
    public boolean success;
    public String msg;
    public Mark mark;

    /**
     * Delegates to mark, so mark must be non-null before this is called. The success flag and msg
     * are ignored.
     */
    public boolean isEmpty() {
        return mark.isEmpty();
    }
}
