/*
 * Shows the work menu, where each button opens one screen of the app. Six buttons start another
 * activity with an explicit intent that carries no extras: price, list_reviziya,
 * list_reviziya_ves, list_prihod, tovar and list_perem. The seventh button acts like the system
 * back key. Each started activity opens on top of this one, so backing out of it returns here.
 */
package company.irbis.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class work extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.work);

        // Every button is looked up by id in R.layout.work, so setContentView must run first; a
        // null lookup would throw on setOnClickListener.
        final Button btn_price = (Button) findViewById(R.id.btn_price);

        btn_price.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No extras are passed, so the opened screen has to load whatever it needs on its
                // own.
                Intent intent = new Intent(work.this, price.class);
                startActivity(intent);
            }
        });

        final Button btn_reviz = (Button) findViewById(R.id.btn_reviz);

        btn_reviz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The two stocktake buttons open different list activities, list_reviziya and
                // list_reviziya_ves.
                Intent intent = new Intent(work.this, list_reviziya.class);
                startActivity(intent);
            }
        });

        final Button btn_reviz_ves = (Button) findViewById(R.id.btn_reviz_ves);

        btn_reviz_ves.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(work.this, list_reviziya_ves.class);
                startActivity(intent);
            }
        });

        final Button btn_back = (Button) findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity does not override onBackPressed, so the default behaviour finishes
                // it and returns to the screen that started it.
                onBackPressed();
            }
        });

        final Button btn_prihod = (Button) findViewById(R.id.btn_prihod);

        btn_prihod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(work.this, list_prihod.class);
                startActivity(intent);
            }
        });

        final Button btn_tovar = (Button) findViewById(R.id.btn_tovar);

        btn_tovar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tovar screen rebuilds its group tree from the local database each time it is
                // opened.
                Intent intent = new Intent(work.this, tovar.class);
                startActivity(intent);
            }
        });

        final Button btn_perem = (Button) findViewById(R.id.btn_perem);

        btn_perem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(work.this, list_perem.class);
                startActivity(intent);
            }
        });
    }
}
