package com.gardafen.members.sdk.data;

import java.util.ArrayList;

/**
 * Fields shown under the drop-down field {@link #name} while the option with {@link #value} is
 * selected (TDFieldOptionDropdownConditional).
 */
public class Conditional {

    /** Name of the drop-down field that controls these fields. */
    public String name;
    /** Option value that shows these fields. */
    public String value;
    public ArrayList<Field> fields = new ArrayList<>();

    public Conditional() {
    }
}
