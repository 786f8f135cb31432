package com.cyrilin.rpggenerator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void startShowsOneButtonPerPageInTwoColumns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout table = activity.findViewById(R.id.mainTable);
        List<String> pages = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) pages.add(((TextView) row.getChildAt(c)).getText().toString());
        }
        assertEquals(List.of("Encounters", "Taverns", "Treasure"), pages);
        assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount());
    }
}
