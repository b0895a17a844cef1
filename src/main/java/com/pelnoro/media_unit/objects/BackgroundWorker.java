package com.pelnoro.media_unit.objects;

/**
 * Holds a name paired with a link; both fields are public and mutable.
 */
public class BackgroundWorker {

    public String name;
    public String link;

    public BackgroundWorker(String name, String link) {
        this.name = name;
        this.link = link;
    }

}
