/*
 * Shows the list of documents of typd 4 and lets the user open, create, delete or mark one for
 * sending. create_list reads TSDSag into the data list of maps, which MyAdapter displays. Every
 * change follows the same order: update the database, then clear data, refill it with create_list,
 * and call notifyDataSetChanged, except deletion, which removes the single row from data. Opening
 * a document starts peremD with its kod and display text; a new document is numbered from the
 * num_perem counter in VARCST and opened in perem with its new key.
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

public class list_perem extends AppCompatActivity  {
    private final static String LOG_DB= "DB";
    /**
     * Adapter over data; it must see the same list instance, which is why data is cleared and
     * refilled rather than replaced.
     */
    MyAdapter ADAhere;
    DbHelper dbHelper;
    /**
     * Starts null and is created in onCreate before create_list fills it; each row holds the keys
     * kod, str and sync.
     */
    List<Map<String, String>> data=null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lst_perem);
        data=new ArrayList<Map<String, String>>();
        Button btn_exit = (Button)findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button btn_new = (Button)findViewById(R.id.btn_new_R);
        btn_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_new();
            }
        });

        create_list();

        // Registering the list makes a long press open the menu built in onCreateContextMenu.
        ListView basket = (ListView)findViewById(R.id.lst_p);
        registerForContextMenu(basket);

        // создаем адаптер
        ADAhere = new MyAdapter(this, data, R.layout.mainview,
                new String[] { },
                new int[] {  });
        basket.setAdapter(ADAhere);
        basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id){
                // The cast expects getItem to return the row map from create_list; the map
                // actually holds Strings, so reading kod and str as String works.
                HashMap<String, Object> obj =(HashMap<String, Object>) ADAhere.getItem(position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(list_perem.this, peremD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
            }
        });
    }

    /**
     * Also sets dbHelper, which getValpar and setValpar use; since onCreate calls this first,
     * those later calls find it set.
     */
    public void create_list() {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // делаем запрос списка перемещений, получаем Cursor
        Cursor cursor = db.rawQuery(Query.qr_peremlist(), null);
        // With no rows moveToFirst returns false and getCount is 0, so the loop does not run and
        // data stays empty.
        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());
        for (int q = 0; q < cursor.getCount(); q++) {
            Map<String, String> datanum = new HashMap<>();
            datanum.put("kod", (cursor.getString(cursor.getColumnIndex("kod"))));
            // Display text is "Перемещ. " followed by the data column and "№" with num; data is
            // written by add_new in the format yyyy.MM.dd HH:mm:ss.
            datanum.put("str", "Перемещ. " + (cursor.getString(cursor.getColumnIndex("data")) + " №" + (cursor.getString(cursor.getColumnIndex("num")))));
            datanum.put("sync", (cursor.getString(cursor.getColumnIndex("flsync"))));

            data.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }

    /**
     * Returns valpar for the named VARCST setting; a row with that name has to exist, since
     * getString is read without checking whether moveToFirst found a row.
     */
    public String getValpar(String s){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[] { s });
        cursor.moveToFirst();
        String ss= (cursor.getString(cursor.getColumnIndex("valpar")));
        cursor.close();
        db.close();
        return ss;
    }
    public void setValpar (String name, String valpar){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[] { valpar, name });
        db.close();
    }


    /**
     * Menu ids 1 to 4 are the ones handled in onContextItemSelected: add, edit, delete, send.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.m_add);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.m_edit);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.m_del);
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.m_send);
    }
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ADAhere.getItem(acmi.position);


        switch (item.getItemId()){
            case 1:
                add_new();
                return true;
            // Edit does the same as a plain tap: it opens peremD for the pressed row.
            case 2:
                acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                HashMap<String, Object> obj =(HashMap<String, Object>) ADAhere.getItem(acmi.position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(list_perem.this, peremD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
                return true;
            case 3:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Подтвердить удаление...");
                alertDialog.setMessage("Вы уверены, что хотите это удалить?");
                alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read again from the captured menu item, because the
                        // dialog answer arrives after onContextItemSelected has returned.
                        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                        HashMap<String, Object> obj =(HashMap<String, Object>) ADAhere.getItem(acmi.position);
                        String kod = (String) obj.get("kod");
                        dbHelper = new DbHelper(list_perem.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Lines are deleted before the header, so no TSDSod rows are left pointing
                        // at a removed document.
                        db.execSQL(Query.qr_delSod(kod));
                        db.execSQL(Query.qr_delSag(kod));
                        db.close();
                        // Removing the row at the same position keeps data aligned with the
                        // database without requerying.
                        data.remove(acmi.position);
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
            case 4:
                acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                HashMap<String, Object> obj1 =(HashMap<String, Object>) ADAhere.getItem(acmi.position);
                String koddok = (String) obj1.get("kod");
                // Setting flsync to 'F' makes the document appear in get_rev_send and getCountDok;
                // the list is then rebuilt so its sync value is current.
                set_status("F", koddok);
                data.clear();
                create_list();
                ADAhere.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The counter has to hold integer text, or parseInt throws. For example, num_perem "7" gives
     * the new document number 7 and stores "8" back, before the insert runs.
     */
    public void add_new() {
        String num_r = getValpar("num_perem");
        setValpar("num_perem", String.valueOf(Integer.parseInt(num_r) + 1));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
        String dt = dateFormat.format(new Date());

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(Query.qr_insDok(num_r, 4, dt, 0));
        // The largest kod is taken as the key of the row just inserted; klkod is 0 and typd is 4.
        Cursor cursor = db.rawQuery("select max(kod) kod from TSDSag ", null);
        cursor.moveToFirst();
        String koddok = (cursor.getString(cursor.getColumnIndex("kod")));
        cursor.close();
        db.close();
        data.clear();
        create_list();
        ADAhere.notifyDataSetChanged();
        Intent intent = new Intent(list_perem.this, perem.class);
        intent.putExtra("koddok", koddok);
        startActivity(intent);
    }

    public void set_status(String status, String koddok) {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLite table names are case-insensitive, so TSDsag here is the same table as TSDSag.
        db.execSQL("update TSDsag set flsync=? where kod =?", new Object[] { status, koddok });
        db.close();
    }

}
