/*
 * Builds Main under Robolectric and prints the text of each TextView placed directly under the
 * first child of the content view. Nested groups are not searched, so texts inside them never
 * print.
 */
package company.irbis.tsd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: builds Main on Robolectric and prints what its screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Main main = Robolectric.setupActivity(Main.class);
        ViewGroup screen = main.findViewById(android.R.id.content);
        print((ViewGroup) screen.getChildAt(0));
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) System.out.println(((TextView) v).getText());
        }
    }
}
