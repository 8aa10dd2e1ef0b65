/*
 * Node in a tree of filter choices: each value has an id, a name, optional children in more, and a
 * link back to its parent. Static helpers walk the tree depth-first to find a value by id, the
 * level that holds it, or its index within that level, and they build display strings for a level.
 * Equality is by id, so the searches match any node with the same id.
 */
package com.beldavio.sound.data.model;

import android.app.Activity;

import com.beldavio.sound.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterValue {
    private static final String LOG_TAG = "FilterValue";

    private int id;
    private String name;
    private List<FilterDataFor> dataFor;
    private ArrayList<FilterValue> more;
    /**
     * setMore fills this on each child, so top-level values keep a null parent unless it is set
     * directly.
     */
    private FilterValue parent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FilterDataFor> getDataFor() {
        return dataFor;
    }

    public void setDataFor(List<FilterDataFor> dataFor) {
        this.dataFor = dataFor;
    }

    public ArrayList<FilterValue> getMore() {
        // Shallow copy: callers cannot change this node's child list, but the child objects are
        // shared.
        return more != null ? (ArrayList<FilterValue>) more.clone() : more;
    }

    public void setMore(ArrayList<FilterValue> more) {
        this.more = more;

        // Linking the children here keeps parent in step with more; values added to the caller's
        // list afterwards are not linked.
        if (this.more != null) {
            for (FilterValue filterValue : this.more) {
                filterValue.setParent(this);
            }
        }
    }

    public FilterValue getParent() {
        return parent;
    }

    public void setParent(FilterValue parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        // Null check
        if (null == o) {
            return false;
        }

        // Type check
        if (!(o instanceof FilterValue)) {
            return false;
        }

        FilterValue filterValue = (FilterValue) o;

        return id == filterValue.id;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FilterValue[id:%d][name:%s]", id, name);
    }

    public static FilterValue getFilterValueForId(int id, List<FilterValue> data) {
        FilterValue result = null;

        // Pre-order search: each value is tested before its own subtree, and a subtree is searched
        // fully before the next sibling. For example, id 5 among the first entry's children is
        // found before a later top-level entry with id 5.
        for (FilterValue value : data) {
            if (value.getId() == id) {
                result = value;
            }

            if (result != null) {
                break;
            }

            ArrayList<FilterValue> children = value.getMore();
            if (children != null) {
                result = getFilterValueForId(id, children);
            }

            if (result != null) {
                break;
            }
        }

        return result;
    }

    public static List<String> toStringList(Activity context, String name, Boolean displayAll,
                                            List<FilterValue> data) {
        List<String> result = new ArrayList<>();

        // The "all" label comes first only when a context is given and displayAll is true, which
        // moves each data name down one place; name "Country" with data [A, B] gives [label, A,
        // B].
        if (context != null && displayAll) {
            result.add(String.format(Locale.US, context.getString(R.string.text_label_all), name));
        }

        if (data != null) {
            for (FilterValue entry : data) {
                result.add(entry.getName());
            }
        }

        return result;
    }

    /**
     * Returns the whole level that holds the value, itself included. Lower levels are searched
     * only if no match is found at this one. When there is no match, the result is null.
     */
    public static List<FilterValue> findSiblings(FilterValue filterValue, List<FilterValue> data) {
        List<FilterValue> result = null;
        boolean found = false;

        // The whole level is copied into a new list during the scan, so a match comes back with
        // all its siblings in their original order.
        for (FilterValue value : data) {
            if (result == null) {
                result = new ArrayList<>();
            }

            result.add(value);

            if (!found && value.getId() == filterValue.getId()) {
                found = true;
            }
        }

        if (found) {
            return result;
        }

        // Deeper levels are tried in order, and the first level that contains a match is returned.
        for (FilterValue value : data) {
            ArrayList<FilterValue> children = value.getMore();
            if (children != null) {
                result = findSiblings(filterValue, children);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    public static int getPosition(FilterValue target, List<FilterValue> data) {
        // indexOf uses equals, so the match is by id. The index is within whichever level first
        // holds the target; a target at position 2 among data[1]'s children gives 2.
        int result = data.indexOf(target);

        if (result > -1) {
            return result;
        }

        for (FilterValue value : data) {
            ArrayList<FilterValue> children = value.getMore();
            if (children != null) {
                result = getPosition(target, children);

                if (result > -1) {
                    return result;
                }
            }
        }

        return result;
    }
}
