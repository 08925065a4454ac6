/*
 * Starts an external QR scan as soon as the screen is created. When the scan returns, the four
 * semicolon-separated fields are written into the VARCST rows srv, db, login and pass, in that
 * order. The screen closes after any result, including a cancelled scan.
 */
package company.irbis.tsd;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * ПОДКЛЮЧЕНИЕ ПО QR-КОДУ: текст "srv;db;login;pass" записывается в настройки
 */
public class barcode_connect extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // The -1 limit keeps trailing empty fields, so "a;b;c;" gives four parts with an empty
            // password. A text with three or five parts is rejected.
            String[] par = intent.getStringExtra("SCAN_RESULT").split(";", -1);
            if (par.length == 4) {
                String[] names = {"srv", "db", "login", "pass"};
                SQLiteDatabase db = new DbHelper(this).getWritableDatabase();
                for (int i = 0; i < names.length; i++) {
                    // This only updates existing rows. A name with no VARCST row is not inserted
                    // and changes nothing.
                    db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[]{par[i], names[i]});
                }
                Toast.makeText(this, "Подключение сохранено", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "QR-код не содержит настроек подключения", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
