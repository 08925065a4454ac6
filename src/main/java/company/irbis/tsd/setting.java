/*
 * Shows six settings from VARCST in edit fields and writes all of them back on save. Values are
 * read through syncDB.getValpar and stored with parameterized updates.
 */
package company.irbis.tsd;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * НАСТРОЙКИ: подключение к серверу, пароль администратора, адрес обновления
 */
public class setting extends AppCompatActivity {
    DbHelper dbHelper;
    /**
     * The names and ids arrays are paired by index, so both must keep the same order and length.
     */
    final String[] names = {"srv", "db", "login", "pass", "passAdmin", "addr_update"};
    final int[] ids = {R.id.srv, R.id.db, R.id.login, R.id.pass, R.id.passAdmin, R.id.addr_update};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        dbHelper = new DbHelper(this);
        syncDB sync = new syncDB(this);
        for (int i = 0; i < names.length; i++) {
            ((EditText) findViewById(ids[i])).setText(sync.getValpar(names[i]));
        }

        Button btn_save = (Button) findViewById(R.id.button);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < names.length; i++) {
                    // Every field is written, even an unchanged one. A setting without a VARCST
                    // row is not created.
                    dbHelper.getWritableDatabase().execSQL("update VARCST set valpar = ? where name = ? ",
                            new Object[]{((EditText) findViewById(ids[i])).getText().toString(), names[i]});
                }
                Toast.makeText(setting.this, "Настройки сохранены", Toast.LENGTH_SHORT).show();
            }
        });

        Button btn_exit = (Button) findViewById(R.id.RExit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exiting goes back without saving edits that have not been saved.
                onBackPressed();
            }
        });
    }
}
