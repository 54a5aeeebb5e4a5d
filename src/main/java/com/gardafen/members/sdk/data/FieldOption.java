package com.gardafen.members.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a drop-down, radio/check list, country picker or time list: the name (e.g. an ISO
 * code), the value sent to the server (e.g. a dial code or a time) and the text shown.
 */
public class FieldOption {

    public String name;
    public String value;
    public String text;
    public boolean selected;
    public String description;
    public List<Link> links = new ArrayList<>();
    /** The field this option belongs to. */
    public Field field;

    public FieldOption() {
    }

    public FieldOption copy() {
        FieldOption copy = new FieldOption();
        copy.name = name;
        copy.value = value;
        copy.text = text;
        copy.selected = selected;
        copy.description = description;
        copy.links = links != null ? new ArrayList<>(links) : new ArrayList<>();
        copy.field = field;
        return copy;
    }
}
