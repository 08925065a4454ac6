/*
 * Shows the locally stored goods as an expandable list: groups from grouptov, sorted by name, each
 * with its goods beneath it. All data is read once in onCreate. One query fetches the groups, and
 * one more query per group fetches its goods. The results go to the adapter as a list of header
 * maps plus a map from group kod to that group's child maps.
 */
package company.irbis.tsd;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class tovar extends Activity{

    DbHelper dbHelper;
    Button btnExp;

    int grPos = -1;
    String tname;
    int kodtov;
    double koltov;
    double cena;
    ExpandableListView elvTov;
    ExpandableListAdapter listAdapter;
    ExpandableListView elvMain;
    HashMap<String, ArrayList<Map<String, String>>> listDataChild;  //Вторая коллекция, чтобы связать данные с родителями
    ArrayList<Map<String, String>> listDataHeader; //Коллекции данных родительских узлов
    Map<String, String> m; //Для хранения данных родительских узлов
    Map<String, String> m1; //Для хранения данных дочерних узлов

    /**
     * Both collections are filled completely before the adapter is created with them, so the list
     * shows the database as it was when the screen opened.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listDataChild = new HashMap<>();
        listDataHeader = new ArrayList<>();

        setContentView (R.layout.tovar);

        dbHelper = new DbHelper(this);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor rs = db.rawQuery("select * from grouptov order by grnm ", null);
        rs.moveToFirst();
        // i counts groups in step with ii, so listDataHeader.get(i) below is the header map just
        // added for this group.
        int i = 0;
        // The loop runs getCount times and advances with moveToNext; with no groups both
        // collections stay empty.
        for (int ii=0; ii < rs.getCount(); ii++) {
            m = new HashMap<>();
            m.put("groupName", rs.getString(rs.getColumnIndex("grnm")));
            m.put("gkod", rs.getString(rs.getColumnIndex("kod")));
            listDataHeader.add(m);
            // The goods query takes one argument, bound here to this group's kod. The child keys
            // tname, tkod, fasov, id_scan, cena, ost and article must match the columns it
            // returns.
            String query1 = new Query().getSql_getTovar();
            Cursor rs2 = db.rawQuery(query1, new String[] {rs.getString(rs.getColumnIndex("kod"))});
            rs2.moveToFirst();

            ArrayList<Map<String, String>> datanum = new ArrayList<>();

            // A group with no goods still gets its header and an empty child list.
            for (int iii=0; iii < rs2.getCount(); iii++) {
                m1 = new HashMap<>();
                m1.put("tname", rs2.getString(rs2.getColumnIndex("tname")));
                m1.put("tkod", rs2.getString(rs2.getColumnIndex("kod")));
                m1.put("fasov", rs2.getString(rs2.getColumnIndex("fasov")));
                m1.put("id_scan", rs2.getString(rs2.getColumnIndex("id_scan")));
                m1.put("cena", rs2.getString(rs2.getColumnIndex("cena")));
                m1.put("ost",rs2.getString(rs2.getColumnIndex("ost")));
                m1.put("article",rs2.getString(rs2.getColumnIndex("article")));
                datanum.add(m1);

                rs2.moveToNext();
            }
            // Each per-group cursor is closed before the next group is read, so only the group
            // cursor stays open across the loop.
            rs2.close();

            // Children are keyed by the group's kod, so two groups with the same grnm keep their
            // own goods.
            listDataChild.put(listDataHeader.get(i).get("gkod"), datanum);
            rs.moveToNext();
            i++;
        }
        rs.close();

        // The anonymous subclass overrides getChild to return null for every position.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild){
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return null;
            }
        };

        elvMain = (ExpandableListView) findViewById(R.id.lvTov);

        elvMain.setAdapter(listAdapter);

        // Returning false leaves the click unconsumed, so the list's default expand and collapse
        // still runs.
        elvMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return false;
            }
        });

    }

    //Функция получения значений параметров
    public String getValpar(String s){
        // A fresh DbHelper replaces the field. The value is valpar from the VARCST row whose name
        // equals s. With no such row, moveToFirst leaves the cursor off any row and getString
        // throws.
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[] {s});
        cursor.moveToFirst();
        String ss = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        return ss;
    }
}
