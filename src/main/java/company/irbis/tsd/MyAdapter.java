/*
 * Lets SimpleAdapter bind each row as usual, then sets the row text from "str" and a status label
 * from "sync". Only an exact "T" reads as sent; any other value, including a missing key, reads as
 * waiting.
 */
package company.irbis.tsd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Строка списка документов: текст "str" и признак отправки "sync" ('T' отправлен, 'F' ждет отправки).
 */
public class MyAdapter extends SimpleAdapter {

    public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // SimpleAdapter.getItem returns the map at this position in the list passed to the
        // constructor.
        Map<?, ?> row = (Map<?, ?>) getItem(position);
        ((TextView) view.findViewById(R.id.str)).setText((String) row.get("str"));
        ((TextView) view.findViewById(R.id.sync)).setText("T".equals(row.get("sync")) ? "Отправлен" : "Ожидает отправки");
        return view;
    }
}
