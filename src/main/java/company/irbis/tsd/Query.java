/*
 * Builds the SQL text that the terminal's screens run against the local database: product lookups
 * by article, scancode or extra scancode, stock sums, counts, document headers in TSDSag and
 * document lines in TSDSod. Each method only returns a string, and callers pass it to rawQuery or
 * execSQL. String arguments placed inside quotes go through esc first, while numeric arguments are
 * concatenated as they are. The document list methods differ only in the typd value they filter
 * on, and each returns the newest documents first by data.
 */
package company.irbis.tsd;

// класс для описания запросов
public class Query {
    /**
     * Doubles each single quote so the value stays inside its SQL string literal, e.g. O'Neil
     * becomes O''Neil; a null stays null, and concatenating it writes the text null between the
     * quotes.
     */
    private static String esc(String v) {
        return v == null ? null : v.replace("'", "''");
    }
    public static String getArtScan(String m) {
        return("select * from tovar t where article = '"+esc(m)+"'");
    }
    public static String getIDScan(String m) {
        return("select * from tovar t where id_scan = '"+esc(m)+"'");
    }
    /**
     * Finds the product through the dopscankod table, for scancodes that are stored as extra codes
     * rather than in tovar.id_scan.
     */
    public static String getIDScan_dop(String m) {
        return("select t.* from tovar t inner join dopscankod d on d.kod=t.kod where d.id_scan = '"+esc(m)+"'");
    }
    /**
     * Stock is the sum of kol over all kart rows for the product; with no rows, SQL sum yields
     * NULL rather than 0.
     */
    public static String getStock(String k) {
        return("select sum(kol) kolvo from kart  where kod = '"+esc(k)+"'");
    }
    public static String getOpergurn(String k) {
        return("select sum(kolvo) kolvo from opergurn  where kodtov = '"+esc(k)+"'");
    }
    public static String getTovar() {
        return("select * from tovar t where t.act = 'T' order by tname");
    }
    /**
     * Returns the extra scancode rows, but only for active products (act = 'T'), matching the
     * count in getCountDopScancodeMS.
     */
    public static String getTovar_dop() {
        return("select d.* from tovar t inner join dopscankod d on d.kod = t.kod where t.act = 'T' ");
    }
    public static String getCountTovMS() {
        return("select count(*) c from tovar where act = 'T' ");
    }
    public static String getCountDopScancodeMS() {
        return("select count(d.kod) c from tovar t inner join dopscankod d on d.kod = t.kod where t.act = 'T'  ");
    }
    public static String qr_revlist() {
        return("select * from TSDSag where typd = 2 order by data desc");
    }

