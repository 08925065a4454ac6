/*
 * Records goods into one document whose key arrives as the "koddok" extra. A product can be found
 * three ways: by barcode typed then Enter (Scan), by article code typed then the Enter button
 * (search_art), or by camera through the ZXing scan intent (onActivityResult, then Scan). A
 * successful lookup stores the product's scan id, code, pack size and article in fields and shows
 * the quantity already counted for it in this document. The save button then inserts a line with
 * that product, the typed quantity and a zero price, and clears the screen. The product code is
 * emptied before each manual lookup, and the save button refuses to write without it.
 */
package company.irbis.tsd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields hold the last product found. save_record reads ids and kodtov, and Scan and
 * search_art overwrite them on every successful lookup.
 */
public class perem extends AppCompatActivity {

    DbHelper dbHelper;
    InputMethodManager imm;
    /**
     * Scan id of the last product found; save is refused while it is empty.
     */
    String ids = "";
    /**
     * Product code of the last product found; reset to "" before each manual lookup so a failed
     * search cannot be saved.
     */
    String kodtov = "";
    String koddok;
    String fasov = "";
    String art = "";
    SoundPool sp;
    int soundIdShot;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviziya);
        // звук "товар не найден" загружается один раз, до первого сигнала
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.sound05952, 1);

        // The calling activity must supply "koddok"; without the extras, getExtras returns null
        // and onCreate fails here.
        koddok = getIntent().getExtras().getString("koddok");

        final EditText edittext = (EditText) findViewById(R.id.editReviz);
        final EditText edit_kol = (EditText) findViewById(R.id.Rkol);
        final Button btn_save = (Button) findViewById(R.id.button);
        final Button btn_ok = (Button) findViewById(R.id.btn_enter);

        final TextView name = (TextView) findViewById(R.id.RName);
        final TextView kod = (TextView) findViewById(R.id.tvKod);
        final TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        final TextView count = (TextView) findViewById(R.id.findkol);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);


        // Starting values: nothing counted yet and a default quantity of 1.
        count.setText("0,000");
        edit_kol.setText("1");

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // обработка нажатия «ВВОД»
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Cleared first so that, if the lookup fails, the save guard rejects the
                    // record.
                    kodtov = ""; //если вручную набираем
                    // A typed code goes to Scan, which tries the barcode and then the additional
                    // barcode. Afterwards focus moves to the quantity, which is reset to 1 and
                    // selected so typing replaces it.
                    if (!edittext.getText().toString().equals("")) {
                        hideSoftKeyboard(perem.this);
                        Scan(edittext.getText());
                        edittext.setText("");
                        edit_kol.setText("1");
                        showKeyboard(edit_kol);
                        edit_kol.selectAll();
                        return true;
                    } else {
                        hideSoftKeyboard(perem.this);
                        name.setText(" Товар не найден ");
                        playSound();
                        kod.setText("");
                        edit_kol.selectAll();
                        idscan.setText("");
                        etArt.setText("");
                        etFasov.setText("");
                        hideSoftKeyboard(perem.this);
                        edittext.requestFocus();

                    }
                }
                return false;
            }
        });

        edit_kol.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // обработка нажатия «ВВОД»
                if(event.getAction() == KeyEvent.ACTION_DOWN &&   (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // A quantity longer than 6 characters is reset to 1. Enter is always consumed
                    // here, so it never reaches the default handling of the field.
                    if(edit_kol.getText().length() > 6){
                        edit_kol.setText("1");
                        edit_kol.selectAll();
                        edit_kol.requestFocus();
                        showKeyboard(edit_kol);
                    }

                    return true;
                }
                return false;
            }
        });

        btn_save.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               // Focus is never left on the save button; it goes straight back to the quantity
               // field.
               if (hasFocus) edit_kol.requestFocus();
            }
        });

        edit_kol.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Until a product has been found (the scan id view is empty), the quantity
                    // field hands focus back to the code field.
                    if(idscan.getText().equals("")) edittext.requestFocus();
                    else showKeyboard(edit_kol);
                }
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {      // Кнопка – Ввод
            @Override
            public void onClick(View v) {
                kodtov = ""; //если вручную набираем
                // The same flow as Enter in the code field, except the typed text is searched as
                // an article code through search_art.
                if(!edittext.getText().toString().equals("")) {
                    hideSoftKeyboard(perem.this);
                    search_art(edittext.getText());
                    edittext.setText("");
                    edit_kol.requestFocus();
                    edit_kol.setText("1");
                    showKeyboard(edit_kol);
                    edit_kol.selectAll();
                } else {
                    hideSoftKeyboard(perem.this);
                    name.setText( " Товар не найден ");
                    playSound();
                    kod.setText("");
                    edit_kol.selectAll();
                    idscan.setText("");
                    etArt.setText("");
                    etFasov.setText("");
                    hideSoftKeyboard(perem.this);
                    edittext.requestFocus();

                }
            }


        });


        Button btn_scan = (Button) findViewById(R.id.btn_scan);     // Кнопка – Скан
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks an external ZXing-compatible scanner app for a product-format barcode; the
                // result comes back in onActivityResult.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, 0);

            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {      // Кнопка – записать
            @Override
            public void onClick(View v) {
                String ss = edit_kol.getText().toString();
                // Saves only when a product is selected and the quantity is non-empty and shorter
                // than 6 characters. For example, "12,34" (5 characters) is saved and "12,345" (6)
                // is refused.
                if (!kodtov.equals("") && !ids.equals("") && !ss.equals("") && ss.length() <6) {
                    save_record(koddok, ids, kodtov, ss);
                } else {
                    edit_kol.setText("1");
                    Toast.makeText(perem.this, getString(R.string.error_save), Toast.LENGTH_LONG).show();
                    edit_kol.selectAll();
                    edit_kol.requestFocus();
                }
            }

        });


    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        EditText edit_kol = (EditText) findViewById(R.id.Rkol);
        // The request code is not checked; any successful result is read as a scan. A cancelled
        // scan leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");

            Editable edt = new SpannableStringBuilder(contents);

            Scan(edt);
            edit_kol.setText("1");
            edit_kol.selectAll();

            edit_kol.requestFocus();
            // The keyboard is shown 200 ms later on a timer thread, after focus has moved to the
            // quantity field.
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit_kol, InputMethodManager.SHOW_IMPLICIT);
                }
            };
            new Timer().schedule(tt, 200);
        }
    }

    public void Scan(Editable code) {
        TextView name = (TextView) findViewById(R.id.RName);
        TextView kod = (TextView) findViewById(R.id.tvKod);
        TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        TextView count = (TextView) findViewById(R.id.findkol);
        EditText edittext = (EditText) findViewById(R.id.editReviz);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if(code.equals("")) return;  // Если пусто выйти

        // Exactly one match is required. Zero or several rows from the main barcode query trigger
        // a second query by additional barcode, and the result of that query decides.
        Cursor cursor = db.rawQuery(Query.getIDScan(String.valueOf(code)), null);  //Найти по ШК выполнением запроса и проверкой
        cursor.moveToFirst();
        if(cursor.getCount()!=1){
            cursor.close();
            cursor = db.rawQuery(Query.getIDScan_dop(String.valueOf(code)), null); //Если не нашли искать по доп.
            cursor.moveToFirst();
        }

        // On a unique match, the product is copied into the fields used by save_record and shown
        // on screen.
        if (cursor.getCount()==1){
            name.setText(cursor.getString(cursor.getColumnIndex("tname")));
            ids = cursor.getString(cursor.getColumnIndex("id_scan"));
            kodtov = cursor.getString(cursor.getColumnIndex("kod"));
            fasov = cursor.getString(cursor.getColumnIndex("fasov"));
            art = cursor.getString(cursor.getColumnIndex("article"));
            kod.setText(kodtov);
            idscan.setText(ids);
           etFasov.setText(fasov);
           etArt.setText(art);

            // Looks up the quantity of this product already in the document. A null sum is shown
            // as "0,000"; otherwise "%.3f" gives three decimals with the device locale's
            // separator, so "2.5" becomes "2,500" or "2.500".
            Cursor cursor2 = db.rawQuery(Query.getCountRev(koddok, kodtov), null);
            cursor2.moveToFirst();
            if (cursor2.getCount()==1) {
                String ss = cursor2.getString(cursor2.getColumnIndex("ss"));
                if (ss==null) count.setText("0,000");
                else count.setText(String.format("%.3f",Double.valueOf(ss)));
            }
            cursor2.close();
        } else {
            name.setText(" Товар не найден ");
            playSound();
            kod.setText("");
            idscan.setText("");
            etArt.setText("");
            etFasov.setText("");

            edittext.requestFocus();
        }
        cursor.close();
        db.close();

    }

    /**
     * Same steps as Scan, but it queries by article code only and has no second attempt.
     */
    public void search_art(Editable code) {
        TextView name = (TextView) findViewById(R.id.RName);
        TextView kod = (TextView) findViewById(R.id.tvKod);
        TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        TextView count = (TextView) findViewById(R.id.findkol);
        EditText edittext = (EditText) findViewById(R.id.editReviz);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if(code.equals("")) return;  // Если пусто выйти

        Cursor cursor = db.rawQuery(Query.getArtScan(String.valueOf(code)), null);  //Найти по артикулу выполнением запроса и проверкой
        cursor.moveToFirst();

        if (cursor.getCount()==1){
            name.setText(cursor.getString(cursor.getColumnIndex("tname")));
            ids = cursor.getString(cursor.getColumnIndex("id_scan"));
            kodtov = cursor.getString(cursor.getColumnIndex("kod"));
            fasov = cursor.getString(cursor.getColumnIndex("fasov"));
            art = cursor.getString(cursor.getColumnIndex("article"));
            kod.setText(kodtov);
            idscan.setText(ids);
            etFasov.setText(fasov);
            etArt.setText(art);

            Cursor cursor2 = db.rawQuery(Query.getCountRev(koddok, kodtov), null);
            cursor2.moveToFirst();
            if (cursor2.getCount()==1) {
                String ss = cursor2.getString(cursor2.getColumnIndex("ss"));
                if (ss==null) count.setText("0,000");
                else count.setText(String.format("%.3f",Double.valueOf(ss)));
            }
            cursor2.close();
        } else {
            name.setText(" Товар не найден ");
            playSound();
            kod.setText("");
            idscan.setText("");
            etArt.setText("");
            etFasov.setText("");

            edittext.requestFocus();
        }
        cursor.close();
        db.close();

    }

    //.......Фунция показов клавиатуры
    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard for the window instead of targeting a view, so it hides the
        // keyboard if it is already showing.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Uses the focused view's window token; if nothing has focus, nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    public void save_record(String koddok, String ids, String kodtov, String kol) {
        TextView name = (TextView) findViewById(R.id.RName);
        TextView kod = (TextView) findViewById(R.id.tvKod);
        TextView idscan = (TextView) findViewById(R.id.tvIdScan);
        EditText edittext = (EditText) findViewById(R.id.editReviz);
        EditText edit_kol = (EditText) findViewById(R.id.Rkol);
        TextView count = (TextView) findViewById(R.id.findkol);
        final TextView etFasov = (TextView) findViewById(R.id.fasov);
        final TextView etArt = (TextView) findViewById(R.id.tvArt);

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // десятичная запятая заменяется точкой
        kol = kol.replace(",", ".");
        // Each line is inserted with a zero price, parsed as 0.0f.
        String price = "0";
        db.execSQL(Query.qr_insDokD(koddok, ids, kodtov, kol, Float.parseFloat(price)));
        db.close();
        // обнуляем поля
        kod.setText("");
        name.setText("");
        idscan.setText("");
        edit_kol.setText("1");
        count.setText("0,000");
        edittext.requestFocus();
        etArt.setText("");
        etFasov.setText("");
        hideSoftKeyboard(perem.this);
    }

    @Override
    protected void onDestroy() {
        // Frees the sound pool's resources; playSound must not be called after this.
        sp.release();
        super.onDestroy();
    }

    public void playSound() {
        // Plays the loaded sound once at full left and right volume, lowest priority, no loop and
        // normal speed.
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }
}
