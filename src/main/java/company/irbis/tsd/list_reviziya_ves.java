/*
 * Lists the weight inventory documents stored in the local SQLite database and lets the user open,
 * create, delete or mark them for sending. The in-memory list `data` is built by create_list from
 * one query and handed to the adapter. Every change is written to the database first. Then `data`
 * is either edited in place or cleared and rebuilt, and the adapter is notified. The database
 * helper is created in create_list, which onCreate calls, so getValpar and setValpar depend on
 * onCreate having run. New documents take their number from the `num_rev` counter kept in the
 * VARCST table and open in reviz_ves; existing ones open in revizD_ves.
 */
package company.irbis.tsd;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class list_reviziya_ves extends AppCompatActivity {

    /**
     * One map per document, with keys "kod", "str" (display label) and "sync" (the flsync column).
     * The adapter is given this same list object, so changing the list and then calling
     * notifyDataSetChanged refreshes the screen.
     */
    List<Map<String, String>> data = null;
    private static final String LOG_DB = "DB";

    /**
     * Reassigned with a new DbHelper by several methods; getValpar and setValpar use whatever
     * instance was set last.
     */
    DbHelper dbHelper;
    MyAdapter ADAhere;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lst_reviziya_ves);
        data = new ArrayList<>();

        Button btn_exit = (Button) findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btn_new = (Button) findViewById(R.id.btn_new_R);
        btn_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_new();
            }
        });

        // Fills `data` before the adapter is built, so the first display already shows every
        // document.
        create_list();

        ListView basket = (ListView) findViewById(R.id.lst_reviz);
        registerForContextMenu(basket);

        ADAhere = new MyAdapter(this, data, R.layout.mainview, new String[]{}, new int[]{});
        basket.setAdapter(ADAhere);

        basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter returns a row as a map, and it is read back by the same keys
                // create_list stored. Both the document key and its label are passed on so
                // revizD_ves can open and title the document.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(list_reviziya_ves.this, revizD_ves.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
            }
        });

    }

    public void create_list() {
        // Appends to `data` rather than replacing it, so every caller except onCreate clears the
        // list first; otherwise each document would appear twice.
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(Query.qr_revlist_ves(), null);
        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());
        // Walks the cursor once per row using getCount and moveToNext. With zero rows the loop
        // body never runs and the list stays empty.
        for (int q = 0; q < cursor.getCount(); q++) {
            Map<String, String> datanum = new HashMap<>();
            datanum.put("kod", cursor.getString(cursor.getColumnIndex("kod")));
            // The label joins the document date and number, for example data "2024.01.02" and num
            // "ВЕС 5" give "Инв. вед. вес 2024.01.02 №ВЕС 5".
            datanum.put("str", "Инв. вед. вес " + cursor.getString(cursor.getColumnIndex("data")) + " №" + cursor.getString(cursor.getColumnIndex("num")));
            datanum.put("sync", cursor.getString(cursor.getColumnIndex("flsync")));
            data.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }

    /**
     * Precondition: VARCST must contain a row with this name. With no row, moveToFirst leaves the
     * cursor empty and getString throws.
     */
    public String getValpar(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[]{name});
        cursor.moveToFirst();
        String ss = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        db.close();
        return ss;
    }

    public void setValpar(String name, String valpar) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If no row has this name, the update changes nothing and no error is raised.
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[]{valpar, name});
        db.close();
    }

    /**
     * The item ids 1 to 4 set here are the cases handled in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.m_add);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.m_edit);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.m_del);
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.m_send);

    }

    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        ADAhere.getItem(info.position);
        switch (item.getItemId()) {
            case 1: {
                add_new();
                return true;
            }
            case 2: {
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> obj1 = (HashMap<String, Object>) ADAhere.getItem(info.position);
                String kod = (String) obj1.get("kod");
                Intent intent = new Intent(this, revizD_ves.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj1.get("str"));
                startActivity(intent);
                return true;
            }
            case 3: {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Подтвердить удаление...");
                alertDialog.setMessage("Вы уверены, что хотите это удалить?");
                alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs later, when the user confirms, and reads the position from the same
                        // menu item that opened the dialog.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        String kod;

                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> obj1 = (HashMap<String, Object>) ADAhere.getItem(info.position);
                        kod = (String) obj1.get("kod");
                        dbHelper = new DbHelper(list_reviziya_ves.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Deletes both the document's lines (qr_delSod) and its header (qr_delSag)
                        // by the document key.
                        db.execSQL(Query.qr_delSod(kod)); // удаление записи
                        db.execSQL(Query.qr_delSag(kod)); // удаление записи
                        db.close();
                        // Removes the same position from the in-memory list, so the screen matches
                        // the database without querying again.
                        data.remove(info.position);
                        ADAhere.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), "Удалено", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), "Удаление отменено", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                return true;
            }
            case 4: {
                // пометка документа для отправки
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                @SuppressWarnings("unchecked")
                HashMap<String, Object> obj1 = (HashMap<String, Object>) ADAhere.getItem(info.position);
                String kod = (String) obj1.get("kod");
                // Marking a document for sending sets its flsync to "F". The list is then rebuilt
                // because each row holds a copy of the old flag.
                set_status("F", kod);
                data.clear();
                create_list();
                ADAhere.notifyDataSetChanged();
                return true;

            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void add_new() {
        // Reads the counter and stores the next value before inserting. For example, num_rev "7"
        // names the new document "ВЕС 7" and leaves the counter at "8". A counter value that is
        // not a number makes parseInt throw before anything is written.
        String num_r = getValpar("num_rev");
        setValpar("num_rev", String.valueOf(Integer.parseInt(num_r) + 1));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
        String dt = dateFormat.format(new Date());

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Inserts the document header with type 3, the current timestamp and 0 as the last
        // argument.
        db.execSQL(Query.qr_insDok("ВЕС " + num_r, 3, dt, 0)); // добавление ведомости веса

        // The highest kod in TSDSag is taken as the key of the header just inserted, and it is
        // passed to reviz_ves as "koddok".
        Cursor cursor = db.rawQuery("select max(kod) kod from TSDSag ", null);
        cursor.moveToFirst();
        String koddok = cursor.getString(cursor.getColumnIndex("kod"));
        cursor.close();
        db.close();

        // The list is refreshed before reviz_ves is launched, so the new document is already
        // listed when the user comes back.
        data.clear();
        create_list();
        ADAhere.notifyDataSetChanged();

        Intent intent = new Intent(list_reviziya_ves.this, reviz_ves.class);
        intent.putExtra("koddok", koddok);
        startActivity(intent);
    }

    /**
     * Writes the status into the header row with this key; if no row matches, nothing changes.
     */
    public void set_status(String status, String koddok){

        dbHelper = new DbHelper(list_reviziya_ves.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update TSDsag set flsync=? where kod =?", new Object[]{status, koddok});
        db.close();
    }
}
