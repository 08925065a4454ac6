/*
 * Main screen of a data-collection terminal. On start it creates the local SQLite tables, seeds
 * default settings into VARCST, and shows the stored product count and the last download time. The
 * download button counts rows on the remote server and tests the connection in a background
 * thread. Then, on the UI thread, it opens a progress dialog and starts a worker that runs
 * syncDB's download steps. The upload button does the same with the local document count and
 * syncDB.upload. Progress is shared through the static syncDB.progress, which is reset here and
 * polled by ProgressBarAsync against the static count_tov.
 */
package company.irbis.tsd;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Main extends AppCompatActivity {

    /**
     * Opens JDBC connections through CONN with the host, database, login and password read from
     * VARCST. Every caller here treats a null result as "server unreachable".
     */
    ConnectionClass connectionClass = new ConnectionClass();

    /**
     * Reassigned by every helper that opens the local database. setValpar and getMaxCount_dok
     * reuse whatever instance was set last, so they rely on onCreate having already run initDB.
     */
    DbHelper dbHelper;
    private DownloadManager dm;
    /**
     * Holds the id that DownloadManager returns for the update request queued in getupdate.
     */
    private long enqueue;
    private ProgressDialog mProgressDialog;
    /**
     * Both are replaced on every createProgressDialog call. The worker threads call cancel on the
     * current mProgressbarAsync when they finish, so the poller must exist before a worker starts.
     */
    private ProgressBarAsync mProgressbarAsync;
    /**
     * Expected total rows for the current exchange and the maximum of the progress bar. For a
     * download it is the sum of four server counts; for an upload it is the local document count.
     * ProgressBarAsync stops polling once syncDB.progress reaches it.
     */
    public static int count_tov = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_activity);

        //при первом запуске приложения, проверяем и создаем необходимые таблицы
        initDB();
        //заполним информационное поле данными
        setCount();

        Button btn_work = (Button) findViewById(R.id.btn_work);
        btn_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, work.class);
                startActivity(intent);
            }
        });

        Button btn_donwl = (Button) findViewById(R.id.btn_download);
        btn_donwl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Main.this)
                        .setTitle("Обмен данными")
                        .setMessage("Вы действительно хотите выполнить синхронизацию?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                // Resetting before the new count is taken keeps the value left by
                                // the previous exchange from ending the poll loop at once.
                                syncDB.progress = 0;
                                // Счетчики и проверка соединения обращаются к серверу: они идут в
                                // фоновом потоке, а диалог и обмен запускаются потом в потоке ui
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each getter opens its own connection and returns 0 when
                                        // the server is unreachable or its query fails. For
                                        // example, 1200 products + 300 extra codes + 1200 stock
                                        // rows + 40 groups give a bar maximum of 2740, and an
                                        // unreachable server gives 0.
                                        count_tov = getMaxCount() + getMaxCount_dop() + getMaxCount_ost() + getMaxCount_grouptov();

                                        // This connection only tests reachability and is closed at
                                        // once; its null or non-null result decides whether the
                                        // exchange starts.
                                        final Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
                                        closeConnection(con);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (con != null) {
                                                    // The dialog and the AsyncTask poller must be built
                                                    // on the UI thread, and before the worker starts,
                                                    // because the worker cancels mProgressbarAsync when
                                                    // it ends.
                                                    createProgressDialog(count_tov, "Загрузка данных ... "); //получаем наваное количество записей
                                                    final Thread myThread = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            // The four downloads run one after another on this
                                                            // worker thread, so no network or database work of
                                                            // the exchange blocks the UI thread.
                                                            syncDB sync = new syncDB(Main.this) ;
                                                            sync.download();
                                                            sync.download_dop();
                                                            sync.download_grouptov();
                                                            sync.download_ost();

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The stamp has the form year.month.day
                                                                    // hours:minutes:seconds, followed by a trailing
                                                                    // space. It is stored in lastDownload and shown
                                                                    // later by setCount.
                                                                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                                                                            "yyyy.MM.dd HH:mm:ss ");
                                                                    setValpar("lastDownload",
                                                                            dateFormat.format(new Date()));

                                                                    // setCount writes to TextViews, which is why the
                                                                    // stamp and the refresh are posted back to the UI
                                                                    // thread instead of running on the worker.
                                                                    setCount();
                                                                }
                                                            });
                                                            // обмен закончен, даже если строк пришло меньше, чем насчитано
                                                            mProgressbarAsync.cancel(false);

                                                        }
                                                    });

                                                    myThread.start();
                                                } else {
                                                    Toast.makeText(Main.this, R.string.error_conn, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        })
                        .create()
                        .show();
            }
        });

        Button btn_upl = (Button) findViewById(R.id.btn_upload);
        btn_upl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(Main.this)
                        .setTitle("Выгрузка данных")
                        .setMessage("Вы действительно хотите выполнить выгрузку данных?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                syncDB.progress = 0;
                                // The upload total comes from local SQLite, so it is read right
                                // here on the UI thread before the reachability check starts.
                                count_tov = getMaxCount_dok();

                                // проверка соединения идет в фоновом потоке, диалог и выгрузка запускаются в потоке ui
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same reachability test as for the download: the
                                        // connection is closed immediately and only its null or
                                        // non-null result matters.
                                        final Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
                                        closeConnection(con);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (con != null) {
                                                    createProgressDialog(count_tov, "Выгрузка данных ... "); //получаем наваное количество записей
                                                    final Thread myThread2 = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            syncDB sync = new syncDB(Main.this);
                                                            // The upload runs on its own worker, so the dialog
                                                            // keeps updating while rows are sent.
                                                            sync.upload();
                                                            // выгрузка закончена, даже если строк ушло меньше, чем насчитано
                                                            mProgressbarAsync.cancel(false);
                                                        }
                                                    });

                                                    myThread2.start();

                                                } else {
                                                    Toast.makeText(Main.this, R.string.error_conn, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        })
                        .create()
                        .show();

            }
        });

        Button btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackPressed();}
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu1, menu);
        return true;
    }

    /**
     * Guards the settings screen behind the passAdmin value stored in VARCST. That value is read
     * once, before the dialog is built. The typed text must equal it exactly, case included; a
     * match opens the setting activity and anything else shows the wrong-password toast.
     */
    public void getSetting() {

        final String passAdmin = getValpar("passAdmin");

        AlertDialog.Builder adb = new AlertDialog.Builder(Main.this);
        adb.setTitle("Введите пароль администратора");

        final EditText et = new EditText(Main.this);
        // The password variation masks the typed characters in the field.
        et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(60);

        adb.setView(et);

        et.requestFocus();

        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String enter_pass = et.getText().toString();
                if (enter_pass.equals(passAdmin)) {
                        Intent intent = new Intent(Main.this, setting.class);
                        startActivity(intent);
                } else {
                        Toast.makeText(Main.this, getString(R.string.wrong_pass), Toast.LENGTH_LONG).show();
                }
            }
        });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Toast.makeText(Main.this, getString(R.string.canceled), Toast.LENGTH_LONG).show();
            }
        });
        adb.show();

    }


    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(Main.this)
                .setTitle("Выйти из приложения?")
                .setMessage("Вы действительно хотите выйти?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        // Ends the whole process at once instead of only finishing this activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch, including item ids not listed here, falls through to return true, so the
        // menu event always counts as handled.
        switch (item.getItemId()) {

            case R.id.mQR_barcode: {
                Intent intent = new Intent(this, barcode_connect.class);
                startActivity(intent);
                break;
            }

            case R.id.mSetting:
                getSetting();
                break;

            case R.id.mCalc:
                ShowCalculator();
                break;

            case R.id.mUpdate:
                getupdate();
                break;

            case R.id.mDel_data:
                // Deletion runs only after the user confirms in this dialog; del_all_data then
                // executes the two delete statements from Query.
                new AlertDialog.Builder(this)
                        .setTitle("Подверждение удаления ")
                        .setMessage("Вы действительно хотите удалить все данные?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                del_all_data();
                            }
                        })
                        .create()
                        .show();
                break;
        }
        return true;

    }

    /**
     * Queues a download of the URL stored in addr_update into the public Downloads folder as
     * TSD_client.apk, with a notification shown while running and after completion. The code here
     * only queues the download and keeps its id.
     */
    public void getupdate(){

        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getValpar("addr_update")));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TSD_client.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        enqueue = dm.enqueue(request);
    }

    /**
     * Returns the valpar of the first VARCST row whose name matches, using a bound parameter. The
     * name must already exist, since initDB seeds every key used in this class. If no row matches,
     * the cursor has no row to read. Each call opens a fresh DbHelper.
     */
    public String getValpar (String name) {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String ss;
        // If a name has duplicate rows, only the first one returned by the query is read.
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[]{name});
        cursor.moveToFirst();
        ss = cursor.getString(cursor.getColumnIndex("valpar"));

        cursor.close();
        return ss;

    }

    public void del_all_data() {
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The two deletes run as separate statements in this order, and the success toast is shown
        // after both.
        db.execSQL(Query.qr_delSag_all());
        db.execSQL(Query.qr_delSod_all());
        Toast.makeText(this, "Все данные удалены успешно!", Toast.LENGTH_LONG).show();
    }

    /**
     * Can be rerun safely on every start. Tables use CREATE TABLE IF NOT EXISTS, and each setting
     * is inserted only when its name is absent, so values changed later in settings survive
     * restarts.
     */
    public void initDB (){
        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //справочник настроек
        String SQL_CREATE_VARCST_TABLE = "CREATE TABLE IF NOT EXISTS 'VARCST' (" +
                "name TEXT, "
                + "valpar TEXT ); ";
        db.execSQL(SQL_CREATE_VARCST_TABLE);

        // Each key check counts the matching rows; the default is inserted only when the count is
        // 0, so no duplicates are added.
        Cursor cursor = db.rawQuery("select * from VARCST where name = 'num_rev'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('num_rev', '1');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'num_perem'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('num_perem', '1');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'num_prihod'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('num_prihod', '1');");}
        cursor.close();

        // The connection defaults seeded from here on are what getValpar returns to every server
        // call until they are changed in settings.
        cursor = db.rawQuery("select * from VARCST where name = 'srv'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('srv', '203.0.113.10');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'db'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('db', 'tsd_db');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'login'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('login', 'tsd_user');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'pass'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('pass', '<db_password>');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'passAdmin'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('passAdmin', '<admin_password>');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'user'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('user', '0');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'lastDownload'", null);
        // lastDownload starts as '0', so setCount shows 0 as the load time until the first
        // successful download writes a real stamp.
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('lastDownload', '0');");}
        cursor.close();

        cursor = db.rawQuery("select * from VARCST where name = 'addr_update'", null);
        if (cursor.getCount() == 0) {db.execSQL("insert into VARCST (name, valpar) values ('addr_update', 'http://apps.example/Apps/tsd_app.apk');");}
        cursor.close();

        // таблица с идентификационнми кодами товаров (шк, внутр)
        String SQL_CREATE_TOVAR_TABLE = "CREATE TABLE IF NOT EXISTS 'tovar' (" +
                "kod INTEGER, "
                + "tname TEXT, "
                + "id_scan TEXT, "
                + "fasov TEXT, "
                + "article TEXT, "
                + "grouptovar int, "
                + "co1 numeric(15,3), "
                + "co2 numeric(15,3), "
                + "co3 numeric(15,3), "
                + "co4 numeric(15,3), "
                + "co5 numeric(15,3), "
                + "co6 numeric(15,3) "
                + ") ";
        // The tovar table holds products with their scan code, article, group and the six co
        // columns.
        db.execSQL(SQL_CREATE_TOVAR_TABLE);

        // таблица с доп идентификационнми кодами
        String SQL_CREATE_DOPTOVAR_TABLE = "CREATE TABLE IF NOT EXISTS 'dopscankod' (" +
                "kod INTEGER, "
                + "id_scan TEXT "
                + ") ";
        // Extra scan codes are kept apart from tovar, so one kod can map to several codes through
        // dopscankod.
        db.execSQL(SQL_CREATE_DOPTOVAR_TABLE);

        //шапка текущего документа ТСД
        String SQL_CREATE_TSDSag_TABLE = "CREATE TABLE IF NOT EXISTS 'TSDSag' (" +
                "kod INTEGER primary key autoincrement, "
                + "num TEXT, "
                + "data datetime, "
                + "klkod integer," +
                "typd int," +
                "flsync string default 'F'" +
                ") ";
        // Document headers get their kod from autoincrement. flsync defaults to 'F' for every new
        // header.
        db.execSQL(SQL_CREATE_TSDSag_TABLE);

        //табоица содержимого документа
        String SQL_CREATE_TSDSod_TABLE = "CREATE TABLE IF NOT EXISTS 'TSDSod' (" +
                "kod INTEGER, "
                + "unik INTEGER primary key autoincrement,"
                + "id_scan TEXT, "
                + "kodtov integer, "
                + "kol numeric(12, 3), "
                + "co numeric(12, 6)"
                + ") ";
        // unik is the row key here, so many content rows can share the same kod.
        db.execSQL(SQL_CREATE_TSDSod_TABLE);

        //таблица остатков в карточке товара.
        String SQL_CREATE_kart_TABLE = "CREATE TABLE IF NOT EXISTS 'kart' (" +
                "kod INTEGER, "
                + "kol numeric(25, 3)"
                + ")";
        db.execSQL(SQL_CREATE_kart_TABLE);

        //таблица групп товаров
        String SQL_CREATE_grouptov_TABLE = "CREATE TABLE IF NOT EXISTS 'grouptov' (" +
                "kod INTEGER, "
                + "grnm TEXT"
                + ")";
        db.execSQL(SQL_CREATE_grouptov_TABLE);

    }

    /**
     * Reads the "c" column of Query.getCountTov and refreshes both info lines. Because it touches
     * views, it has to run on the UI thread, as both callers do.
     */
    public void setCount () {

        dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery(Query.getCountTov(), null);
        cursor.moveToFirst();
        String count_tovar = cursor.getString(cursor.getColumnIndex("c"));
        cursor.close();
        TextView count = (TextView) findViewById(R.id.count);
        count.setText ("Товаров в памяти терминала = " + count_tovar);

        TextView last_time = (TextView) findViewById (R.id.last_time);
        last_time.setText ("Дата-время загрузки " + getValpar("lastDownload"));
    }

    /**
     * Opens its own server connection and returns the "c" column of the last row of
     * Query.getCountTovMS. It returns 0 when the connection is null or the query throws. It runs
     * on the background thread started by the download button.
     */
    public  int getMaxCount () {
        int c = 0;
        Connection con = connectionClass.CONN (getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();

                ResultSet rs = stmt.executeQuery(Query.getCountTovMS());
                while (rs.next()){
                    // Each row overwrites c, so the result is the last row's value. A non-numeric
                    // value throws, lands in the catch, and leaves c as it was.
                    c = Integer.parseInt(rs.getString("c"));
                }
                con.close();
            } catch (Exception ex) {
                // Errors are not rethrown; they are shown through syncDB.toast and the count stays
                // at its current value.
                syncDB.toast(this, ex.toString());
            }
        }
        return c;
    }

    /**
     * Same pattern as getMaxCount, with Query.getCountDopScancodeMS: a separate connection, the
     * last row's "c" value, and 0 on a null connection or a failure before any row is read.
     */
    public  int getMaxCount_dop () {
        int c = 0;
        Connection con = connectionClass.CONN (getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();

                ResultSet rs = stmt.executeQuery(Query.getCountDopScancodeMS());
                while (rs.next()){
                    c = Integer.parseInt(rs.getString("c"));
                }
                con.close();
            } catch (Exception ex) {
                syncDB.toast(this, ex.toString());
            }
        }
        return c;
    }

    /**
     * Counts documents in local SQLite through Query.getCountDok and returns the parsed "c"
     * column. It needs dbHelper to have been set earlier by onCreate and gets no exception
     * handling.
     */
    public  int getMaxCount_dok () {
        int c = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(Query.getCountDok(), null);
        cursor.moveToFirst();
        c = Integer.parseInt(cursor.getString(cursor.getColumnIndex("c")));
        cursor.close();
        return c;
    }

    /**
     * Same pattern for Query.getCountOst: own connection, last row's "c" value, 0 when
     * unreachable.
     */
    public  int getMaxCount_ost () {
        int c = 0;
        Connection con = connectionClass.CONN (getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();

                ResultSet rs = stmt.executeQuery(Query.getCountOst());
                while (rs.next()){
                    c = Integer.parseInt(rs.getString("c"));
                }
                con.close();
            } catch (Exception ex) {
                syncDB.toast(this, ex.toString());
            }
        }
        return c;
    }

    /**
     * Same pattern for Query.getSql_getCountGrouptov, the last of the four counts summed into
     * count_tov.
     */
    public  int getMaxCount_grouptov () {
        int c = 0;
        Connection con = connectionClass.CONN (getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {
            try {
                Statement stmt = con.createStatement();

                ResultSet rs = stmt.executeQuery(Query.getSql_getCountGrouptov());
                while (rs.next()){
                    c = Integer.parseInt(rs.getString("c"));
                }
                con.close();
            } catch (Exception ex) {
                syncDB.toast(this, ex.toString());
            }
        }
        return c;
    }

    // закрывает соединение, открытое только для проверки доступности сервера
    private void closeConnection(Connection con) {
        try {
            if (con != null) con.close();
        } catch (Exception ex) {
            Log.d("Exception", ex.toString());
        }
    }

    /**
     * Changes only an existing row, so an unknown name updates nothing. Both values are bound
     * parameters. It uses the dbHelper set by earlier calls.
     */
    public void setValpar (String name, String valpar) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update VARCST set valpar = ? where name = ? ", new Object[]{valpar, name});
    }

    /**
     * Sets the bar maximum to count, shows the dialog, and starts a fresh poller. The dialog can
     * be cancelled by the user, which only hides it: no listener is set here, so the exchange
     * thread keeps running.
     */
    public void createProgressDialog(int count, String text) {

        mProgressDialog = new ProgressDialog(Main.this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(text);
        mProgressDialog.setMax(count);
        mProgressDialog.show();

        mProgressbarAsync = new ProgressBarAsync();
        mProgressbarAsync.execute();
    }

    /**
     * Scans all installed packages for a package name containing "calcul" in lower case and starts
     * the first match that has a launch intent. If nothing matches, or the first match has no
     * launch intent, nothing happens.
     */
    public void ShowCalculator () {

        final ArrayList<HashMap<String, Object>> items =
                new ArrayList<HashMap<String, Object>>();

        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for(PackageInfo pi : packs) {
            // Matching is on the package name, not on the visible label; the label is only stored
            // in the map.
            if(pi.packageName.toLowerCase().contains("calcul")){
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("appName", pi.applicationInfo.loadLabel(pm));
                map.put("packageName", pi.packageName);
                items.add(map);
            }
        }

        if (items.size() >= 1){
            String packageName = (String) items.get(0).get("packageName");
            Intent i = pm.getLaunchIntentForPackage(packageName);
            if (i != null) {
                startActivity(i);
            }
        }
    }

    /**
     * SoundPool.load works asynchronously, so the one-second sleep gives the sample time to load
     * before play. The sleep blocks whichever thread calls this method.
     */
    public void playSound () {
        SoundPool sp;
        int soundIdShot;
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(Main.this, R.raw.sound05952, 1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    /**
     * Bridges the worker threads and the dialog. It polls the shared syncDB.progress from the
     * background, pushes it to the dialog on the UI thread, and closes the dialog when the count
     * is reached or the worker cancels it.
     */
    private class ProgressBarAsync extends AsyncTask<Void, Integer, Void> {
        @Override //выполняется в потоке ui
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override // выполняется в фоновом потоке
        protected Void doInBackground(Void... params) {

            // The loop polls every 30 ms. With count_tov at 0 (for example, when every server
            // count failed), it exits at once and the dialog closes right after opening.
            while (syncDB.progress < count_tov && !isCancelled()){
                try {
                    publishProgress(syncDB.progress);
                    Thread.sleep(30);
                } catch (Exception e) {
                    Log.d("Exception", e.toString());}
            }


            return null;
        }

        @Override // выполняется в потоке ui
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog reads syncDB.progress directly instead of the published value, so it
            // shows the newest figure even if updates pile up.
            mProgressDialog.setProgress(syncDB.progress);
        }

        @Override // выполняется в потоке ui

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The check covers the case where the user has already cancelled the dialog while the
            // exchange went on.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override // выполняется в потоке ui, когда обмен закончил работу раньше счетчика
        protected void onCancelled(Void result) {
            // The worker calls cancel(false) when it finishes. Delegating here closes the dialog
            // the same way as a normal end when fewer rows came than count_tov predicted.
            onPostExecute(result);
        }
    }


}