    /**
     * typd 4 is the type that list_perem both lists and creates in add_new.
     */
    public static String qr_peremlist() {
        return("select * from TSDSag where typd = 4 order by data desc");
    }
    public static String qr_revlist_ves() {
        return("select * from TSDSag where typd = 3 order by data desc");
    }
    public static String qr_prihlist() {
        return("select * from TSDSag where typd = 1 order by data desc");
    }
    /**
     * The left outer join keeps lines whose kodtov has no tovar row, with tname, article and fasov
     * then NULL; the newest line (highest unik) comes first.
     */
    public static String qr_rev_detail(String kod) {
        return("select tname, d.kol, d.co, d.kodtov, d.unik, d.id_scan, t.article, t.fasov from TSDSod d left outer join tovar t on d.kodtov = t.kod where d.kod = '"+esc(kod)+"' order by unik desc");
    }
    public static String qr_perem_detail(String kod) {
        return("select tname, d.kol, d.co, d.kodtov, d.unik, d.id_scan, t.article, t.fasov from TSDSod d left outer join tovar t on d.kodtov = t.kod where d.kod = '"+esc(kod)+"' order by unik desc");
    }
    /**
     * klkod and typd are ints and go in unquoted; num and date are quoted text.
     */
    public static String qr_insDok(String num, int typd, String date, int klkod) {
        return("insert into TSDSag (num, data, klkod, typd) values ('"+esc(num)+"', '"+esc(date)+"', "+klkod+", "+typd+")");
    }
    /**
     * kod, kodtov and kol are inserted without quotes, so they must already hold numeric text; a
     * null co is concatenated as the word null, which SQL stores as NULL.
     */
    public static String qr_insDokD(String kod, String id_scan, String kodtov, String kol, Float co) {
        return("insert into TSDSod (kod, id_scan, kodtov, kol, co) values ("+kod+", '"+esc(id_scan)+"', "+kodtov+", "+kol+", "+co+")");
    }
    public static String qr_delSag(String kod) {
        return(" delete from TSDSag where kod='"+esc(kod)+"'");
    }
    /**
     * Deletes one line of a document, identified by document kod, product and the line's unik.
     */
    public static String qr_delSod2(String kod, String kodtov, String unik) {
        return(" delete from TSDSod where kod='"+esc(kod)+"' and kodtov = '"+esc(kodtov)+"' and unik ='"+esc(unik)+"'");
    }
    public static String qr_delSod(String kod) {
        return(" delete from TSDSod where kod='"+esc(kod)+"'");
    }
    /**
     * kol and cena are written as quoted text from Double.toString, e.g. 2.0 becomes '2.0'.
     */
    public static String qr_updateSod(String kod, String kodtov, String unik, Double kol, Double cena) {
        return(" update TSDSod set kol = '"+kol+"', co = '"+cena+"' where kod='"+esc(kod)+"' and kodtov = '"+esc(kodtov)+"' and unik ='"+esc(unik)+"'");
    }
    /**
     * Selects headers whose flsync is 'F', the value list_perem's send action sets.
     */
    public static String get_rev_send() {
        return("select * from TSDSag t where t.flsync = 'F' ");
    }
    public static String get_revD_send(String kod) {
        return("select * from TSDSod s where s.kod = '"+esc(kod)+"'");
    }
    /**
     * Reads the current key counter kept for tsdsag in record_ids.
     */
    public static String New_kod_rev() {
        return("select Current_ID from record_ids where Table_Name = 'tsdsag' ");
    }
    public static String getCountRev(String kod, String kodtov) {
        // coalesce turns NULL quantities into 0 before summing, so one empty kol does not make the
        // whole total NULL.
        return("select sum(coalesce(kol, 0)) ss from TSDSod where kod = '"+esc(kod)+"' and kodtov = '"+esc(kodtov)+"'");
    }
    public static String getCountTov() {
        return("select count(*) c from tovar  ");
    }
    /**
     * Counts lines, not documents, across all headers with flsync 'F'.
     */
    public static String getCountDok() {
        return("select count(d.unik) c from TSDSag h inner join TSDSod d on d.kod=h.kod where flsync = 'F'  ");
    }
    public static String getOst() {
        return("select kod, sum(kol) kol from kart \n" +
                "group by kod\n ");
    }
    public static String getCountOst() {
        return("select count(distinct kod) c from kart ");
    }
    /**
     * Only groups with a treegroup row at level 0 or above are listed, sorted by name.
     */
    public static String getSql_getGrouptov() {
        return("select g.kod, g.gname as grnm from grouptovar g \n" +
                "inner join treegroup t on t.kod = g.kod \n" +
                " where t.level>=0 \n" +
                "order by g.gname");
    }
    public static String getSql_getCountGrouptov() {
        return("select count(g.kod) c from grouptovar g \n" +
                "inner join treegroup t on t.kod = g.kod \n" +
                "where t.level>=0 ");
    }
    public String getSql_getTovar() {
        return ("select t.tname, t.fasov, t.id_scan, t.kod, cast(co2 as numeric(15,2)) cena, g.kod gkod, grnm, article, sum(k.KOL) ost from tovar t\n" +
                "inner join grouptov g on t.grouptovar=g.kod \n" +
                "left outer join kart k on k.kod=t.kod\n" +
                "where t.grouptovar = @gr group by t.tname, t.fasov, t.id_scan, t.kod, t.CO1, g.KOD, grnm, article \n");
    }

    /**
     * Removes every header row with no condition; qr_delSod_all does the same for lines.
     */
    public static String qr_delSag_all() {
        return (" delete from TSDSag ");
    }
    public static String qr_delSod_all() {
        return (" delete from TSDSod ");
    }
}
