package company.irbis.tsd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Pulls reference tables from a remote server over JDBC into local SQLite, and pushes finished
 * local documents back to it. Every method reports errors as toasts and returns normally.
 */
public class syncDB {

    ConnectionClass connectionClass;
    DbHelper dbHelper;
    Context context;
    /**
     * Running count of rows handled by every method of every instance, since it is static. Nothing
     * here resets it.
     */
    public static  int    i;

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

            String query_new = "";

            try {
                Statement stmt = (Statement) con.createStatement();
                query_new = Query.getTovar();
                ResultSet rs = stmt.executeQuery(query_new);
                // The local table is cleared only after the remote query has returned. No
                // transaction wraps the delete and the inserts, so an exception part-way leaves
                // only the rows copied so far.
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
                    i = i + 1;
                    Log.d("TST", sname);
                }
            } catch (Exception ex) {
                // Any failure shows the exception text; rows already inserted stay.
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.error_conn, Toast.LENGTH_LONG).show();
        }
    }

    //Загрузка справочника доп. штрихкодов
    public void download_dop() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            String query_new = "";

            try {
                Statement stmt = (Statement) con.createStatement();
                query_new = Query.getTovar_dop();
                ResultSet rs = stmt.executeQuery(query_new);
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
                    i = i + 1;
                    Log.d("TST", rs.getString("kod") + ", " + rs.getString("id_scan"));
                }
            } catch (Exception ex) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.error_conn, Toast.LENGTH_LONG).show();
        }
    }

    //Загрузка остатков
    public void download_ost() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            String query_new = "";

            try {
                Statement stmt = (Statement) con.createStatement();
                query_new = Query.getOst();
                ResultSet rs = stmt.executeQuery(query_new);
                // Stock is replaced wholesale: the local table holds only the rows of the latest
                // successful pull.
                db.execSQL("delete from kart");

                while (rs.next()) {

                    db.execSQL(  "insert into kart (kod, kol" +
                                    ") values (?, ?) ",
                                    new Object[] {
                                    rs.getString("kod"),
                                    rs.getString("kol")});
                    i = i + 1;
                    Log.d("TST", rs.getString("kod") + ", " + rs.getString("kol"));
                }
            } catch (Exception ex) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.error_conn, Toast.LENGTH_LONG).show();
        }
    }

    //Загрузка групп товаров
    public void download_grouptov() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Connection con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            String query_new = "";

            try {

                query_new = Query.getSql_getGrouptov();
                Statement stmt = (Statement) con.createStatement();
                ResultSet rs = stmt.executeQuery(query_new);
                db.execSQL("delete from grouptov");

                while (rs.next()) {

                    // Apostrophes are stripped from group names before storing; a null name throws
                    // and stops the loop.
                    String sname = rs.getString("grnm").replaceAll("'", "");

                    db.execSQL(  "insert into grouptov (kod, grnm" +
                                         ") values (?, ?) ",
                                         new Object[] {
                                         rs.getString("kod"),
                                         sname});

                    i = i + 1;
                    Log.d("TST", rs.getString("kod") + ", " + rs.getString("grnm"));
                }
            } catch (Exception ex) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.error_conn, Toast.LENGTH_LONG).show();
        }
    }

    //Загрузка данных
    public void upload() {
        String new_kod = null;
        Connection con = null;
        con = connectionClass.CONN(getValpar("srv"), getValpar("db"), getValpar("login"), getValpar("pass"));
        if (con != null) {

            ResultSet rs_doc;
            String query_new;

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // One pass per local document returned by get_rev_send.
            Cursor rs = db.rawQuery(Query.get_rev_send(), null);
            rs.moveToFirst();

            for (int ii=0; ii < rs.getCount(); ii++) {

                try {
                    Statement stmt = (Statement) con.createStatement();
                    // Takes the server counter for tsdsag, adds one and writes it back. For
                    // example, Current_ID "41" gives new kod "42". If this step throws, new_kod
                    // keeps the previous document's value, or null for the first one.
                    rs_doc = stmt.executeQuery(Query.New_kod_rev());

                    while (rs_doc.next()) {
                        new_kod = rs_doc.getString("Current_ID");

                        int n_k = Integer.parseInt(new_kod) + 1;

                        new_kod = String.valueOf(n_k);

                        Statement st = (Statement) con.createStatement();
                        st.execute("update record_ids set Current_ID = '" + new_kod + "' where Table_name = 'tsdsag' ");
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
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

                    stmt_new.execute();
                } catch (Exception ex) {
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                }

                //Заливаем его док

                String local_kod = rs.getString(rs.getColumnIndex("kod"));

                // Lines of this document are sent under the same new_kod as its header, which
                // links them on the server.
                Cursor rs2 = db.rawQuery(Query.get_revD_send(local_kod), null);
                rs2.moveToFirst();

                for (int iii=0; iii < rs2.getCount(); iii++) {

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
                    } catch (Exception ex) {
                        Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                    }

                    rs2.moveToNext();
                    i = i + 1;
                }
                // The cursor advances before the flag update; local_kod was already read for this
                // row.
                rs.moveToNext();
                // The document is marked 'T' once its loop ends, whether or not the inserts above
                // raised; their errors only show toasts.
                db.execSQL("update TSDSag set flsync = 'T' where kod = ?", new Object[] {local_kod});
            }
        } else {
            Toast.makeText(context, R.string.error_conn, Toast.LENGTH_LONG).show();
        }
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
