/*
 * Feeds an expandable list with one heading row per group and one label/value row per child. The
 * groups list fixes the group positions. Each group string also acts as the key into the children
 * map, whose String arrays give a label at index 0 and a value at index 1. The row methods reuse a
 * recycled view when the list supplies one and inflate the matching layout otherwise.
 */
package app.welcome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.brivitra.welcome.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter to display parsed information in easily readable expandable list form.
 */
public class ExpandableInfoAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groups;
    private HashMap<String, List<String[]>> children;

    public ExpandableInfoAdapter(Context context, List<String> groups,
                                 HashMap<String, List<String[]>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object[] getChild(int groupPosition, int childPosition) {
        // Two lookups: the position gives the group name, and the name gives its child list, so
        // every group name must be a key in children.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the position inside its group, so children of different groups share ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Each child array needs at least two elements; anything past index 1 is ignored.
        String[] typeAndValue = (String[]) getChild(groupPosition, childPosition);
        String type = typeAndValue[0];
        String value = typeAndValue[1];

        // A recycled view is reused as is and only gets its text replaced; a new one is inflated
        // only when none is passed.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_list_child_layout, null);
        }

        TextView itemType = (TextView) convertView.findViewById(R.id.expandable_list_item_label);
        itemType.setText(type);

        TextView itemValue = (TextView) convertView.findViewById(R.id.expandable_list_item_value);
        itemValue.setText(value);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the child list by group name, as getChild does.
        return this.children.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, so they shift when groups are added or reordered.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup groups) {
        String group = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandable_list_group_layout, null);
        }

        TextView headingTextView = (TextView) convertView.findViewById(R.id.expandable_list_heading);
        headingTextView.setText(group);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because the ids above come from positions rather than from the data.
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int j) {
        // Every child row can be selected.
        return true;
    }
}
