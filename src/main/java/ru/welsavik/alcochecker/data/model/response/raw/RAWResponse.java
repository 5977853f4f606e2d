package ru.welsavik.alcochecker.data.model.response.raw;

import java.io.Serializable;

import ru.welsavik.alcochecker.data.model.response.fr.Mark;

public class RAWResponse implements Serializable {
    public boolean success;
    public String msg;
    public Mark result;

    /**
     * Delegates to result, so result must be non-null before this is called. The success flag and msg
     * are ignored.
     */
    public boolean isEmpty() {
        return result.isEmpty();
    }
}
