/*
 * Drives the terminal's screens end to end under Robolectric. Each test starts from fill() and a
 * fresh Main, downloads, and opens a screen through the work menu. It then types codes, clicks
 * buttons and picks context items before checking the views and the local tables TSDSag and TSDSod
 * with SQL. The private helpers wrap the repeated steps: opening a screen, entering a code with
 * Enter, saving a quantity and faking a context-menu row. Tests share only the main field, which
 * start rebuilds before every test.
 */
package company.irbis.tsd;

import static company.irbis.tsd.Erp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Rebuilt before each test; the tests read settings and the local database through this Main.
     */
    Main main;

    @Before
    public void start() throws Exception {
        fill();
        main = main();
    }

    /** After a download, the work menu's button opens its screen. */
    private <T extends Activity> T open(int button, Class<T> screen) throws Exception {
        // The download always comes before the work menu is opened, so every screen reached here
        // starts from freshly downloaded data.
        download(main);
        main.findViewById(R.id.btn_work).performClick();
        work menu = next(main, work.class);
        menu.findViewById(button).performClick();
        return next(menu, screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void enter(Activity a, String code) {
        ((EditText) a.findViewById(R.id.editReviz)).setText(code);
        // Only the ACTION_DOWN of Enter is sent; as the checks after each enter show, that alone
        // makes the screen look up the typed code.
        a.findViewById(R.id.editReviz).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void save(perem entry, String kol) {
        ((EditText) entry.findViewById(R.id.Rkol)).setText(kol);
        // R.id.button saves the entry; with no product found first, the tests expect the
        // error_save toast instead of a new line.
        entry.findViewById(R.id.button).performClick();
    }

    /** A context menu item chosen on the list row at position. */
    private static MenuItem item(int id, final int position) {
        // RoboMenuItem carries no menu info of its own, so getMenuInfo is overridden to hand
        // onContextItemSelected an AdapterContextMenuInfo. The view is null and the row id 0; only
        // the position carries test data.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** The list's new document, one line of milk saved in it, then the list's first row opened. */
    private <D extends revizD> D newDocumentWithLine(Activity list, Class<? extends perem> entry, int listId, Class<D> detail) {
        // Fits any list whose btn_new_R opens the entry screen directly; the receipt list asks for
        // a number first, so receiptAsksForItsNumber does not use this helper.
        list.findViewById(R.id.btn_new_R).performClick();
        perem screen = next(list, entry);
        enter(screen, "4600000000011");
        save(screen, "2");
        ((ListView) list.findViewById(listId)).performItemClick(null, 0, 0);
        return next(list, detail);
    }

    private static String row(list_reviziya list, int id) {
        // Asks the list's ADAhere adapter to build row 0 itself rather than reading the ListView's
        // children.
        View row = list.ADAhere.getView(0, null, (ListView) list.findViewById(R.id.lst_reviz));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int lines(revizD detail) {
        // Counts through the adapter, so the result is the number of lines the detail screen
        // loaded, not the number of rows on screen.
        return ((ListView) detail.findViewById(R.id.lst_reviz)).getAdapter().getCount();
    }

    @Test
    public void priceCheckFindsByBarcodeOrExtraBarcode() throws Exception {
        price p = open(R.id.btn_price, price.class);
        enter(p, "4600000000011");
        assertEquals("Молоко", text(p, R.id.RName));
        // Values are shown as stored, without a fixed format: 65.5 keeps its decimal while bread's
        // stock shows as plain 0.
        assertEquals("Цена: 65.5", text(p, R.id.tvPrice));
        assertEquals("Остаток: 12.5", text(p, R.id.tvOst));
        assertEquals("Артикул: A-1", text(p, R.id.tvArt));
        assertEquals("Фасовка: 1 л", text(p, R.id.fasov));

        enter(p, "4600000000028");
        assertEquals("Хлеб", text(p, R.id.RName));
        assertEquals("Остаток: 0", text(p, R.id.tvOst));

        p.findViewById(R.id.btn_scan).performClick();
        // The scan button starts the SCAN intent for a result; receiveResult feeds a barcode back
        // as SCAN_RESULT, which must lead to the same lookup as typing it.
        ShadowActivity.IntentForResult scan = shadowOf(p).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(p).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2000000000015"));
        assertEquals("Молоко", text(p, R.id.RName));

        enter(p, "2000000000022");
        // An unknown code fills the name with the padded not-found text and clears the price.
        assertEquals(" Товар не найден ", text(p, R.id.RName));
        assertEquals("", text(p, R.id.tvPrice));
    }

    @Test
    public void revisionEntryFindsCountsAndSavesLines() throws Exception {
        list_reviziya list = open(R.id.btn_reviz, list_reviziya.class);
        list.findViewById(R.id.btn_new_R).performClick();
        // After document 1 is created, num_rev already holds 2; the header itself is stored as
        // number 1, type 2, flsync F.
        assertEquals("2", list.getValpar("num_rev"));
        assertEquals("1:2:F", local(main, "select num || ':' || typd || ':' || flsync from TSDSag"));
        reviz entry = next(list, reviz.class);

        // Saving before any product is found must fail with error_save and write no line.
        save(entry, "2");
        assertEquals(main.getString(R.string.error_save), ShadowToast.getTextOfLatestToast());

        enter(entry, "4600000000011");
        assertEquals("Молоко", text(entry, R.id.RName));
        // A comma decimal is accepted: "2,5" is stored as 2.5.
        save(entry, "2,5");
        enter(entry, "2000000000015");
        // Scanning the same product's extra barcode shows the 2.5 already counted, with three
        // decimals in the default locale. The next save adds a second line of 1 rather than
        // changing the first.
        assertEquals(String.format("%.3f", 2.5), text(entry, R.id.findkol));
        save(entry, "1");

        ((EditText) entry.findViewById(R.id.editReviz)).setText("B-2");
        entry.findViewById(R.id.btn_enter).performClick();
        assertEquals("Хлеб", text(entry, R.id.RName));
        save(entry, "4");
        // Lines come in save order by unik. id_scan holds the product's main barcode even when the
        // product was found by its extra barcode or article.
        assertEquals("1:4600000000011:2.5,1:4600000000011:1,2:4600000000028:4",
                local(main, "select group_concat(kodtov || ':' || id_scan || ':' || kol) from (select * from TSDSod order by unik)"));
    }

    @Test
    public void documentLinesAreEditedAndDeleted() throws Exception {
        list_reviziya list = open(R.id.btn_reviz, list_reviziya.class);
        revizD detail = newDocumentWithLine(list, reviz.class, R.id.lst_reviz, revizD.class);
        assertTrue(detail.getTitle().toString().startsWith("Инв. вед. "));
        assertEquals(1, lines(detail));

        // Item 1 edits and item 2 deletes the line at row 0.
        detail.onContextItemSelected(item(1, 0));
        // An empty quantity is rejected with error_save, and the line keeps kol 2 and co 0.
        edits(dialog()).get(0).setText("");
        yes();
        assertEquals(main.getString(R.string.error_save), ShadowToast.getTextOfLatestToast());
        assertEquals("2:0", local(main, "select kol || ':' || co from TSDSod"));

        detail.onContextItemSelected(item(1, 0));
        // The dialog's first field is the quantity and the second is co. The comma in 3,5 is
        // stored as a dot, while 12.25 is kept as typed.
        edits(dialog()).get(0).setText("3,5");
        edits(dialog()).get(1).setText("12.25");
        yes();
        assertEquals("3.5:12.25", local(main, "select kol || ':' || co from TSDSod"));

        detail.onContextItemSelected(item(2, 0));
        yes();
        // The delete removes the TSDSod row and also refreshes the detail list down to zero lines.
        assertEquals("0", local(main, "select count(*) from TSDSod"));
        assertEquals(0, lines(detail));
    }

    @Test
    public void listSendsAgainAndDeletesDocumentWithLines() throws Exception {
        list_reviziya list = open(R.id.btn_reviz, list_reviziya.class);
        newDocumentWithLine(list, reviz.class, R.id.lst_reviz, revizD.class);
        // Marks the header as sent straight in the database, then builds a new list so it reads
        // the changed flag.
        new DbHelper(main).getWritableDatabase().execSQL("update TSDSag set flsync = 'T'");
        list = Robolectric.setupActivity(list_reviziya.class);
        assertEquals("Отправлен", row(list, R.id.sync));

        // Item 4 puts flsync back to F so the document waits to be sent again; the row's text and
        // status change at once.
        list.onContextItemSelected(item(4, 0));
        assertEquals("F", local(main, "select flsync from TSDSag"));
        assertTrue(row(list, R.id.str).startsWith("Инв. вед. "));
        assertEquals("Ожидает отправки", row(list, R.id.sync));

        // Item 3 deletes after confirmation, removing the header and its lines together.
        list.onContextItemSelected(item(3, 0));
        yes();
        assertEquals("0", local(main, "select count(*) from TSDSag"));
        assertEquals("0", local(main, "select count(*) from TSDSod"));
        assertEquals(0, ((ListView) list.findViewById(R.id.lst_reviz)).getAdapter().getCount());
    }

    @Test
    public void weighedRevisionIsTypeThree() throws Exception {
        list_reviziya_ves list = open(R.id.btn_reviz_ves, list_reviziya_ves.class);
        revizD_ves detail = newDocumentWithLine(list, reviz_ves.class, R.id.lst_reviz, revizD_ves.class);
        // Weighed revisions are type 3, and their number carries the ВЕС prefix.
        assertEquals("ВЕС 1:3", local(main, "select num || ':' || typd from TSDSag"));
        assertEquals(1, lines(detail));
    }

    @Test
    public void receiptAsksForItsNumber() throws Exception {
        list_prihod list = open(R.id.btn_prihod, list_prihod.class);
        list.findViewById(R.id.btn_new_R).performClick();
        // The number dialog is prefilled with 1; cancelling it creates no header and starts no
        // entry screen.
        assertEquals("1", edits(dialog()).get(0).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", local(main, "select count(*) from TSDSag"));
        assertNull(shadowOf(list).getNextStartedActivity());

        list.findViewById(R.id.btn_new_R).performClick();
        edits(dialog()).get(0).setText("N-15");
        yes();
        // The typed number is stored unchanged, with type 1.
        assertEquals("N-15:1", local(main, "select num || ':' || typd from TSDSag"));
        perem entry = next(list, prihod.class);
        enter(entry, "4600000000028");
        save(entry, "6");
        ((ListView) list.findViewById(R.id.lst_reviz)).performItemClick(null, 0, 0);
        assertEquals(1, lines(next(list, prihodD.class)));
    }

    @Test
    public void transferIsTypeFour() throws Exception {
        list_perem list = open(R.id.btn_perem, list_perem.class);
        peremD detail = newDocumentWithLine(list, perem.class, R.id.lst_p, peremD.class);
        // Transfers are type 4 and are listed in lst_p rather than lst_reviz.
        assertEquals("1:4", local(main, "select num || ':' || typd from TSDSag"));
        assertEquals(1, lines(detail));
    }

    @Test
    public void catalogueListsGroupsWithPriceAndStock() throws Exception {
        tovar catalogue = open(R.id.btn_tovar, tovar.class);
        ExpandableListAdapter groups = ((ExpandableListView) catalogue.findViewById(R.id.lvTov)).getExpandableListAdapter();
        // Both products fall in one group. Each child shows the name in text1, and text2 holds
        // price, stock, article, packing and barcode joined by two spaces.
        assertEquals(1, groups.getGroupCount());
        View group = groups.getGroupView(0, true, null, null);
        assertEquals("Молочные", ((TextView) group.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(2, groups.getChildrenCount(0));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            View child = groups.getChildView(0, i, false, null, null);
            shown.append(((TextView) child.findViewById(android.R.id.text1)).getText()).append(" | ")
                    .append(((TextView) child.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        assertEquals("Молоко | Цена: 65.5  Остаток: 12.5  Арт.: A-1  Фас.: 1 л  ШК: 4600000000011\n"
                + "Хлеб | Цена: 30  Остаток: 0  Арт.: B-2  Фас.: шт  ШК: 4600000000028\n", shown.toString());
    }

    @Test
    public void savedSettingsAreUsedByTheNextDownload() throws Exception {
        // A server value stored beforehand must appear on the settings screen, which opens only
        // after the admin password dialog is confirmed.
        main.setValpar("srv", "127.0.0.1:1");
        shadowOf(main).clickMenuItem(R.id.mSetting);
        edits(dialog()).get(0).setText(main.getValpar("passAdmin"));
        yes();
        setting screen = next(main, setting.class);
        assertEquals("127.0.0.1:1", text(screen, R.id.srv));
        assertEquals("tsd_user", text(screen, R.id.login));
        ((EditText) screen.findViewById(R.id.srv)).setText("127.0.0.1:3306");
        // Saving writes srv back to the settings, and the download that follows runs with the
        // changed value.
        screen.findViewById(R.id.button).performClick();
        assertEquals("127.0.0.1:3306", main.getValpar("srv"));
        download(main);
    }

    @Test
    public void qrConnectSavesOnlyAConnectionText() {
        shadowOf(main).clickMenuItem(R.id.mQR_barcode);
        barcode_connect qr = next(main, barcode_connect.class);
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        // Once opened, the QR screen starts its own scan in QR_CODE_MODE without any further
        // click.
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        // A semicolon-separated text fills srv, db, login and pass in that order, and then the
        // screen closes.
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "erp.shop.example:3307;erp;clerk;secret"));
        assertEquals("erp.shop.example:3307|erp|clerk|secret", main.getValpar("srv") + "|" + main.getValpar("db")
                + "|" + main.getValpar("login") + "|" + main.getValpar("pass"));
        assertTrue(qr.isFinishing());

        shadowOf(main).clickMenuItem(R.id.mQR_barcode);
        qr = next(main, barcode_connect.class);
        scan = shadowOf(qr).getNextStartedActivityForResult();
        // A scan that is not a connection text leaves srv unchanged but still closes the screen.
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://shop.example"));
        assertEquals("erp.shop.example:3307", main.getValpar("srv"));
        assertTrue(qr.isFinishing());
    }
}
