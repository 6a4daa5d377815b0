/*
 * Runs ExpandableInfoAdapter inside a real ExpandableListView under Robolectric, checking that
 * group headings and label/value child rows are bound and that a recycled child view gets the new
 * child's text.
 */
package app.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brivitra.welcome.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpandableInfoAdapterTest {
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Measuring and laying out at a fixed 480 by 800 makes the list create and attach its row
     * views, so getChildCount and getChildAt can see them.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void showsHeadingsAndRowsAndRefreshesRecycledRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Each heading maps to its rows, and each row is a two-element array holding a label and a
        // value.
        HashMap<String, List<String[]>> children = new HashMap<>();
        children.put("Device", Arrays.<String[]>asList(new String[]{"Name", "Kiosk 1"}));
        children.put("Network", Arrays.<String[]>asList(new String[]{"Wi-Fi", "On"}));
        ExpandableListView list = new ExpandableListView(context);
        list.setAdapter(new ExpandableInfoAdapter(context, Arrays.asList("Device", "Network"), children));
        list.expandGroup(0);
        layout(list);

        // With only Device expanded, the list shows three views: the Device heading, its one row
        // and the Network heading.
        assertEquals(3, list.getChildCount());
        assertEquals("Device", text(list.getChildAt(0), R.id.expandable_list_heading));
        View row = list.getChildAt(1);
        assertEquals("Name", text(row, R.id.expandable_list_item_label));
        assertEquals("Network", text(list.getChildAt(2), R.id.expandable_list_heading));

        // the list hands the child row it drops to the adapter for the new child
        list.collapseGroup(0);
        list.expandGroup(1);
        layout(list);
        // The order is now the Device heading, the Network heading and the Network row, and the
        // third view is the same object as the old Device row.
        assertSame(row, list.getChildAt(2));
        assertEquals("Wi-Fi", text(row, R.id.expandable_list_item_label));
        assertEquals("On", text(row, R.id.expandable_list_item_value));
    }
}
