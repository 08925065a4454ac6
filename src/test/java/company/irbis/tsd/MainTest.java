/*
 * Runs the launcher screen against a freshly filled server database and works it through its
 * buttons and menu. It checks settings creation, the download of goods, and what happens with a
 * bad row or a silent server. It also checks that waiting documents upload under server-assigned
 * numbers, and covers the exit, settings, calculator, update and delete-all actions. Results are
 * read back from both the local SQLite and the server.
 */
package company.irbis.tsd;

import static company.irbis.tsd.Erp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * fill runs before every test, so each one starts from the same server rows with the record
     * counter at 41.
     */
    @Before
    public void erp() throws Exception {
        fill();
    }

    @Test
    public void startCreatesSettingsAndShowsCount() {
        Main main = main();
        // A first start seeds the VARCST defaults and shows zero goods and a zero download stamp.
        assertEquals("1", main.getValpar("num_rev"));
        assertEquals("tsd_db", main.getValpar("db"));
        assertEquals("Товаров в памяти терминала = 0", ((TextView) main.findViewById(R.id.count)).getText().toString());
        assertEquals("Дата-время загрузки 0", ((TextView) main.findViewById(R.id.last_time)).getText().toString());
    }

    @Test
    public void downloadCopiesGoodsOnSaleBarcodesGroupsAndStock() throws Exception {
        Main main = main();
        download(main);
        // Good 3, the one off sale, is not copied, and neither is its extra barcode. Only group 10
        // arrives, and good 1's two stock rows of 5 and 7.5 become one row of 12.5.
        assertEquals("1,2", local(main, "select group_concat(kod) from (select kod from tovar order by kod)"));
        assertEquals("1:2000000000015", local(main, "select group_concat(kod || ':' || id_scan) from dopscankod"));
        assertEquals("10:Молочные", local(main, "select group_concat(kod || ':' || grnm) from grouptov"));
        assertEquals("1:12.5", local(main, "select group_concat(kod || ':' || kol) from kart"));
        assertNotEquals("0", main.getValpar("lastDownload"));
    }

    @Test
    public void downloadWithABadRowKeepsTheOldGoods() throws Exception {
        Main main = main();
        download(main);
        // A product with a null name makes the second download fail. The check shows that the
        // goods from the first download are kept, not emptied.
        run("insert into tovar values (4, null, '4600000000042', 'шт', 'D-4', 10, 1, 2, 'T')");
        download(main);
        assertEquals("1,2", local(main, "select group_concat(kod) from (select kod from tovar order by kod)"));
    }

    @Test
    public void silentServerLeavesTheScreenFreeAndLocalData() throws Exception {
        Main main = main();
        download(main);
        run("delete from tovar");
        // A socket on a free loopback port accepts connections but never answers. The timer closes
        // it after 3 seconds, so the connection attempt ends.
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        main.setValpar("srv", "127.0.0.1:" + silent.getLocalPort());
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    silent.close();
                } catch (IOException ignored) {
                }
            }
        }, 3000);
        main.findViewById(R.id.btn_download).performClick();
        long start = System.nanoTime();
        yes();
        // The confirmation must return within 2 seconds while the server stays silent for 3, so
        // the exchange must run off the main thread.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        waitFor(() -> main.getString(R.string.error_conn).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the two goods from the earlier download are still there,
        // although the server's goods were deleted.
        assertEquals("2", local(main, "select count(*) from tovar"));
    }

    @Test
    public void uploadSendsWaitingDocumentsUnderNextNumbers() throws Exception {
        Main main = main();
        // Three documents, each with one line: two waiting ('F') and one already sent ('T').
        new DbHelper(main).getWritableDatabase().execSQL("insert into TSDSag (kod, num, data, klkod, typd, flsync) values"
                + " (1, 'ВЕС 1', '2026.12.14 10:00:00 ', 0, 3, 'F'), (2, '7', '2026.12.14 11:00:00 ', 0, 4, 'F'),"
                + " (3, '8', '2026.12.14 12:00:00 ', 0, 4, 'T')");
        new DbHelper(main).getWritableDatabase().execSQL("insert into TSDSod (kod, id_scan, kodtov, kol, co) values"
                + " (1, '4600000000011', 1, 2.5, 0), (2, '4600000000028', 2, 3, 0), (3, '4600000000028', 2, 9, 0)");
        main.findViewById(R.id.btn_upload).performClick();
        yes();
        waitFor(Erp::progressClosed);
        assertEquals("0", local(main, "select count(*) from TSDSag where flsync = 'F'"));
        // The two waiting documents get server kods 42 and 43, in local kod order, after the
        // counter's 41. The already-sent document is not sent again.
        assertEquals("42:ВЕС 1:2,43:7:4", run("select group_concat(kod, ':', num, ':', typd order by kod) from tsdsag")[0]);
        // Quantities come back from the server with three decimals, so 2.5 reads as 2.500.
        assertEquals("42:1:2.500,43:2:3.000", run("select group_concat(kod, ':', kodtov, ':', kol order by kod) from tsdsod")[0]);
        // The local date text, with dots and a trailing space, is stored as a server datetime with
        // dashes.
        assertEquals("2026-12-14 10:00:00", run("select data from tsdsag where kod = 42")[0]);
        assertEquals("43", run("select Current_ID from record_ids")[0]);
    }

    @Test
    public void uploadKeepsADocumentTheServerRefused() throws Exception {
        Main main = main();
        // A foreign document already occupies kod 42 on the server while the counter still stands
        // at 41.
        run("insert into tsdsag values (42, 'чужой', now(), null, 1)", "insert into tsdsod values (42, '4600000000035', 3, 1, 2)");
        new DbHelper(main).getWritableDatabase().execSQL("insert into TSDSag (kod, num, data, klkod, typd, flsync) values"
                + " (1, '5', '2026.12.14 10:00:00 ', 0, 2, 'F'), (2, '6', '2026.12.14 11:00:00 ', 0, 2, 'F')");
        new DbHelper(main).getWritableDatabase().execSQL("insert into TSDSod (kod, id_scan, kodtov, kol, co) values"
                + " (1, '4600000000011', 1, 2, 0), (2, '4600000000028', 2, 3, 0)");
        main.findViewById(R.id.btn_upload).performClick();
        yes();
        waitFor(Erp::progressClosed);
        // Only local document 1 stays waiting. Document 2 was stored as 43, and the server's own
        // 42 with its line is unchanged.
        assertEquals("1", local(main, "select group_concat(kod) from TSDSag where flsync = 'F'"));
        assertEquals("42:3,43:2", run("select group_concat(kod, ':', kodtov order by kod) from tsdsod")[0]);

        main.findViewById(R.id.btn_upload).performClick();
        yes();
        waitFor(() -> "0".equals(local(main, "select count(*) from TSDSag where flsync = 'F'")) && progressClosed());
        // A second upload sends document 1 as 44, after the counter has moved past 43.
        assertEquals("42:чужой,43:6,44:5", run("select group_concat(kod, ':', num order by kod) from tsdsag")[0]);
    }

    @Test
    public void exitAsksThenEndsTheProcess() {
        Main main = main();
        main.findViewById(R.id.btn_exit).performClick();
        assertTrue(dialog().isShowing());
        yes();
        // Confirming the exit dialog kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void settingsNeedTheAdminPassword() {
        Main main = main();
        shadowOf(main).clickMenuItem(R.id.mSetting);
        // A wrong password shows a toast and starts no screen; the value of passAdmin then opens
        // the settings screen.
        edits(dialog()).get(0).setText("wrong");
        yes();
        assertEquals(main.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.mSetting);
        edits(dialog()).get(0).setText(main.getValpar("passAdmin"));
        yes();
        assertEquals(setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calculatorLaunchesAnInstalledCalculator() {
        Main main = main();
        ComponentName calc = new ComponentName("com.example.calculator", "com.example.calculator.Calc");
        // Registers a launcher activity in the shadow package manager so the calculator lookup has
        // something to find.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(calc);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(calc, launcher);
        shadowOf(main).clickMenuItem(R.id.mCalc);
        assertEquals("com.example.calculator", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void updateDownloadsTheApk() {
        Main main = main();
        shadowOf(main).clickMenuItem(R.id.mUpdate);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        // The download URI is the addr_update setting, and the file is saved as TSD_client.apk in
        // a Download folder.
        assertEquals(main.getValpar("addr_update"), shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/TSD_client.apk"));
    }

    @Test
    public void deleteAllDataEmptiesDocuments() {
        Main main = main();
        // Columns left out of these inserts take their defaults. After confirming delete-all, both
        // document tables are empty.
        new DbHelper(main).getWritableDatabase().execSQL("insert into TSDSag (num, typd) values ('1', 2)");
        new DbHelper(main).getWritableDatabase().execSQL("insert into TSDSod (kod, kodtov, kol) values (1, 1, 1)");
        shadowOf(main).clickMenuItem(R.id.mDel_data);
        yes();
        assertEquals("0", local(main, "select count(*) from TSDSag"));
        assertEquals("0", local(main, "select count(*) from TSDSod"));
    }
}
