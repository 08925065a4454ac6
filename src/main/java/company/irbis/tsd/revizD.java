/*
 * Shows the lines of one document, chosen by the "kod" extra, and a long-press menu lets the user
 * change a line's quantity and price or delete the line. create_list rebuilds the shared data list
 * from Query.qr_rev_detail and notifies the adapter. Every edit or delete runs its statement and
 * then calls create_list again, so the screen follows the database. A line is identified for
 * changes by kodtov together with unik.
 */
package company.irbis.tsd;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ЭКРАН СТРОК ДОКУМЕНТА (extras "kod" – TSDSag.kod, "full" – заголовок)
 */
public class revizD extends AppCompatActivity {
    /**
     * A new helper is assigned on each create_list call, and the dialog handlers use whichever one
     * is current.
     */
    DbHelper dbHelper;
    String kod;
    /**
     * This same list object is given to the adapter, so it is cleared and refilled in place.
     * Assigning a new list would leave the adapter showing the old one.
     */
    List<Map<String, String>> data = new ArrayList<>();
    SimpleAdapter ADAhere;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviz_detail);

        kod = getIntent().getStringExtra("kod");
        setTitle(getIntent().getStringExtra("full"));

        Button btn_exit = (Button) findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ListView basket = (ListView) findViewById(R.id.lst_reviz);
        registerForContextMenu(basket);
        ADAhere = new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
                new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
        basket.setAdapter(ADAhere);

        create_list();
    }

    /**
     * СОЗДАНИЕ СПИСКА СТРОК
     */
    public void create_list() {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Clearing first keeps a reload after an edit or delete from duplicating rows.
        data.clear();
        Cursor cursor = db.rawQuery(Query.qr_rev_detail(kod), null);
        while (cursor.moveToNext()) {
            Map<String, String> datanum = new HashMap<>();
            String tname = cursor.getString(cursor.getColumnIndex("tname"));
            // When tname is null, the line's id_scan is shown as its name.
            datanum.put("name", tname == null ? cursor.getString(cursor.getColumnIndex("id_scan")) : tname);
            datanum.put("kol", cursor.getString(cursor.getColumnIndex("kol")));
            datanum.put("co", cursor.getString(cursor.getColumnIndex("co")));
            // kol and co are kept as raw strings to prefill the edit dialog; info is only the
            // second display line.
            datanum.put("info", "Кол-во: " + datanum.get("kol") + "  Цена: " + datanum.get("co")
                    + "  Арт.: " + cursor.getString(cursor.getColumnIndex("article")));
            datanum.put("kodtov", cursor.getString(cursor.getColumnIndex("kodtov")));
            datanum.put("unik", cursor.getString(cursor.getColumnIndex("unik")));
            data.add(datanum);
        }
        cursor.close();
        ADAhere.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1 and 2 are the values that onContextItemSelected switches on.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.m_edit);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.m_del);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes data directly, which holds because the adapter shows data in the
        // same order.
        final Map<String, String> row = data.get(info.position);
        switch (item.getItemId()) {
            case 1:
                edit(row);
                return true;
            case 2:
                new AlertDialog.Builder(this)
                        .setTitle("Подтвердить удаление...")
                        .setMessage("Вы уверены, что хотите это удалить?")
                        .setNegativeButton("НЕТ", null)
                        .setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The row map captured when the menu opened supplies kodtov and
                                // unik for the delete, and the list is reloaded afterwards.
                                dbHelper.getWritableDatabase().execSQL(Query.qr_delSod2(kod, row.get("kodtov"), row.get("unik")));
                                create_list();
                            }
                        })
                        .show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * изменение количества и цены строки
     */
    public void edit(final Map<String, String> row) {
        final EditText et_kol = new EditText(this);
        final EditText et_cena = new EditText(this);
        // Both fields take decimal numeric input and start with the line's current kol and co
        // strings.
        et_kol.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_cena.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_kol.setHint("Количество");
        et_cena.setHint("Цена");
        et_kol.setText(row.get("kol"));
        et_cena.setText(row.get("co"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(et_kol);
        layout.addView(et_cena);

        new AlertDialog.Builder(this)
                .setTitle(row.get("name"))
                .setView(layout)
                .setNegativeButton("НЕТ", null)
                .setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // десятичная запятая заменяется точкой
                            Double kol = Double.valueOf(et_kol.getText().toString().replace(",", "."));
                            Double cena = Double.valueOf(et_cena.getText().toString().replace(",", "."));
                            // An empty field or a non-number throws NumberFormatException before
                            // anything is written, so the line keeps its old values and a toast
                            // reports the error. For example, "2,5" becomes 2.5 and is accepted.
                            dbHelper.getWritableDatabase().execSQL(Query.qr_updateSod(kod, row.get("kodtov"), row.get("unik"), kol, cena));
                            create_list();
                        } catch (NumberFormatException ex) {
                            Toast.makeText(revizD.this, getString(R.string.error_save), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }
}
