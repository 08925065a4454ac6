package company.irbis.tsd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Pulls reference tables from a remote server over JDBC into local SQLite, and pushes finished
 * local documents back to it. Every method reports errors as toasts and returns normally; the
 * methods run on the exchange's thread, so the toasts are posted to the ui thread.
 */
public class syncDB {

    ConnectionClass connectionClass;
    DbHelper dbHelper;
    Context context;
    /**
     * Running count of rows handled by every method of every instance, since it is static. Nothing
     * here resets it. The progress task reads it from another thread.
     */
    public static volatile int progress;

    private final static String LOG_DB = "DB";

    public syncDB(Context context) {
        connectionClass = new ConnectionClass();
        this.context = context;
        dbHelper = new DbHelper(this.context);
    }

    //Загрузка справочника товаров
    public void download() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Server, database, login and password come from VARCST. A null connection shows
        // R.string.error_conn and leaves local tables untouched.
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            db.beginTransactionNonExclusive();
            try {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getTovar());
                // The local table is cleared only after the remote query has returned. One
                // transaction wraps the delete and the inserts, so an exception part-way keeps the
                // old goods.
                db.execSQL("delete from tovar");

                while (rs.next()) {
                    // A null tname throws here and ends the loop through the catch below.
                    String sname = rs.getString("tname").replaceAll("'", "");
                    String art = "";
                    // A null article is stored as an empty string.
                    if (rs.getString("article") != null) {
                        art = rs.getString("article");
                    }
                    db.execSQL(  "insert into tovar (kod, tname" +
                                       ", id_scan"+
                                       ", fasov" +
                                       ", article" +
                                       ", grouptovar" +
                                       ", co1 " +
                                       ", co2 " +
                                       ") values (?, ?, ?, ?, ?, ?, ?, ?) ",
                                       new Object[] {
                                       rs.getString("kod"),
                                       sname,
                                       rs.getString("id_scan"),
                                       rs.getString("fasov"),
                                       art,
                                       rs.getString("grouptovar"),
                                       rs.getString("co1"),
                                       rs.getString("co2")});
                    progress = progress + 1;
                    Log.d("TST", sname);
                }
                db.setTransactionSuccessful();
                con.close();
            } catch (Exception ex) {
                // Any failure shows the exception text; the rows inserted so far are rolled back.
                toast(context, ex.toString());
            } finally {
                db.endTransaction();
            }
        } else {
            toast(context, context.getString(R.string.error_conn));
        }
    }

    //Загрузка справочника доп. штрихкодов
    public void download_dop() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            db.beginTransactionNonExclusive();
            try {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getTovar_dop());
                // The local table is cleared only once the remote query has succeeded, so a failed
                // query keeps the old barcodes.
                db.execSQL("delete from dopscankod");

                while (rs.next()) {
                    String sname = rs.getString("id_scan").replaceAll("'", "");

                    db.execSQL(  "insert into dopscankod (kod, id_scan" +
                                       ") values (?, ?) ",
                                       new Object[] {
                                       rs.getString("kod"),
                                       rs.getString("id_scan")});
                    progress = progress + 1;
                    Log.d("TST", rs.getString("kod") + ", " + rs.getString("id_scan"));
                }
                db.setTransactionSuccessful();
                con.close();
            } catch (Exception ex) {
                toast(context, ex.toString());
            } finally {
                db.endTransaction();
            }
        } else {
            toast(context, context.getString(R.string.error_conn));
        }
    }

    //Загрузка остатков
    public void download_ost() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            db.beginTransactionNonExclusive();
            try {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getOst());
                // Stock is replaced wholesale, in one transaction: the local table holds only the
                // rows of the latest successful pull.
                db.execSQL("delete from kart");

                while (rs.next()) {

                    db.execSQL(  "insert into kart (kod, kol" +
                                    ") values (?, ?) ",
                                    new Object[] {
                                    rs.getString("kod"),
                                    rs.getString("kol")});
                    progress = progress + 1;
                    Log.d("TST", rs.getString("kod") + ", " + rs.getString("kol"));
                }
                db.setTransactionSuccessful();
                con.close();
            } catch (Exception ex) {
                toast(context, ex.toString());
            } finally {
                db.endTransaction();
            }
        } else {
            toast(context, context.getString(R.string.error_conn));
        }
    }

    //Загрузка групп товаров
    public void download_grouptov() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            db.beginTransactionNonExclusive();
            try {

                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(Query.getSql_getGrouptov());
                db.execSQL("delete from grouptov");

                while (rs.next()) {

                    // Apostrophes are stripped from group names before storing; a null name throws,
                    // stops the loop and keeps the old groups.
                    String sname = rs.getString("grnm").replaceAll("'", "");

                    db.execSQL(  "insert into grouptov (kod, grnm" +
                                         ") values (?, ?) ",
                                         new Object[] {
                                         rs.getString("kod"),
                                         sname});

                    progress = progress + 1;
                    Log.d("TST", rs.getString("kod") + ", " + rs.getString("grnm"));
                }
                db.setTransactionSuccessful();
                con.close();
            } catch (Exception ex) {
                toast(context, ex.toString());
            } finally {
                db.endTransaction();
            }
        } else {
            toast(context, context.getString(R.string.error_conn));
        }
    }

    //Выгрузка данных
    public void upload() {
        String new_kod = null;
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            ResultSet rs_doc;
            String query_new;

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // One pass per local document returned by get_rev_send.
            Cursor rs = db.rawQuery(Query.get_rev_send(), null);
            rs.moveToFirst();

            for (int ii=0; ii < rs.getCount(); ii++) {
                // Set once the header is on the server, cleared by a failed line: only a sent
                // document is marked.
                boolean sent = false;
                new_kod = null;

                try {
                    Statement stmt = con.createStatement();
                    // Takes the server counter for tsdsag, adds one and writes it back. For
                    // example, Current_ID "41" gives new kod "42". If this step throws, new_kod
                    // stays null and the document is not sent.
                    rs_doc = stmt.executeQuery(Query.New_kod_rev());

                    while (rs_doc.next()) {
                        new_kod = rs_doc.getString("Current_ID");

                        int n_k = Integer.parseInt(new_kod) + 1;

                        new_kod = String.valueOf(n_k);

                        Statement st = con.createStatement();
                        st.execute("update record_ids set Current_ID = '" + new_kod + "' where Table_name = 'tsdsag' ");
                    }
                } catch (Exception ex) {
                    toast(context, ex.toString());
                }

                try {
                    // klkod is always sent as null.
                    query_new = "insert into tsdsag(kod, num, data, klkod, typd) values(?,?,?,null,?);";

                    PreparedStatement stmt_new = con.prepareStatement(query_new);
                    stmt_new.setString(1, new_kod);
                    stmt_new.setString(2, rs.getString(rs.getColumnIndex("num")));
                    stmt_new.setString(3, rs.getString(rs.getColumnIndex("data")));
                    Integer typdok = rs.getInt(rs.getColumnIndex("typd"));
                    // Type 3 is sent to the server as type 2; other types pass unchanged.
                    if (typdok == 3) {
                        typdok = 2;
                    }
                    stmt_new.setInt(4, typdok);

                    if (new_kod != null) {
                        stmt_new.execute();
                        sent = true;
                    }
                    stmt_new.close();
                } catch (Exception ex) {
                    toast(context, ex.toString());
                }

                //Заливаем его док

                String local_kod = rs.getString(rs.getColumnIndex("kod"));

                // Lines of this document are sent under the same new_kod as its header, which
                // links them on the server, and only once that header is there.
                Cursor rs2 = db.rawQuery(Query.get_revD_send(local_kod), null);
                rs2.moveToFirst();

                for (int iii=0; sent && iii < rs2.getCount(); iii++) {

                    try {
                        query_new = "insert into tsdsod(kod, id_scan, kodtov, kol, co) values(?,?,?,?,?);";

                        PreparedStatement stmt_new = con.prepareStatement(query_new);
                        stmt_new.setString(1, new_kod);
                        stmt_new.setString(2, rs2.getString(rs2.getColumnIndex("id_scan")));
                        stmt_new.setString(3, rs2.getString(rs2.getColumnIndex("kodtov")));
                        stmt_new.setString(4, rs2.getString(rs2.getColumnIndex("kol")));
                        // co is sent as a double; the other fields are sent as strings.
                        stmt_new.setDouble(5, rs2.getDouble(rs2.getColumnIndex("co")));

                        stmt_new.execute();
                        stmt_new.close();
                    } catch (Exception ex) {
                        sent = false;
                        toast(context, ex.toString());
                    }

                    rs2.moveToNext();
                    progress = progress + 1;
                }
                rs2.close();
                // The cursor advances before the flag update; local_kod was already read for this
                // row.
                rs.moveToNext();
                // The document is marked 'T' only when its header and lines all went in; otherwise
                // it stays 'F' and goes again with the next upload.
                if (sent) {
                    db.execSQL("update TSDSag set flsync = 'T' where kod = ?", new Object[] {local_kod});
                }
            }
            rs.close();
            try {
                con.close();
            } catch (Exception ex) {
                toast(context, ex.toString());
            }
        } else {
            toast(context, context.getString(R.string.error_conn));
        }
    }

    // Показывает сообщение в потоке ui: методы обмена вызываются из фонового потока
    static void toast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    //Функция получения значений параметров
    public String getValpar(String s) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns valpar for the named setting. With no matching row, moveToFirst fails and
        // getString throws.
        Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[] {s});
        cursor.moveToFirst();
        String ss = cursor.getString(cursor.getColumnIndex("valpar"));
        cursor.close();
        return ss;
    }
}
