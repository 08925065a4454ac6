/*
 * Feeds an expandable list from two structures: a list of group rows and a map from group code to
 * that group's goods. Every child count and child lookup goes through goods(), which reads the
 * header's "gkod" and fetches the matching list. Positions serve as ids, and both view methods
 * reuse a recycled view when one is given.
 */
package company.irbis.tsd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Группы товаров (groupName, товары по коду группы gkod) и их товары: наименование, цена, остаток, артикул, фасовка, штрихкод.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<Map<String, String>> headers;
    private final HashMap<String, ArrayList<Map<String, String>>> children;

    public ExpandableListAdapter(Context context, ArrayList<Map<String, String>> headers,
                                 HashMap<String, ArrayList<Map<String, String>>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    /**
     * Each header's gkod must be a key in children, because the callers use the returned list
     * without a null check.
     */
    private ArrayList<Map<String, String>> goods(int groupPosition) {
        return children.get(headers.get(groupPosition).get("gkod"));
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return goods(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return goods(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. Since hasStableIds is false, the list view does not expect an
        // id to stay with the same row after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A platform layout is inflated only when there is no recycled view. The text is set
            // on every call, so a reused row always shows the current header.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(headers.get(groupPosition).get("groupName"));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The second line joins price, stock, article, packing and barcode. A missing stock
            // shows as 0, while any other missing field is printed as "null" by string
            // concatenation.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // карта берется напрямую: tovar переопределяет getChild
        Map<String, String> m = goods(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(m.get("tname"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText("Цена: " + m.get("cena") + "  Остаток: " + (m.get("ost") == null ? "0" : m.get("ost"))
                + "  Арт.: " + m.get("article") + "  Фас.: " + m.get("fasov") + "  ШК: " + m.get("id_scan"));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every product row is selectable, so child click listeners receive the clicks.
        return true;
    }
}
