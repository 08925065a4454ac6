/*
 * Shows the documents returned by Query.qr_prihlist() as a list and lets the user open, create,
 * delete or flag them. create_list fills the shared data list. ADAhere is built over that same
 * list, so after every database change the code clears data, refills it and calls
 * notifyDataSetChanged. create_list also assigns dbHelper, so it must run before getValpar or
 * setValpar. onCreate ensures this by calling it before any button or menu can be used. Tapping a
 * row or choosing edit opens prihodD with the row's kod and label, while a new document opens
 * prihod with its new kod.
 */
package company.irbis.tsd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ЭКРАН СПИСКА ПРИХОД
 */
public class list_prihod extends AppCompatActivity {
    private static final String LOG_DB = "DB";

    /**
     * A new DbHelper is stored here by create_list, set_status and the delete and add handlers.
     * getValpar and setValpar reuse whichever instance was assigned last.
     */
    DbHelper dbHelper;
    /**
     * Each map holds "kod", the display label "str" and the "sync" flag. ADAhere shares this
     * instance, so it is cleared and refilled in place and never replaced.
     */
    List<Map<String, String>> data = null;
    MyAdapter ADAhere;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lst_reviziya);

        // Must exist before create_list runs, because create_list appends to it.
        data = new ArrayList<Map<String, String>>();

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

        // Runs before the adapter is attached and before any click can reach add_new, so data is
        // filled and dbHelper is set when getValpar first needs it.
        create_list();

        ListView basket = (ListView) findViewById(R.id.lst_reviz);
        // Long-pressing a row opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(basket);
        ADAhere = new MyAdapter(this, data, R.layout.mainview, new String[]{},
                new int[]{});
        basket.setAdapter(ADAhere);
        basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(list_prihod.this, prihodD.class);
                intent.putExtra("kod", kod);
                // The row's label travels as "full" together with its kod.
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
            }
        });

    }

    /**
     * СОЗДАНИЕ СПИСКА ПРИХОД
     */
    public void create_list() {
        // Each call makes a fresh helper, which then also serves getValpar and setValpar.
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(Query.qr_prihlist(), null);
        cursor.moveToFirst();
        Log.d(LOG_DB, "count cursor =" + cursor.getCount());

        // The loop is bounded by getCount rather than by the result of moveToFirst, so an empty
        // result adds nothing. Rows are appended without clearing first, so callers clear data
        // beforehand or rows would repeat.
        for (int q = 0; q < cursor.getCount(); q++) {
            Map<String, String> datanum = new HashMap<String, String>();
            datanum.put("kod", cursor.getString(cursor.getColumnIndex("kod")));
            // For example, data "D" and num "12" give "Приход  D №12", with two spaces after the
            // word.
            datanum.put("str", "Приход  " + cursor.getString(cursor.getColumnIndex("data")) + " №" + cursor.getString(cursor.getColumnIndex("num")));
            // flsync is copied as "sync", so a reload after set_status shows the changed flag.
            datanum.put("sync", cursor.getString(cursor.getColumnIndex("flsync")));
            data.add(datanum);
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
    }

    /**
     * Returns valpar from the first VARCST row whose name matches. A matching row must exist,
     * because its value is read without checking what moveToFirst returned. Relies on dbHelper
     * already being set.
     */
    public String getValpar(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[]{name});
        cursor.moveToFirst();

        String valpar = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        db.close();
        return valpar;
    }


    /**
     * Only updates rows. If no row has this name, nothing is written.
     */
    public void setValpar(String name, String valpar) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[]{valpar, name});
        db.close();
    }

    @Override

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The ids 1–4 are the values the switch in onContextItemSelected tests. The order of the
        // add calls sets the order of the menu.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.m2_add);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.m2_edit);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.m2_del);
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.m_send);

    }

    /**
     * acmi.position is the index of the long-pressed row. Each branch that needs the row reads the
     * menu info again to fetch it.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ADAhere.getItem(acmi.position);
        switch (item.getItemId()) {
            case 1:
                // Behaves exactly like the new button and ignores the pressed row.
                add_new();
                return true;
            case 2:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(info.position);
                String kod = (String) obj.get("kod");
                Intent intent = new Intent(this, prihodD.class);
                intent.putExtra("kod", kod);
                intent.putExtra("full", (String) obj.get("str"));
                startActivity(intent);
                return true;
            case 3:
                // Nothing is deleted here. Deletion happens only in the positive-button handler,
                // and the method returns true as soon as the dialog is shown, without waiting for
                // the choice.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                // Setting Dialog Title
                alertDialog.setTitle("Подтвердить удаление...");
                // Setting Dialog Message
                alertDialog.setMessage("Вы уверены, что хотите это удалить?");
                // On pressing confirm button

                alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // item comes from the enclosing method, so this is still the position that
                        // was long-pressed when the menu opened.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(info.position);
                        String kod = (String) obj.get("kod");
                        dbHelper = new DbHelper(list_prihod.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        // Both statements use the same kod, and qr_delSod runs before qr_delSag.
                        db.execSQL(Query.qr_delSod(kod));
                        db.execSQL(Query.qr_delSag(kod));
                        db.close();

                        // Removes the row from memory instead of reloading. Later rows move down
                        // one index, which stays consistent with the adapter because it shares
                        // this list.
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
                // Stores "F" in flsync for the pressed row's kod, then reloads from the database
                // so the row's "sync" value shows the change.
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                kod = (String) ((HashMap<String, Object>) ADAhere.getItem(info.position)).get("kod");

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
     * добавление нового прихода
     */
    public void add_new() {
        // The suggested number is read before the dialog opens. This needs dbHelper from
        // create_list and a VARCST row "num_prihod" holding integer text.
        String num_r = getValpar("num_prihod");

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Номер документа");
        builder1.setMessage("Укажите номер документа");
        builder1.setCancelable(true);
        // The field is prefilled with the suggestion and fully selected, so typing replaces it.
        // LengthFilter caps the number at 60 characters.
        final EditText et= new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(60);
        et.setFilters(filterArray);
        builder1.setView(et);
        et.setText(num_r);
        et.selectAll();
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open. Both buttons hide it again using the field's window
        // token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder1.setPositiveButton(
                "ДА",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        // номер расходуется только при создании документа
                        setValpar("num_prihod", String.valueOf(Integer.parseInt(num_r) + 1));
                        // The counter advances from the suggested value, not from the typed text.
                        // With "7" stored, the counter becomes "8" even if the user types "A-15",
                        // and the document is saved as "A-15". parseInt throws if the stored value
                        // is not an integer.
                        final String num = et.getText().toString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy.MM.dd HH:mm:ss ");
                        // The formatted timestamp ends with a trailing space, as the pattern
                        // specifies.
                        final String dt = dateFormat.format(new Date());

                        dbHelper = new DbHelper(list_prihod.this);
                        final SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // The second argument is 1 here, while the revision list passes 2 in the
                        // same position.
                        db.execSQL(Query.qr_insDok(num,1,dt,0));

                        // The new document's key is taken as the largest kod in TSDSag. This
                        // assumes the row just inserted has the largest kod.
                        Cursor cursor = db.rawQuery("select max(kod) kod from TSDSag ", null);
                        cursor.moveToFirst();
                        final String koddok = cursor.getString(cursor.getColumnIndex("kod"));
                        cursor.close();
                        db.close();

                        // The list is refreshed before the next screen opens, so the new document
                        // is already listed when the user comes back.
                        data.clear();
                        create_list();
                        ADAhere.notifyDataSetChanged();

                        list_prihod.this.startActivity(new Intent(list_prihod.this, prihod.class).putExtra("koddok", koddok));

                    }
                });

        builder1.setNegativeButton(
                "НЕТ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        Toast.makeText(getApplicationContext(), "Создание накладной отменено", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    /**
     * выставляем признак готовности докуменета
     * @param status признак
     * @param koddok код документа
     */
    public void set_status(String status, String koddok) {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update TSDsag set flsync=? where kod =?", new Object[]{status, koddok});
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only request code 1 with non-null result data triggers a reload. Any other result leaves
        // the list unchanged.
        if (requestCode == 1) {
            if (resultData == null) {
                return;
            } else {
                data.clear();
                create_list(); // Обновление списка
                ADAhere.notifyDataSetChanged(); // Обновление адаптера
            }
        }
    }

}
