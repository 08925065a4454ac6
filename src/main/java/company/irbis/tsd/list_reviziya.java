/*
 * Lists the documents returned by Query.qr_revlist() and lets the user open, create, delete or
 * flag them. The flow matches the other list screen: create_list fills the data list shared with
 * ADAhere, and each database change is followed by clearing, refilling and notifyDataSetChanged.
 * create_list assigns dbHelper, which getValpar and setValpar then use, so it must run first;
 * onCreate does that. Creating a revision asks for nothing. It takes the next number from the
 * "num_rev" counter at once, inserts the document, then opens reviz with the new kod. Tapping or
 * editing a row opens revizD.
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

/**
 * ЭКРАН СПИСКА РЕВИЗИЙ
 */
public class list_reviziya extends AppCompatActivity {
    private static final String LOG_DB = "DB";
    /**
     * create_list, set_status and the delete and add handlers replace this with a new DbHelper.
     * getValpar and setValpar use the most recent one.
     */
    DbHelper dbHelper;
    /**
     * Each map holds "kod", the label "str" and "sync". ADAhere shares this instance, so it is
     * cleared and refilled in place.
     */
    List<Map<String, String>> data = null;
    MyAdapter ADAhere;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lst_reviziya);

        data = new ArrayList<>();

        Button btn_exit = findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        Button btn_new = findViewById(R.id.btn_new_R);
        btn_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_new();
            }
        });

        // Fills data and sets dbHelper before the adapter is attached and before add_new can be
        // triggered.
        create_list();

        ListView basket = findViewById(R.id.lst_reviz);

        registerForContextMenu(basket);
        ADAhere = new MyAdapter(this, data, R.layout.mainview, new String[]{},
                new int[]{});
        basket.setAdapter(ADAhere);
        basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(list_reviziya.this, revizD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full",(String) obj.get("str"));
                startActivity(intent);
            }
        });

    }

    /**
     * СОЗДАНИЕ СПИСКА РЕВИЗИЙ
     */
    public void create_list(){
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(Query.qr_revlist(), null);
        cursor.moveToFirst();
        Log.d(LOG_DB,"count cursor ="+cursor.getCount());
        // An empty result adds no rows. Rows are appended without clearing, so callers clear data
        // first.
        for (int q = 0; q < cursor.getCount(); q++) {
            Map<String, String> datanum = new HashMap<>();
            datanum.put("kod", cursor.getString(cursor.getColumnIndex("kod")));
            // For example, data "D" and num "5" give "Инв. вед. D №5".
            datanum.put("str","Инв. вед. " + cursor.getString(cursor.getColumnIndex("data"))+" №"+cursor.getString(cursor.getColumnIndex("num")));
            // flsync becomes "sync", so a reload after set_status shows the new flag.
            datanum.put("sync", cursor.getString(cursor.getColumnIndex("flsync")));
            data.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }

    /**
     * Получить какйто параметр
     * @param name имя
     * @return значение
     */
    public String getValpar(String name) {
        // A VARCST row with this name must exist, because its value is read without checking
        // moveToFirst. dbHelper must already be set by create_list.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[]{name});
        cursor.moveToFirst();

        String valpar = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        db.close();
        return valpar;
    }

    /**
     * Записать какойто парметр
     * @param name имя
     * @param valpar значение
     */
    public void setValpar(String name, String valpar) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An update only. If no row has this name, the value is not stored.
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[]{valpar, name});
        db.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // These ids are the cases handled in onContextItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.m_add);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.m_edit);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.m_del);
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.m_send);

    }

    /**
     * acmi.position is the long-pressed row's index, and branches that need the row read it again
     * from the menu info.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ADAhere.getItem(acmi.position);
        switch (item.getItemId()) {
            case 1:
                add_new();
                return true;
            case 2:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                HashMap<String,Object> obj=(HashMap<String,Object> ) ADAhere.getItem(info.position);
                String kod =(String)  obj.get("kod");
                Intent intent = new Intent(this, revizD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full",(String) obj.get("str"));
                startActivity(intent);
                return true;
            case 3:
                // Deletion runs only if the positive button is pressed. The method returns true
                // right after show.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                // Setting Dialog Title
                alertDialog.setTitle("Подтвердить удаление...");
                // Setting Dialog Message
                alertDialog.setMessage("Вы уверены, что хотите это удалить?");
                // On pressing confirm button
                alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // item comes from the enclosing method, so the position is the row that
                        // was long-pressed.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        HashMap<String,Object> obj=(HashMap<String,Object> )ADAhere.getItem(info.position);
                        String kod =(String)   obj.get("kod");

                        dbHelper = new DbHelper(list_reviziya.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        // Both statements use the same kod, and qr_delSod runs before qr_delSag.
                        db.execSQL(Query.qr_delSod(kod));
                        db.execSQL(Query.qr_delSag(kod));
                        db.close();

                        // Drops the row from memory instead of reloading. Later indices shift down
                        // by one, matching the adapter that shares this list.
                        data.remove(info.position);
                        ADAhere.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), "Удалено", Toast.LENGTH_SHORT).show();

                    }
                });
                // on pressing cancel button
                alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), "Удаление отменено", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });

                alertDialog.show();


                return true;
            case 4:

                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                kod =(String)  ((HashMap<String,Object> )ADAhere.getItem(info.position)).get("kod");

                // Sets flsync to "F" for that kod and reloads so the row's "sync" value reflects
                // it.
                set_status("F", kod);
                data.clear();
                create_list();
                ADAhere.notifyDataSetChanged();
                return true;




            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * добавление новой ревизии
     */
    public void add_new(){
        // The number is used at once, with no dialog. If "3" is stored, the document gets number
        // "3" and the counter becomes "4". parseInt throws if the stored text is not an integer.
        String num_r = getValpar("num_rev");

        setValpar("num_rev", String.valueOf(Integer.parseInt(num_r)+1));
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm:ss ");
        String dt = dateFormat.format(new Date());

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The second argument is 2 here, while the other list passes 1.
        db.execSQL(Query.qr_insDok(num_r,2,dt,0));
        // The new document's kod is taken as the largest kod in TSDSag. This assumes the insert
        // produced the largest key.
        Cursor cursor = db.rawQuery("select max(kod) kod from TSDSag ", null);
        cursor.moveToFirst();
        String koddok = cursor.getString(cursor.getColumnIndex("kod"));
        cursor.close();
        db.close();

        // Refreshes the list before opening reviz, so the new document is shown on return.
        data.clear();
        create_list();
        ADAhere.notifyDataSetChanged();

        Intent intent = new Intent(this, reviz.class);
        intent.putExtra("koddok", koddok);

        startActivity(intent);

    }

    /**
     * выставляем признак готовности докуменета
     * @param status признак
     * @param koddok код документа
     */
    public void set_status(String status, String koddok){
        // Uses a fresh helper and updates only the matching kod. If no row matches, nothing
        // changes.
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update TSDsag set flsync=? where kod =?", new Object[]{status, koddok});
        db.close();
    }
}
