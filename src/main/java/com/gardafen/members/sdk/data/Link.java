package com.gardafen.members.sdk.data;

/**
 * A part of a field's title ({@link #string}) that opens {@link #url}. The url "http://bold" only
 * marks the part bold.
 */
public class Link {

    public String url;
    public String string;

    public Link(String url, String string) {
        this.url = url;
        this.string = string;
    }
}
