/*
 * Opens a JDBC connection to a MariaDB database. The URL is built from srv and db, so srv can
 * carry a port after a colon. Any failure is logged and returns null, so callers must check the
 * result.
 */
package company.irbis.tsd;

import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Соединение с базой данных ERP (MariaDB). srv может быть "адрес" или "адрес:порт".
 */
public class ConnectionClass {

    /**
     * The calling thread's StrictMode policy is relaxed before the blocking connect, and it stays
     * relaxed on that thread afterwards.
     */
    public Connection CONN(String srv, String db, String login, String pass) {
        // вызывается и из потока ui
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Class.forName("org.mariadb.jdbc.Driver");
            return DriverManager.getConnection("jdbc:mariadb://" + srv + "/" + db, login, pass);
        } catch (Exception ex) {
            Log.e("CONN", ex.toString());
            return null;
        }
    }
}
