/*
 * Drives the stored-data screen, which is reached from the connection list. Readings are written
 * straight into storage through ExportData; then the screen's list, delete, clear and export
 * buttons are worked through the dialogs and intents they raise. Deleting and clearing take effect
 * only after the positive button. Export writes a locale-formatted CSV into the public Downloads
 * folder and shares it by a file-provider URI, and with no readings it only shows a toast.
 */
package selsavo.hydrago_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import probe.AndroidHost;

/** View data (list, delete one, clear all) and the CSV export. */
@RunWith(RobolectricTestRunner.class)
public class ViewDataTest {

    /**
     * JUnit makes a new instance for each test, so this captures the locale before any test
     * changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Only the timestamp and memo vary, so list order and the memo line are all that tell the rows
     * apart.
     */
    static Reading store(String timestamp, String memo) {
        Reading r = new Reading("0000012345", "HG1A", "Field A", timestamp, 0.25, 1.234, 1.5, 70.7, 21.5,
                20.0, 3.0, 52.520008, 13.404954, memo, 3.4f);
        // The calibration's name and six zero coefficients become the CSV row's last seven
        // columns.
        CustomCalibration cal = new CustomCalibration("Default", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        cal.setUuid("1");
        r.setCalibration(cal);
        new ExportData(RuntimeEnvironment.getApplication()).addReading(r);
        return r;
    }

    static ViewData open() {
        Activity list = AppFlow.scan();
        list.findViewById(R.id.view_data_button).performClick();
        return (ViewData) AndroidHost.next();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper, so a rebuilt list or a finishing screen
        // is visible before the next check.
        AndroidHost.idle(0);
    }

    static String row(ListView list, int position, int id) {
        // Passing no recycled view binds a fresh row, so its text comes only from the adapter's
        // data for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstAndDeletesTheTappedOneAfterAsking() {
        // The readings are stored out of date order, so the checks below show that the list sorts
        // by timestamp, newest at position 0.
        store("2026-01-01 10:00:00", "first");
        store("2026-03-01 10:00:00", "newest");
        store("2026-02-01 10:00:00", "middle");
        ViewData view = open();
        ListView list = view.findViewById(android.R.id.list);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("2026-03-01 10:00:00", row(list, 0, R.id.reading_title));
        String subtitle = row(list, 0, R.id.reading_subtitle);
        // The subtitle gives the serial and the location with its coordinates in brackets, then
        // the measurements, and the memo forms its last line.
        assertTrue(subtitle.startsWith("HG1A  |  Field A [52.520008, 13.404954]\nSoil Moisture (wfv): 0.25  |"));
        assertTrue(subtitle.endsWith("Loss Tangent: 0.15\nnewest"));
        assertEquals("2026-01-01 10:00:00", row(list, 2, R.id.reading_title));

        // Position 1 is the middle reading, and the negative button must leave all three rows.
        shadowOf(list).performItemClick(1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, ((ListView) view.findViewById(android.R.id.list)).getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        answer(DialogInterface.BUTTON_POSITIVE);

        // The list is looked up again, so the count holds whether the screen refills or replaces
        // its ListView.
        ListView rebuilt = view.findViewById(android.R.id.list);
        assertEquals(2, rebuilt.getAdapter().getCount());
        // With the middle reading gone, position 1 holds the oldest.
        assertEquals("2026-01-01 10:00:00", row(rebuilt, 1, R.id.reading_title));
    }

    @Test
    public void clearAsksThenDeletesAllAndCloses() {
        store("2026-01-01 10:00:00", "");
        store("2026-01-02 10:00:00", "");
        ViewData view = open();

        view.findViewById(R.id.clear_data_button).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves the screen open, while accepting finishes it and empties storage.
        assertFalse(view.isFinishing());
        view.findViewById(R.id.clear_data_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(view.isFinishing());
        assertEquals(0, new ExportData(view).getAll().size());
    }

    @Test
    public void exportWritesCsvToDownloadsAndSharesItThroughTheFileProvider() throws Exception {
        // The German locale writes decimals with a comma, and the expected row depends on that.
        Locale.setDefault(Locale.GERMANY);
        store("2026-01-01 10:00:00", "memo");
        ViewData view = open();

        view.findViewById(R.id.email_data_button).performClick();

        Intent share = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("selsavo.hydrago_s.provider", uri.getAuthority());
        String name = uri.getLastPathSegment();
        assertTrue(name.matches("HydraGO_DATA_\\d{8}_\\d{6}\\.csv"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).exists());

        String csv;
        // Reading through the content resolver shows that the provider's URI reaches the file in
        // Downloads.
        try (InputStream in = view.getContentResolver().openInputStream(uri)) {
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String[] lines = csv.split("\n");
        // A header plus one row; split drops trailing empty strings, so a final newline adds no
        // line.
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("\"Serial\",\"HP Serial\",\"Timestamp\",\"Location\",\"Latitude\""));
        // Every field is quoted; Serial holds HG1A and HP Serial holds 0000012345, the reverse of
        // the Reading constructor's first two arguments.
        assertEquals("\"HG1A\",\"0000012345\",\"2026-01-01 10:00:00\",\"Field A\",\"52,520008\",\"13,404954\","
                + "\"0,25\",\"25,0\",\"21,5\",\"70,7\",\"12,34\",\"15,0\",\"71,2\",\"3,4\",\"20,0\",\"3,0\",\"0,15\","
                + "\"memo\",\"Default\",\"0,0\",\"0,0\",\"0,0\",\"0,0\",\"0,0\",\"0,0\"", lines[1]);
    }

    @Test
    public void exportWithNoReadingsOnlyToasts() {
        ViewData view = open();

        view.findViewById(R.id.email_data_button).performClick();

        // With storage empty, the button starts nothing and writes no file.
        assertEquals(view.getString(R.string.no_data_message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list().length);
    }
}
