package com.gardafen.members.sdk.data;

import android.view.View;

import com.gardafen.members.sdk.views.Padding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a screen as the backend describes it (see ScreenParser for the JSON keys).
 * The view built for it is kept in {@link #view}.
 */
public class Field {

    /**
     * Called when the view of a field is clicked. BaseViewController sets one that runs the
     * field's action.
     */
    public interface ClickActionListener {
        void onFieldClicked(Field field);
    }

    public String name;
    public String type;
    public String title;
    public String text;
    public String color;
    public String textColor;
    public String image;
    public String placeholder;
    public String accessibilityLabel;
    public String accessibilityHint;

    /** Option flags such as "TDFieldOptionHidden". */
    public ArrayList<String> params = new ArrayList<>();
    /** "field_data" holds the JSON "data" object of the field. */
    public HashMap<String, Object> data = new HashMap<>();
    public Action action;
    public ClickActionListener clickActionListener;
    public View view;

    public Layout layout;
    /** Layouts of a container; each holds its nested fields in containerFields. */
    public List<Layout> fieldLayouts;
    public Padding padding = new Padding(0f, 0f, 0f, 0f);
    public int topMargin;

    public ArrayList<FieldOption> options = new ArrayList<>();
    public List<Link> links;
    public List<Object> rules = new ArrayList<>();

    /** The screen the field belongs to and the lists it was parsed into. */
    public Screen screen;
    public List<Field> fields;
    public List<Field> screenFooter;
    public List<Field> screenHiddenFields;
    public Conditional conditional;
    public boolean isFooter;

    public Field() {
    }

    public void setClickActionListener(ClickActionListener clickActionListener) {
        this.clickActionListener = clickActionListener;
    }

    /**
     * First field with the given name in the list (nested fields are not searched), or null.
     */
    public static Field getFieldByName(List<Field> fields, String name) {
        if (fields == null || name == null) {
            return null;
        }
        for (Field field : fields) {
            if (field != null && name.equals(field.name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * A copy that shares nothing mutable with this field and belongs to the given owners. The
     * view is not copied.
     */
    public Field deepCopy(List<Field> fields, Screen screen, List<Field> screenFooter,
                          List<Field> screenHiddenFields, Conditional conditional) {
        Field copy = new Field();
        copy.name = name;
        copy.type = type;
        copy.title = title;
        copy.text = text;
        copy.color = color;
        copy.textColor = textColor;
        copy.image = image;
        copy.placeholder = placeholder;
        copy.accessibilityLabel = accessibilityLabel;
        copy.accessibilityHint = accessibilityHint;
        copy.params = params != null ? new ArrayList<>(params) : new ArrayList<>();
        copy.data = new HashMap<>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                copy.data.put(entry.getKey(), copyValue(entry.getValue()));
            }
        }
        copy.action = action != null ? action.copy() : null;
        copy.clickActionListener = clickActionListener;
        copy.layout = layout != null ? layout.copyWith(null) : null;
        if (fieldLayouts != null) {
            copy.fieldLayouts = new ArrayList<>();
            for (Layout fieldLayout : fieldLayouts) {
                if (fieldLayout == null) {
                    copy.fieldLayouts.add(null);
                    continue;
                }
                List<Field> nested = null;
                if (fieldLayout.getContainerFields() != null) {
                    nested = new ArrayList<>();
                    for (Field nestedField : fieldLayout.getContainerFields()) {
                        nested.add(nestedField.deepCopy(nested, screen, screenFooter, screenHiddenFields, conditional));
                    }
                }
                copy.fieldLayouts.add(fieldLayout.copyWith(nested));
            }
        }
        copy.padding = padding != null
                ? new Padding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom())
                : new Padding(0f, 0f, 0f, 0f);
        copy.topMargin = topMargin;
        copy.options = new ArrayList<>();
        if (options != null) {
            for (FieldOption option : options) {
                FieldOption optionCopy = option.copy();
                optionCopy.field = copy;
                copy.options.add(optionCopy);
            }
        }
        copy.links = links != null ? new ArrayList<>(links) : null;
        copy.rules = rules != null ? new ArrayList<>(rules) : new ArrayList<>();
        copy.screen = screen;
        copy.fields = fields;
        copy.screenFooter = screenFooter;
        copy.screenHiddenFields = screenHiddenFields;
        copy.conditional = conditional;
        copy.isFooter = isFooter;
        return copy;
    }

    private static Object copyValue(Object value) {
        try {
            if (value instanceof JSONObject) {
                return new JSONObject(value.toString());
            }
            if (value instanceof JSONArray) {
                return new JSONArray(value.toString());
            }
        } catch (JSONException e) {
            return value;
        }
        return value;
    }
}
