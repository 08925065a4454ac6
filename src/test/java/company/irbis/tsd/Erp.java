/*
 * Test helpers shared by the screen tests. run executes statements on the server database, and
 * fill resets its tables to a known set of goods before each test. main starts the launcher screen
 * with its connection settings redirected. download and waitFor drive background work by pumping
 * the main looper. The dialog helpers always act on the dialog shown last.
 */
package company.irbis.tsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the MariaDB stand-in on this machine, the local SQLite, dialogs and started screens. */
final class Erp {

    /**
     * Only statements that return a result set add an entry, so the array counts queries, not
     * statements: run(update, select) gives one element. A query with no rows adds null.
     */
    static String[] run(String... statements) throws Exception {
        List<String> firsts = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1/tsd_db", "tsd_user", "tsd_pass");
             Statement st = con.createStatement()) {
            for (String sql : statements) {
                if (st.execute(sql)) {
                    ResultSet rs = st.getResultSet();
                    firsts.add(rs.next() ? rs.getString(1) : null);
                }
            }
        }
        return firsts.toArray(new String[0]);
    }

    /** Two goods on sale and one off sale, an extra barcode each, stock for goods 1, one visible group. */
    static void fill() throws Exception {
        // Deleting first makes fill repeatable. Setting Current_ID to 41 makes server numbering
        // predictable, and the upload tests expect documents to get 42 and 43.
        run("delete from tovar", "delete from dopscankod", "delete from kart", "delete from grouptovar",
                "delete from treegroup", "delete from tsdsag", "delete from tsdsod",
                "update record_ids set Current_ID = 41 where Table_Name = 'tsdsag'",
                "insert into tovar values (1, 'Молоко', '4600000000011', '1 л', 'A-1', 10, 50, 65.5, 'T'),"
                        + " (2, 'Хлеб', '4600000000028', 'шт', 'B-2', 10, 20, 30, 'T'),"
                        + " (3, 'Снятый товар', '4600000000035', 'шт', 'C-3', 20, 1, 2, 'F')",
                "insert into dopscankod values (1, '2000000000015'), (3, '2000000000022')",
                "insert into kart values (1, 5), (1, 7.5)",
                "insert into grouptovar values (10, 'Молочные'), (20, 'Архив')",
                "insert into treegroup values (10, 1), (20, -1)");
    }

    /** Main as the launcher starts it, its server settings pointed at this machine. */
    static Main main() {
        Main main = Robolectric.setupActivity(Main.class);
        // Only srv and pass are overridden; db and login keep the values the screen created on its
        // first start.
        main.setValpar("srv", "127.0.0.1");
        main.setValpar("pass", "tsd_pass");
        return main;
    }

    /** Download with its confirmation, until it is stamped, its progress dialog closes and two goods are counted. */
    static void download(Main main) throws Exception {
        // Zeroing the stamp lets the wait below tell a fresh download from an old one, because it
        // waits until the label no longer ends in " 0".
        main.setValpar("lastDownload", "0");
        main.findViewById(R.id.btn_download).performClick();
        yes();
        final TextView count = main.findViewById(R.id.count);
        final TextView last = main.findViewById(R.id.last_time);
        waitFor(() -> count.getText().toString().endsWith("= 2") && !last.getText().toString().endsWith(" 0") && progressClosed());
    }

    /** The exchange's progress dialog has been shown and is closed again. */
    static boolean progressClosed() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so a dialog opened after the progress dialog makes
        // this false.
        return latest instanceof ProgressDialog && !latest.isShowing();
    }

    /** The screen that {@code from} started last, built from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // After asserting the target class, the screen is built with that same intent and run
        // through setup, so its extras reach onCreate.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String local(Context context, String sql) {
        Cursor c = new DbHelper(context).getReadableDatabase().rawQuery(sql, null);
        // Returns the first column of the first row, or null when the query returns no rows.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling afterwards runs the work the click posted before the test continues.
        idle();
    }

    static void yes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static List<EditText> edits(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * The walk is depth-first in child order, so index 0 is the first field in the layout.
     */
    private static void collect(View v, List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work has brought the condition about. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // It tries at most 400 rounds of 50 ms, roughly 20 seconds, before the final assert fails
        // the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertEquals(true, done.getAsBoolean());
    }

    private Erp() {
    }
}
