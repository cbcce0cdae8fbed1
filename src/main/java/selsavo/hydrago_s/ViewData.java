/*
 * Shows stored readings in a list and lets the user delete one, clear all, or share them as a CSV
 * file. buildList loads the readings from ExportData into pogoData and binds them through an
 * adapter; it is run again after each deletion so the list follows storage. A tap records the row
 * position in deleteItemPosition, and the confirm handler of the delete dialog uses it to look up
 * the reading's timestamp. The share button writes a CSV through ExportData and, if a path comes
 * back, hands the file to another app via a FileProvider URI.
 */
package selsavo.hydrago_s;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ViewData extends ListActivity {

    /**
     * Created when the activity is constructed, before onCreate gives it its save directory, so it
     * must not write files earlier.
     */
    private ExportData exportData = new ExportData(this);
    private ListView readingListView;
    private SharedPreferences sharedPref;
    private Context context;
    private Activity that;
    private AlertDialog.Builder clearDataDialog, deleteSampleDialog;
    private Button clear_data_button, email_data_button;
    private ListAdapter readingAdapter;
    /**
     * The same list given to the adapter, so a row position indexes straight into it; buildList
     * replaces it with a fresh copy.
     */
    private List<Reading> pogoData;
    /**
     * Set by the row-click listener and read later by the delete dialog's confirm button.
     */
    private int deleteItemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the save directory
        exportData.setSaveDirectory(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

        // Installs a VM policy with no detections enabled, which replaces whatever policy was
        // active before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The same preferences object is passed to each adapter that buildList creates.
        sharedPref = getApplicationContext().getSharedPreferences("hydrago_shared", Context.MODE_PRIVATE);
        context = getApplicationContext();
        // Kept so the anonymous listeners, where this means the listener, can still pass the
        // activity to Toast.
        that = this;

        // setStatusBarColor exists only from Lollipop on, and it takes effect only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
        }

        // The dialog builders must exist before any listener below can call show on them.
        setDialogBoxes();
        setContentView(R.layout.activity_view_data);
        clear_data_button = findViewById(R.id.clear_data_button);
        email_data_button = findViewById(R.id.email_data_button);
        // Must run before the click listener is attached, because it assigns readingListView.
        buildList();

        readingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                deleteItemPosition = position;
                deleteSampleDialog.show();
            }
        });

        clear_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDataDialog.show();
            }
        });
        email_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no readings, a message is shown and no file is written.
                if(pogoData.size() == 0) {
                    Toast.makeText(that, getString(R.string.no_data_message), Toast.LENGTH_LONG).show();
                } else {

                    String filePath = null;
                    // writeCsv receives true when the default locale uses a comma as its decimal
                    // separator, and false otherwise.
                    char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

                    if(decimalSeparator == ',') {
                        filePath = exportData.writeCsv(true);
                    } else {
                        filePath = exportData.writeCsv(false);
                    }

                    // A null path from writeCsv means nothing is shared.
                    if(filePath != null) {
                        sendEmail(filePath);
                    }
                }
            }
        });
    }

    /**
     * Fetches all readings again and builds a new adapter rather than updating the old one.
     */
    private void buildList() {

        pogoData = exportData.getAll();

        readingAdapter = new AdapterReading(this, android.R.layout.simple_expandable_list_item_1,
                        pogoData, sharedPref);

        // ListActivity layouts locate their list by the platform id android.R.id.list.
        readingListView = this.findViewById(android.R.id.list);
        readingListView.setAdapter(readingAdapter);

    }

    private void clearData() {
        exportData.clearData();
        readingListView.invalidate();
        buildList();
    }

    /**
     * Builds a share intent whose subject carries the current time as month/day/year and 24-hour
     * time; the file name is resolved against the public Downloads directory.
     */
    private void sendEmail(String fileName) {

        String pattern = "MM/dd/yyyy HH:mm:ss";
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(pattern);

        String date = simpleDateFormat.format(new Date());

        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(root, fileName);

        // A missing or unreadable file only prints a message, and no share intent is sent.
        if (!file.exists()) {
            System.out.println("file not exist");
            return;
        }

        if (!file.canRead()) {
            System.out.println("file cant read");
            return;
        }

        // The authority is the package name plus ".provider"; FileProvider throws if no provider
        // with that authority is declared for this app.
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() +
                        ".provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The grant flags let the receiving app open the content URI without a storage permission
        // of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "HydraGO Data File (" + date + ")");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivityForResult(shareIntent, 200);
    }

    private void setDialogBoxes() {

        clearDataDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After the data is wiped, the activity closes instead of showing the
                        // empty list.
                        clearData();
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog just closes and nothing is changed.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.delete_data_title))
                .setMessage(getString(R.string.delete_data_message));

        deleteSampleDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A reading is deleted by its timestamp, taken from the row the user
                        // tapped; the list is then rebuilt so positions match storage again.
                        exportData.deleteReading(pogoData.get(deleteItemPosition).getTimestamp());
                        buildList();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.delete_sample_title))
                .setMessage(getString(R.string.delete_sample_message));
    }
}
