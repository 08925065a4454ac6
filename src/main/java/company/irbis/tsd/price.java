/*
 * Finds a product in the local database by a barcode that is either typed and ended with Enter or
 * returned by an external scanner. Scan searches the main barcode first and falls back to the
 * extra barcodes, and it accepts only a single match. For a match it fills name, price, article
 * and packing, then runs a second query for the stock of the product's kod. With no single match
 * the fields are cleared and a sound plays.
 */
package company.irbis.tsd;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * ПРОВЕРКА ЦЕН: поиск товара по штрихкоду или доп. штрихкоду
 */
public class price extends AppCompatActivity {
    /**
     * The pool and the id returned by load are used by playSound and released in onDestroy.
     */
    SoundPool sp;
    int soundIdShot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price);
        // звук "товар не найден" загружается один раз, до первого сигнала
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.sound05952, 1);

        final EditText edittext = (EditText) findViewById(R.id.editReviz);
        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // обработка нажатия «ВВОД»
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Only the key-down of Enter reaches this point, so one press scans once.
                    // Returning true consumes the key, and clearing the field readies it for the
                    // next code.
                    Scan(edittext.getText().toString());
                    edittext.setText("");
                    return true;
                }
                return false;
            }
        });

        Button btn_scan = (Button) findViewById(R.id.btn_scan);     // Кнопка – Скан
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any successful result goes to Scan; the request code is not checked.
        if (resultCode == RESULT_OK) {
            Scan(intent.getStringExtra("SCAN_RESULT"));
        }
    }

    public void Scan(String code) {
        TextView name = (TextView) findViewById(R.id.RName);
        TextView cena = (TextView) findViewById(R.id.tvPrice);
        TextView ost = (TextView) findViewById(R.id.tvOst);
        TextView etArt = (TextView) findViewById(R.id.tvArt);
        TextView etFasov = (TextView) findViewById(R.id.fasov);

        SQLiteDatabase db = new DbHelper(this).getWritableDatabase();
        Cursor cursor = db.rawQuery(Query.getIDScan(code), null);  //Найти по ШК
        // A count other than 1, meaning no match or several, switches to the extra-barcode query.
        // The first cursor is closed before it is replaced.
        if (cursor.getCount() != 1) {
            cursor.close();
            cursor = db.rawQuery(Query.getIDScan_dop(code), null); //Если не нашли искать по доп.
        }

        // The fallback obeys the same rule: a code with two extra-barcode rows still ends as "not
        // found".
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            name.setText(cursor.getString(cursor.getColumnIndex("tname")));
            cena.setText("Цена: " + cursor.getString(cursor.getColumnIndex("co2")));
            etArt.setText("Артикул: " + cursor.getString(cursor.getColumnIndex("article")));
            etFasov.setText("Фасовка: " + cursor.getString(cursor.getColumnIndex("fasov")));

            Cursor cursor2 = db.rawQuery(Query.getStock(cursor.getString(cursor.getColumnIndex("kod"))), null);
            cursor2.moveToFirst();
            String kolvo = cursor2.getString(cursor2.getColumnIndex("kolvo"));
            // A null kolvo, meaning no quantity was recorded, is shown as 0.
            ost.setText("Остаток: " + (kolvo == null ? "0" : kolvo));
            cursor2.close();
        } else {
            name.setText(" Товар не найден ");
            cena.setText("");
            ost.setText("");
            etArt.setText("");
            etFasov.setText("");
            playSound();
        }
        cursor.close();
        db.close();
    }

    @Override
    protected void onDestroy() {
        sp.release();
        super.onDestroy();
    }

    public void playSound() {
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }
}
