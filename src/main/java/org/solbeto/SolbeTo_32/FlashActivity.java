/*
 * Lets the user pick a firmware revision for each of up to four ESCs, loads that image from the
 * phone's Download folder or an HTTPS server, and programs it page by page through EscProtocol.
 * onCreate builds the rows and fills the static key table. loadRevisionSpinners then lists the
 * local hex files and starts RevisionFetchTask, which adds the server's revisions on top. The
 * flash button runs FlashButtonListener, which queues FirmwareLoadTask to parse Intel HEX into
 * firmwareImages and then FlashTask to check the serial, write, verify, merge settings and
 * activate each ESC. The tasks share escSelected, firmwareImages and MainActivity's static per-ESC
 * state, while flashInProgress and a window touch block hold the screen still during each
 * background run.
 */
package org.solbeto.SolbeTo_32;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Comparator;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Every per-ESC array, adapter and view id here is chosen by a row index from 0 to 3. The same
 * index selects the matching entry in MainActivity's static per-ESC arrays, so row n on screen,
 * image n in firmwareImages and ESC n on the bus always refer to the same device.
 */
public class FlashActivity extends AppCompatActivity {
    /**
     * True while a revision fetch or a flash runs. onBackPressed ignores the back key while it is
     * set. The onPostExecute of RevisionFetchTask or FlashTask clears it together with the touch
     * block and the orientation lock.
     */
    private boolean flashInProgress = false;
    /**
     * Stays false while loadRevisionSpinners fills the spinners, so the ESC 0 selection listener
     * does not copy positions to other rows during setup. RevisionFetchTask.onPostExecute sets it
     * once the online revisions have been added.
     */
    private boolean revisionsLoaded = false;
    /**
     * Current screen width in density-independent pixels. It is recomputed in onCreate and on
     * every configuration change, then passed to applyLayoutWidth.
     */
    private int screenWidthDp = 0;
    /**
     * One adapter per ESC row, each backing that row's revision spinner. loadRevisionSpinners
     * refills them, RevisionFetchTask inserts online entries at the top, and FlashButtonListener
     * reads the selected label. Every refill leaves at least one item, either a real revision or
     * the placeholder text, and the getItem(0) checks elsewhere rely on that.
     */
    private ArrayAdapter<String> esc0RevAdapter;
    private ArrayAdapter<String> esc1RevAdapter;
    private ArrayAdapter<String> esc2RevAdapter;
    private ArrayAdapter<String> esc3RevAdapter;
    /**
     * Per-ESC choice for the current flash, kept apart from MainActivity.escSelected.
     * FlashButtonListener sets it from the checkboxes, FirmwareLoadTask clears an entry when that
     * image cannot be opened or parsed, and FlashTask only programs entries that are still set.
     */
    boolean escSelected[] = new boolean[4];
    /**
     * One 64 KiB image per ESC, indexed by flash address. Each image is filled with 0xFF before
     * loading, so any byte the hex file does not cover reads as erased. FlashTask skips any page
     * that is entirely 0xFF.
     */
    byte firmwareImages[][] = new byte[4][65536];
    /**
     * Revision digits sent to the validation server for each ESC. FlashButtonListener builds them
     * from the spinner label, so Rev32.7 Local becomes 3270 and Rev32.7.1 Test code becomes 3271.
     */
    String selectedRevisions[] = new String[4];
    /**
     * These three arrays hold the local hex file name, the display label and the test-code flag
     * for each matching file found in the Download folder. They are indexed by ESC and then by
     * discovery order, and have room for 100 matching files per ESC.
     */
    String firmwareFileNames[][] = new String [4][100];
    String revisionLabels[][] = new String [4][100];
    boolean testCodeFlags[][] = new boolean [4][100];
    /**
     * Scratch slot that each caller sets from keyTable immediately before calling decryptBlock.
     * Because it is static and shared, every use reassigns it rather than relying on an earlier
     * value.
     */
    private static int keyIndex;
    /**
     * Three rows of four 32-bit words. Row 0 feeds decryptBlock, row 1 the encrypting branch of
     * encryptBlock, and row 2 its other branch. The table is static but is filled only in
     * onCreate, so the static crypto helpers give correct results only after an instance of this
     * activity has been created.
     */
    private static int keyTable[][] = new int[3][4];

    @Override
    public void onBackPressed() {
        // The back key is ignored while a fetch or flash runs, so the activity is not closed under
        // a background task that still updates its views and talks to the ESC.
        if (flashInProgress == false)
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((android.view.WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Pixels are converted to dp by dividing by the density. For example, 1080 pixels at
        // density 3.0 gives 360 dp. The cast drops any fraction.
        screenWidthDp = (int)(outMetrics.widthPixels / density);

        applyLayoutWidth(screenWidthDp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        Toolbar atoolbar = (Toolbar)findViewById(R.id.Flash_Toolbar);
        // This is one of twelve keyTable assignments spread through onCreate. All of them must
        // have run before decryptString, decryptBlock or encryptBlock are used by the tasks
        // started later from this activity.
        keyTable[1][1] = 835001905;
        setSupportActionBar(atoolbar);
        atoolbar.setTitle("SolbeTo_32 Flash");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        keyTable[0][3] = -287946245;
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar's up arrow closes the activity directly and does not check flashInProgress.
        // While the window is flagged not touchable during a fetch or flash, the tap cannot reach
        // it.
        atoolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { finish(); }
        });
        // Each adapter starts empty. loadRevisionSpinners fills them before attaching them to
        // their spinners.
        esc0RevAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item_blue);
        esc1RevAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item_blue);
        keyTable[1][3] = -1563671391;
        esc2RevAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item_blue);
        esc3RevAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item_blue);
        keyTable[2][0] = 268858818;

        findViewById(R.id.Flash_Text).setVisibility(View.INVISIBLE);
        findViewById(R.id.Flash_Divider0).setVisibility(View.VISIBLE);
        findViewById(R.id.Flash_ESCs).setVisibility(View.VISIBLE);

        Display display = ((android.view.WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        keyTable[0][0] = 427228009;
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        screenWidthDp = (int)(outMetrics.widthPixels / density);

        // Applies the margins for the width just measured. The same call repeats in
        // onConfigurationChanged after rotation or resizing.
        applyLayoutWidth(screenWidthDp);
        keyTable[1][2] = 522466897;
        keyTable[1][0] = 848957409;
        findViewById(R.id.Flash_Flash).setOnClickListener(new FlashButtonListener());
        keyTable[2][1] = 1917160674;
        ((SwitchCompat)findViewById(R.id.Flash_Settings_Mode_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the label changes here. FlashButtonListener reads the switch state when
                // flashing starts and passes it to FlashTask, where true means the new firmware's
                // default settings replace the ESC's current ones.
                if (isChecked == false) {
                    ((TextView)findViewById(R.id.Flash_Settings_Mode_Text)).setText("Keep current settings");
                } else {
                    ((TextView)findViewById(R.id.Flash_Settings_Mode_Text)).setText("Use default settings");
                }
            }
        });

        // The progress bars stay hidden until FlashTask reports progress 0 for a row. That swaps
        // the row's current-revision text for its bar, and progress 100 swaps them back.
        findViewById(R.id.Flash_ESC0_Progress).setVisibility(View.INVISIBLE);
        keyTable[0][2] = 441034853;
        findViewById(R.id.Flash_ESC1_Progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.Flash_ESC2_Progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.Flash_ESC3_Progress).setVisibility(View.INVISIBLE);
        keyTable[2][2] = -748797337;

        ((CheckBox)findViewById(R.id.Flash_ESC_Sel0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking a box runs enableEscRow, which calls setChecked(true) on the same box
                // again. CompoundButton only notifies listeners on an actual change, so this does
                // not loop. The same holds for disableEscRow and setChecked(false).
                if (isChecked) {
                    enableEscRow(0);
                } else {
                    disableEscRow(0);
                }
            }
        });


        ((CheckBox)findViewById(R.id.Flash_ESC_Sel1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableEscRow(1);
                } else {
                    disableEscRow(1);
                }
            }
        });

        ((CheckBox)findViewById(R.id.Flash_ESC_Sel2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableEscRow(2);
                } else {
                    disableEscRow(2);
                }
            }
        });

        ((CheckBox)findViewById(R.id.Flash_ESC_Sel3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableEscRow(3);
                } else {
                    disableEscRow(3);
                }
            }
        });

        keyTable[0][1] = -95193195;
        keyTable[2][3] = -1401242547;
        // In multi-ESC mode a row is usable only when MainActivity marks that ESC both selected
        // and flagged. Other rows are greyed out and their select boxes hidden, so only usable
        // rows can be toggled by the user.
        if (MainActivity.multiEscMode) {
            if (MainActivity.escSelected[0] && MainActivity.escFlags[0]) {
                enableEscRow(0);
            } else {
                disableEscRow(0);
                hideEscSelector(0);
            }

            if (MainActivity.escSelected[1] && MainActivity.escFlags[1]) {
                enableEscRow(1);
            } else {
                disableEscRow(1);
                hideEscSelector(1);
            }

            if (MainActivity.escSelected[2] && MainActivity.escFlags[2]) {
                enableEscRow(2);
            } else {
                disableEscRow(2);
                hideEscSelector(2);
            }

            if (MainActivity.escSelected[3] && MainActivity.escFlags[3]) {
                enableEscRow(3);
            } else {
                disableEscRow(3);
                hideEscSelector(3);
            }
        } else {
            // With a single ESC only row 0 can be active, and its checkbox is disabled so the user
            // cannot deselect it. Rows 1 to 3 are greyed out and their checkboxes hidden.
            if (MainActivity.escFlags[0]) {
                enableEscRow(0);
            } else {
                disableEscRow(0);
            }
            // disable and uncheck "select" checkboxes
            findViewById(R.id.Flash_ESC_Sel0).setEnabled(false);

            disableEscRow(1);
            disableEscRow(2);
            disableEscRow(3);

            hideEscSelector(1);
            hideEscSelector(2);
            hideEscSelector(3);
        }
        // disable flash button until the available revisions have been loaded
        findViewById(R.id.Flash_Flash).setEnabled(false);

        // Local hex files are read from external storage, so loading waits for the read
        // permission. Request code 7 is matched in onRequestPermissionsResult, which loads the
        // spinners once permission is granted and closes the activity otherwise.
        if (ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
            }
            // Returns without loading, so the spinners are filled only from
            // onRequestPermissionsResult. The flash button stays disabled in the meantime.
            return;
        }

        // The permission is already held, so the local and online revision lists are loaded at
        // once.
        loadRevisionSpinners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 7:
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so a value of 0 or more
                // means the first requested permission was granted. A denial, or an empty result
                // from an interrupted request, closes the activity because no local firmware could
                // be read.
                if (grantResults.length > 0 && grantResults[0] >= 0) {
                    loadRevisionSpinners();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Fills each row's spinner from hex files in the Download folder, then starts
     * RevisionFetchTask to add server revisions on top. A file matches an ESC when its name starts
     * with that ESC's name followed directly by _Multi_. Rows that are not usable, or have no
     * matching files, get the placeholder entry, so every adapter holds at least one item.
     */
    private void loadRevisionSpinners() {
        String fileName;
        String localFwPath = Environment.getExternalStorageDirectory().toString() + "/Download";
        File file = new File(localFwPath);
        File[] fileList;

        // Cleared first so the ESC 0 listener installed below ignores the setSelection calls this
        // method makes. It is set again in RevisionFetchTask.onPostExecute.
        revisionsLoaded = false;
        ((Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // After loading, picking a revision for ESC 0 in multi mode moves every other row
                // with the same ESC name to the same position, so identical ESCs get the same
                // firmware by default. Matching by position relies on those rows holding the same
                // list, which RevisionFetchTask produces by copying ESC 0's adapter.
                if (revisionsLoaded && MainActivity.multiEscMode) {
                    if (MainActivity.getEscName(MainActivity.escSettings[1]).equals(MainActivity.getEscName(MainActivity.escSettings[0])))
                        ((Spinner)findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).setSelection(((Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                    if (MainActivity.getEscName(MainActivity.escSettings[2]).equals(MainActivity.getEscName(MainActivity.escSettings[0])))
                        ((Spinner)findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).setSelection(((Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                    if (MainActivity.getEscName(MainActivity.escSettings[3]).equals(MainActivity.getEscName(MainActivity.escSettings[0])))
                        ((Spinner)findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).setSelection(((Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // listFiles returns null when the folder is missing or cannot be read. The null checks
        // below then leave the row with only the placeholder entry.
        fileList = file.listFiles();
        if (MainActivity.multiEscMode) {
            for (int escNbr = 0; escNbr < 4; escNbr++) {
                int revisionCount = 0;
                String localEscName = MainActivity.getEscName(MainActivity.escSettings[escNbr]);
                if (MainActivity.escFlags[escNbr] && MainActivity.escSelected[escNbr]) {
                    // find all local Multi hex files for this ESC
                    if (fileList != null) {
                        for (int i = 0; i < fileList.length; i++) {
                            fileName = fileList[i].getName();
                            if (fileName.endsWith(".Hex")) {
                                // indexOf(name) == 0 requires the ESC name as a prefix, and the
                                // _Multi_ check requires that suffix to start right after it. A
                                // file for a longer ESC name that merely shares the prefix
                                // therefore does not match.
                                if (fileName.indexOf(localEscName) == 0 && (fileName.indexOf("_Multi_") == (localEscName.length()))) {
                                    firmwareFileNames[escNbr][revisionCount] = fileName;

                                    // Takes the five characters after the name and the seven
                                    // characters of _Multi_. For ABC_Multi_32_7.Hex that is 32_7.,
                                    // which becomes 32.7 once the dot is dropped and the
                                    // underscore turned into a dot. For ABC_Multi_32_71.Hex it is
                                    // 32_71, which becomes 32.71.
                                    revisionLabels[escNbr][revisionCount] = fileName.substring(localEscName.length() + 7, localEscName.length() + 7 + 5);
                                    revisionLabels[escNbr][revisionCount] = revisionLabels[escNbr][revisionCount].replace(".", "");
                                    revisionLabels[escNbr][revisionCount] = revisionLabels[escNbr][revisionCount].replace("_", ".");
                                    // a five character revision is test code, shown as x.y.z
                                    if (revisionLabels[escNbr][revisionCount].length() == 5) {
                                        // Splits the last digit off as a third part, so 32.71 is
                                        // shown as 32.7.1 and flagged as test code. A
                                        // four-character label such as 32.7 stays a release
                                        // revision.
                                        revisionLabels[escNbr][revisionCount] = revisionLabels[escNbr][revisionCount].substring(0, 4) + "." + revisionLabels[escNbr][revisionCount].substring(4, 5);
                                        testCodeFlags[escNbr][revisionCount] = true;
                                    } else {
                                        testCodeFlags[escNbr][revisionCount] = false;
                                    }
                                    // Labels end up as Rev32.7 or Rev32.7.1. FlashButtonListener
                                    // later strips the Rev32. prefix and the Local and test code
                                    // suffixes to rebuild the matching file name.
                                    revisionLabels[escNbr][revisionCount] = "Rev" + revisionLabels[escNbr][revisionCount];
                                    revisionCount++;
                                }
                            }
                        }
                    }

                    if (escNbr == 0) esc0RevAdapter.clear();
                    else if (escNbr == 1) esc1RevAdapter.clear();
                    else if (escNbr == 2) esc2RevAdapter.clear();
                    else esc3RevAdapter.clear();
                    // Release entries get the suffix Local and test entries Local test code.
                    // FirmwareLoadTask later uses the word Local to tell a file in the Download
                    // folder from one on the server.
                    if (revisionCount > 0) {
                        int testCodeCount = 0;
                        for (int index = 0; index < revisionCount; index++) {
                            // release revision
                            if (testCodeFlags[escNbr][index] == false) {
                                if (escNbr == 0) esc0RevAdapter.add(revisionLabels[escNbr][index] + " Local");
                                else if (escNbr == 1) esc1RevAdapter.add(revisionLabels[escNbr][index] + " Local");
                                else if (escNbr == 2) esc2RevAdapter.add(revisionLabels[escNbr][index] + " Local");
                                else esc3RevAdapter.add(revisionLabels[escNbr][index] + " Local");
                            } else {
                                if (escNbr == 0) esc0RevAdapter.add(revisionLabels[escNbr][index] + " Local test code");
                                else if (escNbr == 1) esc1RevAdapter.add(revisionLabels[escNbr][index] + " Local test code");
                                else if (escNbr == 2) esc2RevAdapter.add(revisionLabels[escNbr][index] + " Local test code");
                                else esc3RevAdapter.add(revisionLabels[escNbr][index] + " Local test code");
                                testCodeCount++;
                            }
                        }
                        // preselect the first release revision, or the last entry if there is only test code
                        if (testCodeCount >= revisionCount) {
                            // revisionCount now becomes the spinner position to select. With only
                            // test code, for example three test files, it becomes 2, the last
                            // entry. Otherwise it becomes the number of test entries, for example
                            // 1 with one test file and two release files. The position is computed
                            // before the descending sort below, so it lands on the first release
                            // entry when every test label sorts ahead of every release label.
                            revisionCount--;
                        } else {
                            revisionCount = testCodeCount;
                        }
                    } else {
                        // With no local files the placeholder is the only item, and position 0
                        // selects it.
                        if (escNbr == 0) esc0RevAdapter.add("No codes found");
                        else if (escNbr == 1) esc1RevAdapter.add("No codes found");
                        else if (escNbr == 2) esc2RevAdapter.add("No codes found");
                        else esc3RevAdapter.add("No codes found");
                        revisionCount = 0;
                    }
                } else {
                    // Rows that are not usable still get the placeholder, so later getItem(0)
                    // checks never meet an empty adapter.
                    if (escNbr == 0) esc0RevAdapter.clear();
                    else if (escNbr == 1) esc1RevAdapter.clear();
                    else if (escNbr == 2) esc2RevAdapter.clear();
                    else esc3RevAdapter.clear();
                    if (escNbr == 0) esc0RevAdapter.add("No codes found");
                    else if (escNbr == 1) esc1RevAdapter.add("No codes found");
                    else if (escNbr == 2) esc2RevAdapter.add("No codes found");
                    else esc3RevAdapter.add("No codes found");

                    revisionCount = 0;
                }

                // sort descending so that the latest revisions come first
                if (escNbr == 0)
                    esc0RevAdapter.sort(new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            // Plain string comparison, reversed. A test label sorts before the
                            // release of the same version because, after Rev32.7, the test label
                            // continues with a dot, which is greater than the space in Rev32.7
                            // Local.
                            return s2.compareTo(s1);
                        }
                    });
                else if (escNbr == 1)
                    esc1RevAdapter.sort(new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s2.compareTo(s1);
                        }
                    });
                else if (escNbr == 2)
                    esc2RevAdapter.sort(new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s2.compareTo(s1);
                        }
                    });
                else
                    esc3RevAdapter.sort(new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s2.compareTo(s1);
                        }
                    });

                // Attaches the adapter and selects the position computed above. Any selection
                // event this raises for ESC 0 is ignored, because revisionsLoaded is still false.
                if (escNbr == 0) {
                    Spinner spinner = (Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner);
                    esc0RevAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
                    spinner.setAdapter(esc0RevAdapter);
                    ((Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).setSelection(revisionCount);
                } else if (escNbr == 1) {
                    Spinner spinner = (Spinner)findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner);
                    esc1RevAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
                    spinner.setAdapter(esc1RevAdapter);
                    ((Spinner)findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).setSelection(revisionCount);
                } else if (escNbr == 2) {
                    Spinner spinner = (Spinner)findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner);
                    esc2RevAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
                    spinner.setAdapter(esc2RevAdapter);
                    ((Spinner)findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).setSelection(revisionCount);
                } else {
                    Spinner spinner = (Spinner)findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner);
                    esc3RevAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
                    spinner.setAdapter(esc3RevAdapter);
                    ((Spinner)findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).setSelection(revisionCount);
                }
            }
        } else {
            // Same scan, labelling and preselection as the multi branch, limited to ESC 0 and only
            // when MainActivity flags that ESC.
            int revisionCount = 0;
            String localEscName = MainActivity.getEscName(MainActivity.escSettings[0]);

            if (MainActivity.escFlags[0]) {
                // find all local Multi hex files for this ESC
                if (fileList != null) {
                    for (int i = 0; i < fileList.length; i++) {
                        fileName =  fileList[i].getName();
                        if (fileName.endsWith(".Hex")) {
                            if (fileName.indexOf(localEscName) == 0 && (fileName.indexOf("_Multi_") == (localEscName.length()))) {
                                firmwareFileNames[0][revisionCount] = fileName;
                                revisionLabels[0][revisionCount] = fileName.substring(localEscName.length() + 7, localEscName.length() + 7 + 5);
                                revisionLabels[0][revisionCount] = revisionLabels[0][revisionCount].replace(".", "");
                                revisionLabels[0][revisionCount] = revisionLabels[0][revisionCount].replace("_", ".");
                                // a five character revision is test code, shown as x.y.z
                                if (revisionLabels[0][revisionCount].length() == 5) {
                                    revisionLabels[0][revisionCount] = revisionLabels[0][revisionCount].substring(0, 4) + "." + revisionLabels[0][revisionCount].substring(4, 5);
                                    testCodeFlags[0][revisionCount] = true;
                                } else {
                                    testCodeFlags[0][revisionCount] = false;
                                }
                                revisionLabels[0][revisionCount] = "Rev" + revisionLabels[0][revisionCount];
                                revisionCount++;
                            }
                        }
                    }
                }

                esc0RevAdapter.clear();
                if (revisionCount > 0) {
                    int testCodeCount = 0;
                    for (int index = 0; index < revisionCount; index++) {
                        // release revision
                        if (testCodeFlags[0][index] == false) {
                            esc0RevAdapter.add(revisionLabels[0][index] + " Local");
                        } else {
                            esc0RevAdapter.add(revisionLabels[0][index] + " Local test code");
                            testCodeCount++;
                        }
                    }
                    // preselect the first release revision, or the last entry if there is only test code
                    if (testCodeCount >= revisionCount) {
                        revisionCount--;
                    } else {
                        revisionCount = testCodeCount;
                    }
                } else {
                    esc0RevAdapter.add("No codes found");
                    revisionCount = 0;
                }
            } else {
                esc0RevAdapter.clear();
                esc0RevAdapter.add("No codes found");
                revisionCount = 0;
            }

            // sort descending so that the latest revisions come first
            esc0RevAdapter.sort(new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s2.compareTo(s1);
                }
            });
            Spinner spinner = (Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner);
            esc0RevAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
            spinner.setAdapter(esc0RevAdapter);
            ((Spinner)findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).setSelection(revisionCount);
        }

        Toast.makeText(this, "Finding available online FW", Toast.LENGTH_SHORT).show();

        (new RevisionFetchTask()).execute();

        // The window ignores touches and the orientation stays locked until
        // RevisionFetchTask.onPostExecute undoes both. Setting them after execute is fine, because
        // onPostExecute runs later on this same main thread and cannot run before this method
        // returns.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        flashInProgress = true;
    }

    /**
     * Centres the 350 dp wide ESC block horizontally by giving it a start margin of half the width
     * minus 175 dp, converted to pixels. For 400 dp at density 2.0 that is (200 - 175) * 2 = 50
     * pixels. A width under 350 dp only produces a warning dialog, and the margins are still
     * applied.
     */
    private void applyLayoutWidth(int widthDp) {
        int specifiedWidthDp;
        float density = getResources().getDisplayMetrics().density;
        specifiedWidthDp = widthDp;

        if (specifiedWidthDp < 350) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle("Warning");
            dlgAlert.setMessage("Screen width is too small");
            dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
            dlgAlert.create().show();
        }

        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) findViewById(R.id.Flash_Divider0).getLayoutParams();
        // widthDp / 2 is integer division, so 361 dp gives 180 - 175 = 5 dp before scaling. The
        // divider above and the ESC block below share this margin so that they line up.
        params.setMarginStart((int)(((specifiedWidthDp / 2) - 175) * density));
        params.topMargin = (int)(10 * density);
        findViewById(R.id.Flash_Divider0).setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) findViewById(R.id.Flash_ESCs).getLayoutParams();
        params.setMarginStart((int)(((specifiedWidthDp / 2) - 175) * density));
        params.topMargin = (int)(10 * density);
        findViewById(R.id.Flash_ESCs).setLayoutParams(params);
    }

    /**
     * Hides only the select checkbox. The row's text colour and spinner are handled by
     * disableEscRow, which callers run first.
     */
    private void hideEscSelector(int escNbr) {
        if (escNbr == 0) findViewById(R.id.Flash_ESC_Sel0).setVisibility(View.INVISIBLE);
        if (escNbr == 1) findViewById(R.id.Flash_ESC_Sel1).setVisibility(View.INVISIBLE);
        if (escNbr == 2) findViewById(R.id.Flash_ESC_Sel2).setVisibility(View.INVISIBLE);
        if (escNbr == 3) findViewById(R.id.Flash_ESC_Sel3).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a row as active: black text, a visible spinner, a checked box, and the ESC's name and
     * current revision read from MainActivity. escNbr must be a valid index into MainActivity's
     * per-ESC arrays. Values outside 0 to 3 change nothing.
     */
    private void enableEscRow(int escNbr) {
        if (escNbr == 0) {
            ((TextView)findViewById(R.id.Flash_ESC0_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC0_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC0_Current_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC0_Flash_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner).setVisibility(View.VISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel0)).setChecked(true);
            ((TextView)findViewById(R.id.Flash_ESC0_Signature)).setText(MainActivity.getEscName(MainActivity.escSettings[0]));
            ((TextView)findViewById(R.id.Flash_ESC0_Current_Rev)).setText(MainActivity.getRevisionText(0));
        }
        if (escNbr == 1) {
            ((TextView)findViewById(R.id.Flash_ESC1_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC1_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC1_Current_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC1_Flash_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner).setVisibility(View.VISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel1)).setChecked(true);
            ((TextView)findViewById(R.id.Flash_ESC1_Signature)).setText(MainActivity.getEscName(MainActivity.escSettings[1]));
            ((TextView)findViewById(R.id.Flash_ESC1_Current_Rev)).setText(MainActivity.getRevisionText(1));
        }
        if (escNbr == 2) {
            ((TextView)findViewById(R.id.Flash_ESC2_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC2_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC2_Current_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC2_Flash_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner).setVisibility(View.VISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel2)).setChecked(true);
            ((TextView)findViewById(R.id.Flash_ESC2_Signature)).setText(MainActivity.getEscName(MainActivity.escSettings[2]));
            ((TextView)findViewById(R.id.Flash_ESC2_Current_Rev)).setText(MainActivity.getRevisionText(2));
        }
        if (escNbr == 3) {
            ((TextView)findViewById(R.id.Flash_ESC3_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC3_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC3_Current_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.Flash_ESC3_Flash_Text)).setTextColor(getResources().getColor(R.color.colorBlack));
            findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner).setVisibility(View.VISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel3)).setChecked(true);
            ((TextView)findViewById(R.id.Flash_ESC3_Signature)).setText(MainActivity.getEscName(MainActivity.escSettings[3]));
            ((TextView)findViewById(R.id.Flash_ESC3_Current_Rev)).setText(MainActivity.getRevisionText(3));
        }
    }

    /**
     * Greys the row out, hides its spinner and unchecks its box. The name and revision texts keep
     * whatever they showed before.
     */
    private void disableEscRow(int escNbr) {
        if (escNbr == 0) {
            ((TextView)findViewById(R.id.Flash_ESC0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC0_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC0_Current_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC0_Flash_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner).setVisibility(View.INVISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel0)).setChecked(false);
        }
        if (escNbr == 1) {
            ((TextView)findViewById(R.id.Flash_ESC1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC1_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC1_Current_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC1_Flash_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner).setVisibility(View.INVISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel1)).setChecked(false);
        }
        if (escNbr == 2) {
            ((TextView)findViewById(R.id.Flash_ESC2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC2_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC2_Current_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC2_Flash_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner).setVisibility(View.INVISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel2)).setChecked(false);
        }
        if (escNbr == 3) {
            ((TextView)findViewById(R.id.Flash_ESC3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC3_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC3_Current_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Flash_ESC3_Flash_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner).setVisibility(View.INVISIBLE);
            ((CheckBox)findViewById(R.id.Flash_ESC_Sel3)).setChecked(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public class FirmwareLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Loads one image per selected ESC into firmwareImages. Each entry of urls is a file name
         * built by FlashButtonListener, such as ABC_Multi_32_7 Local.Hex. The word Local selects
         * the Download folder, and anything else selects the server. A failure clears that ESC's
         * escSelected entry so FlashTask skips it, and only the last error message is kept for the
         * dialog.
         */
        protected String doInBackground(String... urls) {
            String returnString = "";
            InputStream is = null;
            for (int index = 0; index < 4; index++) {
                String baseURL;
                int index2;
                int responseCode;

                for (index2 = 0; index2 < 65536; index2++) {
                    // Every image is reset to 0xFF, including those of unselected ESCs, so no
                    // stale bytes from a previous run remain.
                    firmwareImages[index][index2] = (byte)0xFF;
                }

                if (escSelected[index]) {
                    // Removing Local, test code and the spaces turns ABC_Multi_32_71 Local test
                    // code.Hex back into ABC_Multi_32_71.Hex, the name loadRevisionSpinners found.
                    if (urls[index].contains("Local")) {
                        urls[index] = urls[index].replace("Local", "");
                        urls[index] = urls[index].replace("test code", "");
                        urls[index] = urls[index].replace("Test code", "");
                        urls[index] = urls[index].replace(" ", "");
                        baseURL = Environment.getExternalStorageDirectory().toString() + "/Download/" + urls[index];
                        File file = new File(baseURL);
                        try {
                            is = new FileInputStream(file);
                        } catch (IOException e) {
                            escSelected[index] = false;
                            returnString = "Unable to open firmware file for ESC " + (index + 1);
                        }
                    } else {
                        // Server names are cleaned the same way. ABC_Multi_32_71 Test code.Hex
                        // becomes ABC_Multi_32_71.Hex, the name RevisionFetchTask probed and
                        // found.
                        urls[index] = urls[index].replace("test code", "");
                        urls[index] = urls[index].replace("Test code", "");
                        urls[index] = urls[index].replace(" ", "");
                        // The server base address is stored encrypted and decoded at run time
                        // through decryptString, which needs keyTable to have been filled by
                        // onCreate.
                        baseURL = FlashActivity.decryptString("a88gpN7K9jXF1JgVTC4svCF7nWkYmD1M+wRwFgxSIShME123HZ9HnNTCI8q+uauu");
                        baseURL = baseURL.replace(" ", "");
                        try {
                            HttpsURLConnection connection = (HttpsURLConnection) (new URL(baseURL + "/" + urls[index])).openConnection();
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);
                            connection.connect();
                            responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                is = connection.getInputStream();
                            } else {
                                connection.disconnect();
                                // A non-200 answer stops the whole load: this ESC and all later
                                // ones are deselected and the method returns at once, so later
                                // images are not fetched.
                                for (; index < 4; index++) escSelected[index] = false;
                                return "Server not responding with OK";
                            }
                        } catch (java.lang.Exception e) {
                            escSelected[index] = false;
                            returnString = "Unable to open firmware file for ESC " + (index + 1);
                        }
                    }

                    // Called for both sources with the stream just opened. readHexFirmware closes
                    // that stream itself after reading it, whether or not parsing succeeds.
                    if (readHexFirmware(is, index) == false) {
                        escSelected[index] = false;
                        returnString = "Failed to read firmware file for ESC " + (index + 1);
                    }
                }
            }
            return returnString;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Only reports the error. It does not restore touches or the orientation;
         * FlashTask.onPostExecute does that after the flash that runs next.
         */
        protected void onPostExecute(String result) {
            if (result != "") {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FlashActivity.this);
                dlgAlert.setTitle("Error");
                dlgAlert.setMessage(result);
                dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
                dlgAlert.create().show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    protected class FlashButtonListener implements View.OnClickListener {
        /**
         * Loop counters are kept as fields. codeNames holds the file name built for each selected
         * ESC and is handed to FirmwareLoadTask as its urls array, which that task edits in place.
         */
        int byteIndex, escIndex;
        String codeNames[] = new String[4];

        @Override
        public void onClick(View v) {
            MainActivity.activityReady = true;
            ((ProgressBar)findViewById(R.id.Flash_ESC0_Progress)).setProgress(0);
            ((ProgressBar)findViewById(R.id.Flash_ESC1_Progress)).setProgress(0);
            ((ProgressBar)findViewById(R.id.Flash_ESC2_Progress)).setProgress(0);
            ((ProgressBar)findViewById(R.id.Flash_ESC3_Progress)).setProgress(0);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            flashInProgress = true;

            // Every image is reset to 0xFF and every ESC deselected first, so an ESC from an
            // earlier run is flashed again only if its box is checked now.
            for (escIndex = 0; escIndex < 4; escIndex++) {
                for (byteIndex = 0; byteIndex < 65536; byteIndex++) {
                    firmwareImages[escIndex][byteIndex] = (byte)0xFF;
                }

                escSelected[escIndex] = false;
                if ((escIndex == 0 && ((CheckBox)findViewById(R.id.Flash_ESC_Sel0)).isChecked()) ||
                     (escIndex == 1 && ((CheckBox)findViewById(R.id.Flash_ESC_Sel1)).isChecked()) ||
                     (escIndex == 2 && ((CheckBox)findViewById(R.id.Flash_ESC_Sel2)).isChecked()) ||
                     (escIndex == 3 && ((CheckBox)findViewById(R.id.Flash_ESC_Sel3)).isChecked())) {
                    escSelected[escIndex] = true;

                    // A null label means there is no code for this ESC. The ESC is then deselected
                    // and an error dialog is shown, while other ESCs continue.
                    if ((escIndex == 0 && esc0RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition()) != null) ||
                        (escIndex == 1 && esc1RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).getSelectedItemPosition()) != null) ||
                        (escIndex == 2 && esc2RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).getSelectedItemPosition()) != null) ||
                        (escIndex == 3 && esc3RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).getSelectedItemPosition()) != null)
                        ) {
                        if (escIndex == 0)
                            selectedRevisions[escIndex] = esc0RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                        else if (escIndex == 1)
                            selectedRevisions[escIndex] = esc1RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).getSelectedItemPosition());
                        else if (escIndex == 2)
                            selectedRevisions[escIndex] = esc2RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).getSelectedItemPosition());
                        else if (escIndex == 3)
                            selectedRevisions[escIndex] = esc3RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).getSelectedItemPosition());

                        // Turns the label into the digits sent as tv by validateSerial. Rev32.7
                        // Local loses Rev, the suffix, the dots and spaces, giving 327, which is
                        // padded below to 3270. Rev32.7.1 Test code gives 3271.
                        selectedRevisions[escIndex] = selectedRevisions[escIndex].substring(3);
                        selectedRevisions[escIndex] = selectedRevisions[escIndex].replace("Local", "");
                        selectedRevisions[escIndex] = selectedRevisions[escIndex].replace("Test code", "");
                        selectedRevisions[escIndex] = selectedRevisions[escIndex].replace("test code", "");
                        selectedRevisions[escIndex] = selectedRevisions[escIndex].replace(".", "");
                        selectedRevisions[escIndex] = selectedRevisions[escIndex].replace(" ", "");

                        if (selectedRevisions[escIndex].length() == 3) {
                            selectedRevisions[escIndex] += "0";
                        }

                        if (escIndex == 0)
                            codeNames[0] = esc0RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                        else if (escIndex == 1)
                            codeNames[1] = esc1RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).getSelectedItemPosition());
                        else if (escIndex == 2)
                            codeNames[2] = esc2RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).getSelectedItemPosition());
                        else if (escIndex == 3)
                            codeNames[3] = esc3RevAdapter.getItem(((Spinner) findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).getSelectedItemPosition());
                        // Drops Rev32. and the dots, so Rev32.7.1 Test code becomes 71 Test code.
                        // For an ESC named ABC this gives ABC_Multi_32_71 Test code.Hex, and
                        // FirmwareLoadTask strips the suffix and spaces later.
                        codeNames[escIndex] = codeNames[escIndex].substring(6);
                        codeNames[escIndex] = codeNames[escIndex].replace(".", "");
                        codeNames[escIndex] = MainActivity.getEscName(MainActivity.escSettings[escIndex]) + "_Multi_32" + "_" +  codeNames[escIndex] + ".Hex";
                    } else {
                        escSelected[escIndex] = false;
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FlashActivity.this);
                        dlgAlert.setTitle("Error");
                        dlgAlert.setMessage("No code available for ESC " + escIndex);
                        dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
                        dlgAlert.create().show();
                    }
                }
            }

            // When nothing is selected the touch block and orientation lock are lifted at once.
            // Otherwise FirmwareLoadTask and FlashTask are started with execute, which on
            // AsyncTask's default serial executor runs them one after the other, so every image is
            // parsed before FlashTask begins.
            if (!escSelected[0] && !escSelected[1] && !escSelected[2] && !escSelected[3]) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                flashInProgress = false;
            } else {
                (new FirmwareLoadTask()).execute(codeNames);
                (new FlashTask()).execute(((SwitchCompat)findViewById(R.id.Flash_Settings_Mode_Switch)).isChecked());
                // The button stays disabled after this. FlashTask.onPostExecute enables it again
                // only when every ESC it handled succeeded.
                findViewById(R.id.Flash_Flash).setEnabled(false);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                flashInProgress = true;
            }
        }
    }

    /**
     * Programs each selected ESC in turn on a background thread and reports progress as (value,
     * ESC) pairs: 0 starts a row, values below 100 move its bar, and 100 finishes it. Each failing
     * step sets returnString, after which the remaining steps for that ESC and all later ESCs are
     * skipped. values[0] is the settings switch, and true means the new firmware's defaults
     * replace the current settings.
     */
    public class FlashTask extends AsyncTask<Boolean, Integer, String> {
        @Override
        protected String doInBackground(Boolean... values) {
            // payloadBytes holds one page on its way to the ESC, and later the settings page being
            // decoded. altPayloadBytes holds the activation record before it is spread out and
            // encrypted.
            byte payloadBytes[] = new byte[256];
            byte altPayloadBytes[] = new byte[256];
            boolean flag;
            int pageWriteSize = 256, pageAddress;
            int endAddress, startAddress;
            // The serial number as read before flashing. It is used for the check after reading
            // settings and for building the activation record.
            byte serialBackup[][] = new byte[4][16];
            int progress;
            // One-hot ESC mask passed to the EscProtocol calls, so each call addresses only the
            // ESC being flashed. It is cleared at the start of every loop pass.
            Boolean selectedESCs[] = new Boolean[4];
            String returnString = "";
            Random rand = new Random();

            // Failure flags are reset for all four ESCs, so onPostExecute only sees failures from
            // this run.
            MainActivity.escFailed[0] = false;
            MainActivity.escFailed[1] = false;
            MainActivity.escFailed[2] = false;
            MainActivity.escFailed[3] = false;

            if (MainActivity.multiEscMode) {
                for (int index = 0; index < 4; index++) {
                    flag = true;
                    selectedESCs[0] = false;
                    selectedESCs[1] = false;
                    selectedESCs[2] = false;
                    selectedESCs[3] = false;

                    // An ESC is flashed only when no earlier ESC failed, MainActivity marks it
                    // selected and flagged, and its image loaded. Once returnString is set, the
                    // remaining ESCs are passed over.
                    if (returnString == "" && MainActivity.escSelected[index] && MainActivity.escFlags[index]) {
                        if (escSelected[index]) {
                            // The server check uses selectedRevisions, which FlashButtonListener
                            // filled before this task was started.
                            returnString = validateSerial(index);
                            if (returnString == "") {
                                publishProgress(0, index);   // start programming ESC
                                selectedESCs[index] = true;

                                for (int index3 = 0; index3 < 16; index3++) {
                                    serialBackup[index][index3] = MainActivity.escSerialNumbers[index][index3];
                                }

                                // Reads this ESC's current settings and serial. If the serial now
                                // differs from the copy taken just before, a different ESC
                                // answered, and flashing stops with an error.
                                if (returnString == "" && EscProtocol.readEscSettings(selectedESCs, 1, false) == false)
                                    returnString = "Flashing failed. Error reading setup";
                                publishProgress(2, index);
                                for (int index3 = 0; index3 < 16; index3++) {
                                    if (serialBackup[index][index3] != MainActivity.escSerialNumbers[index][index3])
                                        returnString = "Flashing failed. Serial number has changed";
                                }

                                // Bytes 128 to 143 of the settings hold a 16-character name.
                                // Unless it already reads the invalid marker, it is replaced in
                                // the settings buffer by the failure marker, and the name to
                                // restore later becomes 16 spaces.
                                String page2Name = new String(MainActivity.escSettings[index], 128, 16);

                                if (page2Name.equals("*****INVALID****") == false) {
                                    for (int index3 = 0; index3 < 16; index3++) {
                                        MainActivity.escSettings[index][index3 + 128] = (byte) "**FLASH*FAILED**".charAt(index3);
                                    }
                                    page2Name = "                ";
                                }

                                if (returnString == "") {
                                    int status = 0;
                                    // Up to three attempts, 500 ms apart. Setting retries to 3
                                    // ends the loop after a success. Statuses 1, 2 and 3 map to
                                    // the messages below.
                                    for (int retries = 0; retries < 3; retries++) {
                                        status = EscProtocol.flashEscImage(selectedESCs, false, true, false, false);
                                        if (status == 0) {
                                            retries = 3;
                                        } else {
                                            SystemClock.sleep(500);
                                        }
                                    }
                                    if (status == 1) {
                                        returnString = "Flashing failed. Write settings failed";
                                    } else if (status == 2) {
                                        returnString = "Flashing failed. Write settings failed. Do read settings again";
                                    } else if (status == 3) {
                                        returnString = "Flashing failed. Write settings failed. Settings were not properly written";
                                    }
                                }

                                publishProgress(4, index);

                                if (returnString == "") {
                                    // readEscInfo is followed by up to three readEscVersions
                                    // attempts. Each failed attempt is followed by a pause and a
                                    // fresh readEscInfo, and a final failure is reported as an
                                    // erasing failure.
                                    flag = EscProtocol.readEscInfo(selectedESCs, true, true);

                                    for (int i2 = 0; i2 < 3; i2++) {
                                        flag = EscProtocol.readEscVersions(selectedESCs);

                                        if (flag) {
                                            i2 = 3;
                                        } else {
                                            SystemClock.sleep(500);
                                            EscProtocol.readEscInfo(selectedESCs, true, true);
                                        }
                                    }
                                    if (!flag)
                                        returnString = "Flash erasing failed";
                                }

                                if (returnString == "") {
                                    flag = EscProtocol.readEscInfo(selectedESCs, true, false);
                                    // Progress starts at 16 when the settings address is 63488 and
                                    // at 8 otherwise, and it is published divided by 4 or by 2.
                                    // Both scales stay below 50 in this pass, and the next pass
                                    // starts at 50 and runs toward 100.
                                    if (MainActivity.settingsAddresses[index] == 63488) {
                                        progress = 16;
                                    } else {
                                        progress = 8;
                                    }
                                    // Walks 256-byte pages from the version address up to and
                                    // including the settings page. For device types 31, 47, 51, 52
                                    // and 53 the page at 10240 is moved to the end: reaching 10240
                                    // jumps to 10496, reaching the settings page writes 10240
                                    // instead, and afterwards the address is set to the settings
                                    // address so the next step leaves the loop. The order is
                                    // therefore 9984, 10496, up to the settings address minus 256,
                                    // then 10240.
                                    for (pageAddress = MainActivity.versionAddresses[index]; pageAddress <= MainActivity.settingsAddresses[index]; pageAddress += pageWriteSize) {
                                         if (MainActivity.deviceTypes2[index] == 31 || MainActivity.deviceTypes2[index] == 51 || MainActivity.deviceTypes2[index] == 52 || MainActivity.deviceTypes2[index] == 53 || MainActivity.deviceTypes2[index] == 47) {
                                             if (pageAddress == 10240) {
                                                 pageAddress = 10496;
                                             }
                                             if (pageAddress == MainActivity.settingsAddresses[index]) {
                                                 pageAddress = 10240;
                                             }
                                         }

                                        // endAddress serves here as an empty-page flag. It stays 1
                                        // when all 256 bytes are 0xFF, and such pages are not
                                        // sent.
                                        endAddress = 1;
                                        for (int i2 = 0; i2 < pageWriteSize; i2++) {
                                            payloadBytes[i2] = firmwareImages[index][(pageAddress + i2)];
                                            if (payloadBytes[i2] != (byte)0xFF) endAddress = 0;
                                        }
                                        // Once a page fails all three attempts, flag stays false,
                                        // no later page is written, and the pass ends with the
                                        // programming error.
                                        if (flag == true && endAddress != 1) {
                                            int i2;
                                            for (i2 = 1; i2 <= 3; i2++) {
                                                flag = EscProtocol.writeEscPayloadAlt(selectedESCs, pageAddress, pageWriteSize, payloadBytes);
                                                if (flag) {
                                                    i2 = 3;
                                                } else {
                                                    SystemClock.sleep(500);
                                                    EscProtocol.readEscInfo(selectedESCs, true, false);
                                                }
                                            }
                                        }

                                        // The checks against 200 and 100 keep the published value
                                        // below 50 for this pass.
                                        progress++;
                                        if (MainActivity.settingsAddresses[index] == 63488) {
                                            if (progress < 200) publishProgress(progress / 4, index);
                                        } else {
                                            if (progress < 100) publishProgress(progress / 2, index);
                                        }
                                        if ((MainActivity.deviceTypes2[index] == 31 || MainActivity.deviceTypes2[index] == 51 || MainActivity.deviceTypes2[index] == 52 || MainActivity.deviceTypes2[index] == 53 || MainActivity.deviceTypes2[index] == 47) && (pageAddress == 10240)) {
                                            pageAddress = MainActivity.settingsAddresses[index];
                                        }
                                    }
                                    if (flag == false)
                                        returnString = "Flash programming failed";
                                }
                                // A second pass over the same range, excluding the settings page
                                // and without the 10240 reordering, sends pages with
                                // writeEscPayload. A failure here is reported as a verify failure,
                                // and progress now runs from 50 upward.
                                if (returnString == "") {
                                    flag = EscProtocol.readEscInfo(selectedESCs, true, false);
                                    if (MainActivity.settingsAddresses[index] == 63488)
                                        progress = 200;
                                    else
                                        progress = 100;
                                    for (pageAddress = MainActivity.versionAddresses[index]; pageAddress < MainActivity.settingsAddresses[index]; pageAddress += pageWriteSize) {
                                        endAddress = 1;
                                        for (int i2 = 0; i2 < pageWriteSize; i2++) {
                                            payloadBytes[i2] = firmwareImages[index][(pageAddress + i2)];
                                            if (payloadBytes[i2] != (byte)0xFF) endAddress = 0;
                                        }
                                        if (flag == true && endAddress != 1) {
                                            int i2;
                                            for (i2 = 1; i2 <= 3; i2++) {
                                                flag = EscProtocol.writeEscPayload(selectedESCs, pageAddress, pageWriteSize, payloadBytes);
                                                if (flag) {
                                                    i2 = 3;
                                                } else {
                                                    SystemClock.sleep(500);
                                                    EscProtocol.readEscInfo(selectedESCs, true, false);
                                                }
                                            }
                                        }

                                        progress++;
                                        if (MainActivity.settingsAddresses[index] == 63488) {
                                            if (progress < 400) publishProgress(progress / 4, index);
                                        } else {
                                            if (progress < 200) publishProgress(progress / 2, index);
                                        }
                                    }
                                    if (flag == false) returnString = "Flash verify failed";
                                }

                                // decode the default settings page of the new firmware
                                for (int index2 = 0; index2 < 256; index2++) {
                                    // Takes the new firmware's 256-byte settings page straight
                                    // from the loaded image, at this ESC's settings address.
                                    payloadBytes[index2] = firmwareImages[index][MainActivity.settingsAddresses[index] + index2];
                                }
                                // MainActivity.decryptPage turns the stored page into plain bytes,
                                // keeping the same 256-byte layout that the packing loop below
                                // expects.
                                byte tmpBuffer[] = MainActivity.decryptPage(payloadBytes, index, payloadBytes.length, true);
                                // Each 8-byte group of the decoded page carries 2 leading bytes
                                // and 6 data bytes. This loop packs the data bytes together, with
                                // group g going to offset 6g; for example, the group at 8 moves
                                // bytes 10 to 15 to offsets 6 to 11. The 32 groups give the 192
                                // setting bytes used below, packed in place because the target
                                // never runs ahead of the source.
                                for (int index2 = 0; index2 < 256; index2 += 8) {
                                    for (int index3 = 0; index3 < 6; index3++)
                                        tmpBuffer[((index2 * 3) / 4) + index3] = tmpBuffer[index2 + index3 + 2];
                                }
                                // take the new default settings, or keep the current settings where possible
                                if (values[0] == true || MainActivity.escFlashed[index] == false) {
                                    // Defaults are also taken when MainActivity.escFlashed is
                                    // false for this ESC, so only an ESC that was previously
                                    // flashed successfully keeps its current settings.
                                    for (int index2 = 0; index2 < 192; index2++) {
                                        MainActivity.escSettings[index][index2] = tmpBuffer[index2];
                                    }
                                } else {
                                    /////////////////////////////////////////////////////
                                    // keep user settings, and update any new settings
                                    /////////////////////////////////////////////////////
                                    if (MainActivity.escSettings[index][2] <= 40 && tmpBuffer[2] >= 41) {
                                        MainActivity.escSettings[index][26] = tmpBuffer[26];
                                        MainActivity.escSettings[index][27] = tmpBuffer[27];
                                        MainActivity.escSettings[index][28] = tmpBuffer[28];
                                        MainActivity.escSettings[index][63] = tmpBuffer[63];
                                        for (int index2 = 0; index2 < 48; index2++)
                                            MainActivity.escSettings[index][144 + index2] = tmpBuffer[144 + index2];
                                    }
                                    if (MainActivity.escSettings[index][2] <= 41 && tmpBuffer[2] >= 42) {
                                        MainActivity.escSettings[index][29] = tmpBuffer[29];
                                        MainActivity.escSettings[index][30] = tmpBuffer[30];
                                    }
                                    if (MainActivity.escSettings[index][2] <= 42 && tmpBuffer[2] >= 43) {
                                        MainActivity.escSettings[index][31] = tmpBuffer[31];
                                    }
                                    if (MainActivity.escSettings[index][2] <= 43 && tmpBuffer[2] >= 44) {
                                        MainActivity.escSettings[index][54] = tmpBuffer[54];
                                        MainActivity.escSettings[index][55] = tmpBuffer[55];
                                    }
                                    if (MainActivity.escSettings[index][2] <= 44 && tmpBuffer[2] >= 45) {
                                        MainActivity.escSettings[index][32] = tmpBuffer[32];
                                        MainActivity.escSettings[index][33] = tmpBuffer[33];
                                        MainActivity.escSettings[index][62] = tmpBuffer[62];
                                    }
                                    if (MainActivity.escSettings[index][2] <= 45 && tmpBuffer[2] >= 46) {
                                        MainActivity.escSettings[index][34] = tmpBuffer[34];
                                        // Byte 34 taken from the defaults is raised to byte 5 if
                                        // it is lower, so the new value never falls below the
                                        // current byte 5.
                                        if (MainActivity.escSettings[index][34] < MainActivity.escSettings[index][5])
                                            MainActivity.escSettings[index][34] = MainActivity.escSettings[index][5];
                                    }
                                    // The following checks undo the steps above when the new
                                    // firmware's byte 2 is lower. Bytes it does not have are set
                                    // to 0xFF.
                                    if (MainActivity.escSettings[index][2] >= 46 && tmpBuffer[2] <= 45) {
                                        MainActivity.escSettings[index][34] = (byte)0xFF;
                                    }
                                    if (MainActivity.escSettings[index][2] >= 45 && tmpBuffer[2] <= 44) {
                                        MainActivity.escSettings[index][32] = (byte)0xFF;
                                        MainActivity.escSettings[index][33] = (byte)0xFF;
                                        MainActivity.escSettings[index][62] = (byte)0xFF;
                                    }
                                    if (MainActivity.escSettings[index][2] >= 44 && tmpBuffer[2] <= 43) {
                                        MainActivity.escSettings[index][54] = (byte)0xFF;
                                        MainActivity.escSettings[index][55] = (byte)0xFF;
                                    }
                                    if (MainActivity.escSettings[index][2] >= 43 && tmpBuffer[2] <= 42) {
                                        MainActivity.escSettings[index][31] = (byte)0xFF;
                                    }
                                    if (MainActivity.escSettings[index][2] >= 42 && tmpBuffer[2] <= 41) {
                                        MainActivity.escSettings[index][29] = (byte)0xFF;
                                        MainActivity.escSettings[index][30] = (byte)0xFF;
                                    }
                                    // This removal applies only when the new firmware's byte 2 is
                                    // exactly 40.
                                    if (MainActivity.escSettings[index][2] >= 41 && tmpBuffer[2] == 40) {
                                        MainActivity.escSettings[index][26] = (byte)0xFF;
                                        MainActivity.escSettings[index][27] = (byte)0xFF;
                                        MainActivity.escSettings[index][28] = (byte)0xFF;
                                        MainActivity.escSettings[index][63] = (byte)0xFF;
                                        for (int index2 = 0; index2 < 48; index2++)
                                            MainActivity.escSettings[index][144 + index2] = (byte)0xFF;
                                    }
                                    // The name bytes are restored from page2Name, which holds 16
                                    // spaces unless the old name was the invalid marker. Bytes 0
                                    // to 2 always come from the new image, so the stored revision
                                    // matches the firmware just written.
                                    for (int index2 = 0; index2 < 16; index2++) {
                                        MainActivity.escSettings[index][128 + index2] = (byte)page2Name.charAt(index2);
                                    }
                                    MainActivity.escSettings[index][0] = tmpBuffer[0];
                                    MainActivity.escSettings[index][1] = tmpBuffer[1];
                                    MainActivity.escSettings[index][2] = tmpBuffer[2];
                                }
                                //////////////////////////
                                // clear setting byte 49 for these ESC types
                                //////////////////////////
                                if ((MainActivity.getEscName(MainActivity.escSettings[index])).equals("Spedix_GS30A_V1_1") || (MainActivity.getEscName(MainActivity.escSettings[index])).equals("KS_SolbeTo_32_30A") || (MainActivity.getEscName(MainActivity.escSettings[index])).equals("KS_SolbeTo_32_40A")) {
                                    // In multi mode this clear runs whichever settings branch was
                                    // taken. The name is read from the settings just merged.
                                    MainActivity.escSettings[index][49] = 0;
                                }

                                if (returnString == "") {
                                    int i2, status = 0;
                                    for (i2 = 0; i2 < 3; i2++) {
                                        // Second settings call, made after the merged settings are
                                        // in MainActivity.escSettings. It uses the same three
                                        // retries and the same status messages as the first call.
                                        status = EscProtocol.flashEscImage(selectedESCs, false, false, true, false);
                                        if (status == 0) {
                                            i2 = 3;
                                        } else {
                                            SystemClock.sleep(500);
                                        }
                                    }
                                    if (status == 1) {
                                        returnString = "Flashing failed. Write settings failed";
                                    } else if (status == 2) {
                                        returnString = "Flashing failed. Write settings failed. Do read settings again";
                                    } else if (status == 3) {
                                        returnString = "Flashing failed. Write settings failed. Settings were not properly written";
                                    }
                                 }
                                 //////////////////////////
                                 // activate the firmware
                                 //////////////////////////
                                 if (returnString == "") {
                                    // Builds a 64-byte record: 8 random bytes, the 12 serial bytes
                                    // saved before flashing, and 44 random bytes. It is then
                                    // spread into payloadBytes in the same 2-plus-6 layout decoded
                                    // above. Each 8-byte group gets two random bytes and six
                                    // record bytes, so record bytes 0 to 47 are used and the
                                    // serial lands in record bytes 8 to 19.
                                    pageAddress = MainActivity.activationAddresses[index];
                                    for (int index2 = 0; index2 < 8; index2++) altPayloadBytes[index2] = (byte)rand.nextInt(256);
                                    for (int index2 = 0; index2 < 12; index2++) altPayloadBytes[8 + index2] = serialBackup[index][index2];
                                    for (int index2 = 0; index2 < 44; index2++) altPayloadBytes[20 + index2] = (byte)rand.nextInt(256);
                                    for (int index2 = 0; index2 < 64; index2 += 8) {
                                        for (int index3 = 0; index3 < 6; index3++) payloadBytes[index2 + index3 + 2] = altPayloadBytes[((index2 * 3) / 4) + index3];
                                        payloadBytes[index2] = (byte)rand.nextInt(256);
                                        payloadBytes[index2 + 1] = (byte)rand.nextInt(256);
                                    }
                                    // Device type 54 uses the false branch, the other round
                                    // function built from keyTable row 2. All other types use the
                                    // row 1 branch. The page address is the key tweak, advanced by
                                    // 8 for each block.
                                    if (MainActivity.deviceTypes2[index] == 54)
                                        altPayloadBytes = FlashActivity.encryptBlock(payloadBytes, 64, false, pageAddress);
                                    else
                                        altPayloadBytes = FlashActivity.encryptBlock(payloadBytes, 64, true, pageAddress);

                                    flag = EscProtocol.readEscInfo(selectedESCs, true, false);
                                    // The activation record is written at the activation address
                                    // with up to three attempts. Each failure is followed by a
                                    // pause and a fresh readEscInfo.
                                    for (int index2 = 0; index2 < 3; index2++) {
                                        flag = EscProtocol.writeEscPayloadAlt(selectedESCs, pageAddress, 64, altPayloadBytes);
                                        if (flag) {
                                            index2 = 3;
                                        } else {
                                            SystemClock.sleep(500);
                                            EscProtocol.readEscInfo(selectedESCs, true, false);
                                        }
                                    }
                                    if (flag == false) {
                                        returnString = "Activation failed";
                                    }
                                }
                                //////////////////////////
                                // ensure SolbeTo32 firmware is activated
                                //////////////////////////
                                if (returnString == "") {
                                    // Reads the settings back. The first telemetry byte of this
                                    // ESC must be 0, and any other value is reported as an
                                    // activation failure.
                                    flag = EscProtocol.readEscSettings(selectedESCs, 1, true);
                                    if (flag == false)
                                        returnString = "Flashing failed. Error reading activation status";
                                    if (MainActivity.escTelemetry[index][0] != 0) {
                                        returnString = "Flashing failed. Failed to activate ESC";
                                    }
                                }

                                // Failure clears activated and escFlashed. This also makes the
                                // next flash of this ESC take default settings, because escFlashed
                                // is false.
                                if (returnString != "") {
                                    MainActivity.escFailed[index] = true;
                                    MainActivity.activated[index] = false;
                                    MainActivity.escFlashed[index] = false;
                                } else {
                                    MainActivity.activated[index] = true;
                                    MainActivity.escFlashed[index] = true;
                                }
                                // Sent even after a failure, so the row shows its revision text
                                // again. onPostExecute then overwrites that text with the failure
                                // text.
                                publishProgress(100, index);
                            }
                        }

                        // After any failure the ESCs are polled once through EscProtocol before
                        // the loop moves on. The loop condition then skips the remaining ESCs.
                        if (returnString != "") {
                            EscProtocol.checkEscsAlive(selectedESCs);
                        }
                    }
                }
            } else {
                // Single-ESC path for ESC 0. It uses EscProtocol's direct memory calls instead of
                // the masked ones, and its steps mirror the multi path.
                if (MainActivity.escFlags[0] && escSelected[0]) {
                    returnString = validateSerial(0);
                    if (returnString == "") {
                        publishProgress(0, 0);   // start programming ESC

                        for (int index3 = 0; index3 < 16; index3++) {
                            serialBackup[0][index3] = MainActivity.escSerialNumbers[0][index3];
                        }

                        // Reads the ESC's setup. The serial read here is compared with the copy
                        // taken just above, exactly as in the multi path.
                        if (returnString == "" && EscProtocol.readEscMemory(true, false) == false)
                            returnString = "Flashing failed. Error reading setup";
                        publishProgress(2, 0);
                        for (int index3 = 0; index3 < 16; index3++) {
                            if (serialBackup[0][index3] != MainActivity.escSerialNumbers[0][index3])
                                returnString = "Flashing failed. Serial number has changed";
                        }

                        String page2Name = new String(MainActivity.escSettings[0], 128, 16);

                        if (page2Name.equals("*****INVALID****") == false) {
                            for (int index3 = 0; index3 < 16; index3++) {
                                MainActivity.escSettings[0][index3 + 128] = (byte) "**FLASH*FAILED**".charAt(index3);
                            }
                            page2Name = "                ";
                        }

                        if (returnString == "") {
                            int status = 0;
                            for (int retries = 0; retries < 3; retries++) {
                                status = EscProtocol.verifyEscImage(false, true, false, false);
                                if (status == 0) {
                                    retries = 3;
                                } else {
                                    SystemClock.sleep(500);
                                }
                            }
                            if (status == 1) {
                                returnString = "Flashing failed. Write settings failed";
                            } else if (status == 2) {
                                returnString = "Flashing failed. Write settings failed. Do read settings again";
                            } else if (status == 3) {
                                returnString = "Flashing failed. Write settings failed. Settings were not properly written";
                            }
                        }

                        publishProgress(4, 0);
                        SystemClock.sleep(300);

                        if (returnString == "") {
                            flag = true;
                            for (int index2 = 0; index2 < 3; index2++) {
                                // Up to three attempts to set the start address to the version
                                // address, followed by a passthrough reset. A failure in either is
                                // reported as an erasing failure.
                                flag = EscProtocol.sendSetAddress(MainActivity.versionAddresses[0]);
                                if (flag) {
                                    index2 = 3;
                                } else {
                                    SystemClock.sleep(500);
                                }
                            }
                            if (flag == true)
                                flag = EscProtocol.sendPassthroughReset();
                            if (flag == false)
                                returnString = "Flash erasing failed";
                        }

                        pageWriteSize = 256;
                        // escIndex values 2 and 3 write 32 bytes at a time instead of 256. Value 2
                        // is also the one that triggers the slow-device toast in onProgressUpdate.
                        if (MainActivity.escIndex == 3 || MainActivity.escIndex == 2) pageWriteSize = 32;
                        if (returnString == "") {
                            if (MainActivity.settingsAddresses[0] == 63488) {
                                progress = 16;
                            } else {
                                progress = 8;
                            }

                            endAddress = MainActivity.settingsAddresses[0];
                            startAddress = MainActivity.versionAddresses[0];
                            flag = true;

                            // For the same device types the loop again skips 10240 on the way up.
                            // When it reaches the page just below the settings address, it jumps
                            // back to 10240 and sets the end to 10496, so the block from 10240 to
                            // 10495 is written last. With 32-byte writes that final block takes
                            // eight writes, from 10240 to 10464.
                            for (pageAddress = startAddress; pageAddress < endAddress; pageAddress += pageWriteSize) {
                                if (MainActivity.deviceTypes2[0] == 31 || MainActivity.deviceTypes2[0] == 51 || MainActivity.deviceTypes2[0] == 52 || MainActivity.deviceTypes2[0] == 53 || MainActivity.deviceTypes2[0] == 47) {
                                    if (pageAddress == 10240) pageAddress = 10496;
                                    if (pageAddress == (MainActivity.settingsAddresses[0] - pageWriteSize)) {
                                        pageAddress = 10240;
                                        endAddress = 10496;
                                    }
                                }

                                // Empty-page flag: it stays 1 when the slice is all 0xFF, and such
                                // slices are not sent.
                                int writeFlashResult = 1;
                                for (int i2 = 0; i2 < pageWriteSize; i2++) {
                                    payloadBytes[i2] = firmwareImages[0][(pageAddress + i2)];
                                    if (payloadBytes[i2] != (byte)0xFF) writeFlashResult = 0;
                                }
                                if (flag == true && writeFlashResult != 1) {
                                    int i2;
                                    for (i2 = 1; i2 <= 3; i2++) {
                                        flag = EscProtocol.writePageAndRestart(pageAddress, pageWriteSize, payloadBytes);
                                        if (flag) {
                                            i2 = 3;
                                        } else {
                                            SystemClock.sleep(500);
                                        }
                                    }
                                }

                                // Progress counts only 256-aligned addresses, so with 32-byte
                                // writes it advances once per eight writes. This keeps the scale
                                // the same as with 256-byte writes.
                                if (pageAddress % 256 == 0) {
                                    progress++;
                                    if (MainActivity.settingsAddresses[0] == 63488) {
                                        if (progress < 200) publishProgress(progress / 4, 0);
                                    } else {
                                        if (progress < 100) publishProgress(progress / 2, 0);
                                    }
                                }
                            }
                            if (flag == false) {
                                returnString = "Flash programming failed";
                            }
                        }
                        if (returnString == "") {
                            if (MainActivity.settingsAddresses[0] == 63488) {
                                progress = 200;
                            } else {
                                progress = 100;
                            }

                            flag = true;
                            // A second pass over the range below the settings address sends each
                            // non-empty slice with writePageAndExit. Progress continues from 50,
                            // and a failure is reported as a verify failure.
                            for (pageAddress = MainActivity.versionAddresses[0]; pageAddress < MainActivity.settingsAddresses[0]; pageAddress += pageWriteSize) {
                                int writeFlashResult = 1;
                                for (int i2 = 0; i2 < pageWriteSize; i2++) {
                                    payloadBytes[i2] = firmwareImages[0][(pageAddress + i2)];
                                    if (payloadBytes[i2] != (byte)0xFF) writeFlashResult = 0;
                                }
                                if (flag == true && writeFlashResult != 1) {
                                    int i2;
                                    for (i2 = 1; i2 <= 3; i2++) {
                                        flag = EscProtocol.writePageAndExit(pageAddress, pageWriteSize, payloadBytes);
                                        if (flag) {
                                            i2 = 3;
                                        } else {
                                            SystemClock.sleep(500);
                                        }
                                    }
                                }

                                if (pageAddress % 256 == 0) {
                                    progress++;
                                    if (MainActivity.settingsAddresses[0] == 63488) {
                                        if (progress < 400)
                                            publishProgress(progress / 4, 0);
                                    } else {
                                        if (progress < 200)
                                            publishProgress(progress / 2, 0);
                                    }
                                }
                            }
                            if (flag == false) returnString = "Flash verify failed";
                        }
                        // decode the default settings page of the new firmware
                        for (int index2 = 0; index2 < 256; index2++) {
                            payloadBytes[index2] = firmwareImages[0][MainActivity.settingsAddresses[0] + index2];
                        }
                        // Same decode and 2-plus-6 packing as in the multi path, producing 192
                        // setting bytes at the start of tmpBuffer.
                        byte tmpBuffer[] = MainActivity.decryptPage(payloadBytes, 0, payloadBytes.length, true);
                        for (int index2 = 0; index2 < 256; index2 += 8) {
                            for (int index3 = 0; index3 < 6; index3++)
                                tmpBuffer[((index2 * 3) / 4) + index3] = tmpBuffer[index2 + index3 + 2];
                        }
                        // take the new default settings, or keep the current settings where possible
                        if (values[0] == true || MainActivity.escFlashed[0] == false) {
                            for (int index2 = 0; index2 < 192; index2++) {
                                MainActivity.escSettings[0][index2] = tmpBuffer[index2];
                            }
                            //////////////////////////
                            // clear setting byte 49 for these ESC types
                            //////////////////////////
                            if ((MainActivity.getEscName(MainActivity.escSettings[0])).equals("Spedix_GS30A_V1_1") || (MainActivity.getEscName(MainActivity.escSettings[0])).equals("KS_SolbeTo_32_30A") || (MainActivity.getEscName(MainActivity.escSettings[0])).equals("KS_SolbeTo_32_40A")) {
                                // Here, unlike the multi path, byte 49 is cleared only when the
                                // defaults are taken. Kept settings leave byte 49 as it was.
                                MainActivity.escSettings[0][49] = 0;
                            }
                        } else {
                            /////////////////////////////////////////////////////
                            // keep user settings, and update any new settings
                            /////////////////////////////////////////////////////
                            if (MainActivity.escSettings[0][2] <= 40 && tmpBuffer[2] >= 41) {
                                MainActivity.escSettings[0][26] = tmpBuffer[26];
                                MainActivity.escSettings[0][27] = tmpBuffer[27];
                                MainActivity.escSettings[0][28] = tmpBuffer[28];
                                MainActivity.escSettings[0][63] = tmpBuffer[63];
                                for (int index2 = 0; index2 < 48; index2++)
                                    MainActivity.escSettings[0][144 + index2] = tmpBuffer[144 + index2];
                            }
                            if (MainActivity.escSettings[0][2] <= 41 && tmpBuffer[2] >= 42) {
                                MainActivity.escSettings[0][29] = tmpBuffer[29];
                                MainActivity.escSettings[0][30] = tmpBuffer[30];
                            }
                            if (MainActivity.escSettings[0][2] <= 42 && tmpBuffer[2] >= 43) {
                                MainActivity.escSettings[0][31] = tmpBuffer[31];
                            }
                            if (MainActivity.escSettings[0][2] <= 43 && tmpBuffer[2] >= 44) {
                                MainActivity.escSettings[0][54] = tmpBuffer[54];
                                MainActivity.escSettings[0][55] = tmpBuffer[55];
                            }
                            if (MainActivity.escSettings[0][2] <= 44 && tmpBuffer[2] >= 45) {
                                MainActivity.escSettings[0][32] = tmpBuffer[32];
                                MainActivity.escSettings[0][33] = tmpBuffer[33];
                                MainActivity.escSettings[0][62] = tmpBuffer[62];
                            }
                            if (MainActivity.escSettings[0][2] <= 45 && tmpBuffer[2] >= 46) {
                                MainActivity.escSettings[0][34] = tmpBuffer[34];
                                if (MainActivity.escSettings[0][34] < MainActivity.escSettings[0][5])
                                    MainActivity.escSettings[0][34] = MainActivity.escSettings[0][5];
                            }
                            if (MainActivity.escSettings[0][2] >= 46 && tmpBuffer[2] <= 45) {
                                MainActivity.escSettings[0][34] = (byte)0xFF;
                            }
                            if (MainActivity.escSettings[0][2] >= 45 && tmpBuffer[2] <= 44) {
                                MainActivity.escSettings[0][32] = (byte)0xFF;
                                MainActivity.escSettings[0][33] = (byte)0xFF;
                                MainActivity.escSettings[0][62] = (byte)0xFF;
                            }
                            if (MainActivity.escSettings[0][2] >= 44 && tmpBuffer[2] <= 43) {
                                MainActivity.escSettings[0][54] = (byte)0xFF;
                                MainActivity.escSettings[0][55] = (byte)0xFF;
                            }
                            if (MainActivity.escSettings[0][2] >= 43 && tmpBuffer[2] <= 42) {
                                MainActivity.escSettings[0][31] = (byte)0xFF;
                            }
                            if (MainActivity.escSettings[0][2] >= 42 && tmpBuffer[2] <= 41) {
                                MainActivity.escSettings[0][29] = (byte)0xFF;
                                MainActivity.escSettings[0][30] = (byte)0xFF;
                            }
                            if (MainActivity.escSettings[0][2] >= 41 && tmpBuffer[2] == 40) {
                                MainActivity.escSettings[0][26] = (byte)0xFF;
                                MainActivity.escSettings[0][27] = (byte)0xFF;
                                MainActivity.escSettings[0][28] = (byte)0xFF;
                                MainActivity.escSettings[0][63] = (byte)0xFF;
                                for (int index2 = 0; index2 < 48; index2++)
                                    MainActivity.escSettings[0][144 + index2] = (byte)0xFF;
                            }
                            for (int index2 = 0; index2 < 16; index2++) {
                                MainActivity.escSettings[0][128 + index2] = (byte)page2Name.charAt(index2);
                            }
                            MainActivity.escSettings[0][0] = tmpBuffer[0];
                            MainActivity.escSettings[0][1] = tmpBuffer[1];
                            MainActivity.escSettings[0][2] = tmpBuffer[2];
                        }

                        if (returnString == "") {
                            int i2, status = 0;
                            for (i2 = 0; i2 < 3; i2++) {
                                // Writes the merged settings, with three attempts and the same
                                // status messages as the earlier call.
                                status = EscProtocol.verifyEscImage(false, false, false, false);
                                if (status == 0) {
                                    i2 = 3;
                                } else {
                                    SystemClock.sleep(500);
                                }
                            }
                            if (status == 1) {
                                returnString = "Flashing failed. Write settings failed";
                            } else if (status == 2) {
                                returnString = "Flashing failed. Write settings failed. Do read settings again";
                            } else if (status == 3) {
                                returnString = "Flashing failed. Write settings failed. Settings were not properly written";
                            }
                        }
                        //////////////////////////
                        // activate the firmware
                        //////////////////////////
                        if (returnString == "") {
                            pageAddress = MainActivity.activationAddresses[0];
                            for (int index2 = 0; index2 < 8; index2++) altPayloadBytes[index2] = (byte)rand.nextInt(256);
                            for (int index2 = 0; index2 < 12; index2++) altPayloadBytes[8 + index2] = serialBackup[0][index2];
                            for (int index2 = 0; index2 < 44; index2++) altPayloadBytes[20 + index2] = (byte)rand.nextInt(256);
                            for (int index2 = 0; index2 < 64; index2 += 8) {
                                for (int index3 = 0; index3 < 6; index3++) payloadBytes[index2 + index3 + 2] = altPayloadBytes[((index2 * 3) / 4) + index3];
                                payloadBytes[index2] = (byte)rand.nextInt(256);
                                payloadBytes[index2 + 1] = (byte)rand.nextInt(256);
                            }

                            boolean writeFlashResult = true;
                            // With escIndex 2 the whole 256-byte payload buffer is encrypted and
                            // written, and its bytes 64 to 255 still hold the settings page copied
                            // into it above. Other values write only the 64-byte record.
                            if (MainActivity.escIndex == 2)
                                writeFlashResult = EscProtocol.writePageAndRestart(pageAddress, 256, MainActivity.deviceTypes2[0] == 54 ? FlashActivity.encryptBlock(payloadBytes, 256, false, pageAddress) : FlashActivity.encryptBlock(payloadBytes, 256, true, pageAddress));
                            else
                                writeFlashResult = EscProtocol.writePageAndRestart(pageAddress, 64, MainActivity.deviceTypes2[0] == 54 ? FlashActivity.encryptBlock(payloadBytes, 64, false, pageAddress) : FlashActivity.encryptBlock(payloadBytes, 64, true, pageAddress));
                            if (writeFlashResult == false) {
                                returnString = "Activation failed";
                            }
                        }
                        //////////////////////////
                        // ensure SolbeTo32 firmware is activated
                        //////////////////////////
                        if (returnString == "") {
                            // Reads the ESC's memory back. The first telemetry byte must be 0 for
                            // the activation to count.
                            flag = EscProtocol.readEscMemory(false, true);
                            if (flag == false)
                                returnString = "Flashing failed. Error reading activation status";
                            if (MainActivity.escTelemetry[0][0] != 0) {
                                returnString = "Flashing failed. Failed to activate ESC";
                            }
                        }

                        if (returnString != "") {
                            MainActivity.escFailed[0] = true;
                            MainActivity.activated[0] = false;
                            MainActivity.escFlashed[0] = false;
                        } else {
                            MainActivity.activated[0] = true;
                            MainActivity.escFlashed[0] = true;
                        }
                        publishProgress(100, 0);
                    }
                }
                // After a failure a null frame is sent through EscProtocol before returning the
                // error.
                if (returnString != "") {
                    EscProtocol.sendNullFrame();
                }
            }
            return returnString;
        }

        /**
         * Runs on the main thread. Value 0 hides the row's revision text and shows its bar. Value
         * 100 restores the text with the new revision and hides the bar. Value 51 only shows a
         * verifying toast, and every other value, including 0, sets the bar.
         */
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 0) {
                Toast.makeText(FlashActivity.this, "Programming ESC " + (values[1] + 1), Toast.LENGTH_LONG).show();
                if (MainActivity.escIndex == 2)
                    Toast.makeText(FlashActivity.this, "Flashing with a FT232 device is slow - please be patient", Toast.LENGTH_LONG).show();
                if (values[1] == 0) {
                    findViewById(R.id.Flash_ESC0_Current_Rev).setVisibility(View.INVISIBLE);
                    findViewById(R.id.Flash_ESC0_Progress).setVisibility(View.VISIBLE);
                }
                if (values[1] == 1) {
                    findViewById(R.id.Flash_ESC1_Current_Rev).setVisibility(View.INVISIBLE);
                    findViewById(R.id.Flash_ESC1_Progress).setVisibility(View.VISIBLE);
                }
                if (values[1] == 2) {
                    findViewById(R.id.Flash_ESC2_Current_Rev).setVisibility(View.INVISIBLE);
                    findViewById(R.id.Flash_ESC2_Progress).setVisibility(View.VISIBLE);
                }
                if (values[1] == 3) {
                    findViewById(R.id.Flash_ESC3_Current_Rev).setVisibility(View.INVISIBLE);
                    findViewById(R.id.Flash_ESC3_Progress).setVisibility(View.VISIBLE);
                }
            }
            // Progress 51 is first reached early in the second pass, for example 204 divided by 4
            // or 102 divided by 2. The bar is not moved on that value.
            if (values[0] == 51) {
                Toast.makeText(FlashActivity.this, "Verifying ESC " + (values[1] + 1), Toast.LENGTH_LONG).show();
            } else if (values[0] == 100) {
                if (values[1] == 0) {
                    ((TextView)findViewById(R.id.Flash_ESC0_Current_Rev)).setText(MainActivity.getRevisionText(0));
                    findViewById(R.id.Flash_ESC0_Current_Rev).setVisibility(View.VISIBLE);
                    findViewById(R.id.Flash_ESC0_Progress).setVisibility(View.INVISIBLE);
                }
                if (values[1] == 1) {
                    ((TextView)findViewById(R.id.Flash_ESC1_Current_Rev)).setText(MainActivity.getRevisionText(1));
                    findViewById(R.id.Flash_ESC1_Current_Rev).setVisibility(View.VISIBLE);
                    findViewById(R.id.Flash_ESC1_Progress).setVisibility(View.INVISIBLE);
                }
                if (values[1] == 2) {
                    ((TextView)findViewById(R.id.Flash_ESC2_Current_Rev)).setText(MainActivity.getRevisionText(2));
                    findViewById(R.id.Flash_ESC2_Current_Rev).setVisibility(View.VISIBLE);
                    findViewById(R.id.Flash_ESC2_Progress).setVisibility(View.INVISIBLE);
                }
                if (values[1] == 3) {
                    ((TextView)findViewById(R.id.Flash_ESC3_Current_Rev)).setText(MainActivity.getRevisionText(3));
                    findViewById(R.id.Flash_ESC3_Current_Rev).setVisibility(View.VISIBLE);
                    findViewById(R.id.Flash_ESC3_Progress).setVisibility(View.INVISIBLE);
                }
            } else {
                if (values[1] == 0)
                    ((ProgressBar) findViewById(R.id.Flash_ESC0_Progress)).setProgress(values[0]);
                if (values[1] == 1)
                    ((ProgressBar) findViewById(R.id.Flash_ESC1_Progress)).setProgress(values[0]);
                if (values[1] == 2)
                    ((ProgressBar) findViewById(R.id.Flash_ESC2_Progress)).setProgress(values[0]);
                if (values[1] == 3)
                    ((ProgressBar) findViewById(R.id.Flash_ESC3_Progress)).setProgress(values[0]);
            }
        }

        /**
         * Updates the rows from the MainActivity.escFailed flags that doInBackground set. It
         * clears MainActivity.connected when any ESC failed, shows the error, and lifts the touch
         * block and the orientation lock.
         */
        protected void onPostExecute(String result) {
            boolean flashSuccessful = true;
            if (MainActivity.multiEscMode) {
                for (int index = 0; index < 4; index++) {
                    if (MainActivity.escSelected[index] && MainActivity.escFlags[index]) {
                        // doInBackground marked each ESC it flashed; one it never reached (a refused
                        // serial check, an earlier failure) keeps its flags
                        if (MainActivity.escFailed[index]) {
                            MainActivity.activated[index] = false;
                            MainActivity.escFlashed[index] = false;
                            MainActivity.connected = false;
                            flashSuccessful = false;
                        }

                        if (MainActivity.escFailed[index] == false) {
                            if (index == 0)
                                ((TextView) findViewById(R.id.Flash_ESC0_Current_Rev)).setText(MainActivity.getRevisionText(0));
                            else if (index == 1)
                                ((TextView) findViewById(R.id.Flash_ESC1_Current_Rev)).setText(MainActivity.getRevisionText(1));
                            else if (index == 2)
                                ((TextView) findViewById(R.id.Flash_ESC2_Current_Rev)).setText(MainActivity.getRevisionText(2));
                            else if (index == 3)
                                ((TextView) findViewById(R.id.Flash_ESC3_Current_Rev)).setText(MainActivity.getRevisionText(3));
                        } else {
                            if (index == 0)
                                ((TextView) findViewById(R.id.Flash_ESC0_Current_Rev)).setText("Flashing failed");
                            else if (index == 1)
                                ((TextView) findViewById(R.id.Flash_ESC1_Current_Rev)).setText("Flashing failed");
                            else if (index == 2)
                                ((TextView) findViewById(R.id.Flash_ESC2_Current_Rev)).setText("Flashing failed");
                            else if (index == 3)
                                ((TextView) findViewById(R.id.Flash_ESC3_Current_Rev)).setText("Flashing failed");
                        }
                    }
                }
            } else {
                if (MainActivity.escFlags[0]) {
                    if (MainActivity.escFailed[0]) {
                        MainActivity.activated[0] = false;
                        MainActivity.escFlashed[0] = false;
                        MainActivity.connected = false;
                        flashSuccessful = false;
                    }

                    if (MainActivity.escFailed[0] == false) {
                        ((TextView)findViewById(R.id.Flash_ESC0_Current_Rev)).setText(MainActivity.getRevisionText(0));
                    } else {
                        ((TextView)findViewById(R.id.Flash_ESC0_Current_Rev)).setText("Flashing failed");
                    }
                }
            }

            if (result != "") {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FlashActivity.this);
                dlgAlert.setTitle("Error");
                result += "\n" + "Please try flashing again";
                dlgAlert.setMessage(result);
                dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
                dlgAlert.create().show();
            }
            if (result.equals("")) {
                Toast.makeText(FlashActivity.this, "Flash firmware succeeded", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FlashActivity.this, "Flash firmware failed", Toast.LENGTH_LONG).show();
            }

            // The flash button comes back only when no handled ESC failed. Otherwise it stays
            // disabled until the activity is opened again.
            if (flashSuccessful == true)
                findViewById(R.id.Flash_Flash).setEnabled(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            flashInProgress = false;
        }
    }

    /**
     * Checks the server status, reads the revision list, then probes the server for each
     * revision's hex file for every usable ESC, inserting each file found at the top of that row's
     * adapter. revisionNames is indexed by position in the revision list and read back in
     * onProgressUpdate. onPostExecute enables flashing when any row has a real entry and lifts the
     * block set by loadRevisionSpinners.
     */
    public class RevisionFetchTask extends AsyncTask<Void, Integer, String> {
        String revisionNames[] = new String[16];

        /**
         * Returns an empty string when the list was fetched, or a message for the error dialog.
         * Revisions that cannot be probed are skipped silently.
         */
        protected String doInBackground(Void... unused) {
            String baseURL;
            InputStream is = null;
            int responseCode;
            String returnString;
            String fileName;
            byte revisionNumbers[] = new byte[16];
            byte rawRevisionNumbers[] = new byte[16];

            returnString = FlashActivity.this.checkServerStatus();

            if (returnString == "") {
                baseURL = FlashActivity.decryptString("a88gpN7K9jXF1JgVTC4svCF7nWkYmD1M+wRwFgxSIShME123HZ9HnNTCI8q+uauu");
                baseURL = baseURL.replace(" ", "");
                try {
                    String urlString = baseURL + "/" + "Firmware_Revisions.txt";

                    HttpsURLConnection connection = (HttpsURLConnection) (new URL(urlString)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        is = connection.getInputStream();
                    } else {
                        connection.disconnect();
                        return "Server not responding with OK";
                    }
                } catch (java.lang.Exception e) {
                    returnString = "Unable to retrieve online list of available FW";
                }

                if (returnString == "") {
                    try {
                        // Reads at most 16 bytes in a single call. Bytes not returned stay 0 and
                        // count as separators below.
                        is.read(revisionNumbers);
                        // convert the list of one or two digit revisions into byte values
                        int index2 = 0;
                        // Parses one- or two-digit numbers separated by spaces or zero bytes,
                        // writing them back to the front of the same array. This works in place
                        // because the write index never passes the read index. For the text 7 71 8
                        // the array becomes 7, 71, 8, followed by 0xFF.
                        for (int index = 0; index < 16; index++) {
                            if (revisionNumbers[index] != (byte)' ' && revisionNumbers[index] != (byte)0) {
                                revisionNumbers[index2] = (byte)Character.getNumericValue((char)revisionNumbers[index]);
                                // ++index consumes the second digit, and the loop's own increment
                                // then skips the separator after it. A third digit in a row would
                                // start a new number.
                                if (++index < 16 && revisionNumbers[index] != (byte)' ' && revisionNumbers[index] != (byte)0) {
                                    revisionNumbers[index2] = (byte)((revisionNumbers[index2] * 10) + Character.getNumericValue((char)revisionNumbers[index]));
                                }
                                index2++;
                            }
                        }
                        // The remaining slots are marked 0xFF, which the probe loops below treat
                        // as the end of the list.
                        for (; index2 < 16; index2++) revisionNumbers[index2] = (byte)0xFF;
                        // close input stream
                        is.close();
                    } catch (Exception e) {
                        returnString = "Unable to retrieve online list of available FW";
                    }
                }

                if (returnString == "" && MainActivity.multiEscMode) {
                    String firstEscName = "";
                    int firstEscRevisionCount = 0;
                    int revisionCount = 0;
                    for (int escIndex = 0; escIndex < 4; escIndex++) {
                        if (returnString == "" && MainActivity.escSelected[escIndex] && MainActivity.escFlags[escIndex]) {
                            // ESC 0's name is remembered. A later ESC with the same name gets a
                            // copy of ESC 0's list through onProgressUpdate instead of probing the
                            // server again. If ESC 0 is not usable, the name stays empty and every
                            // ESC probes for itself.
                            if (escIndex == 0) {
                                firstEscName = MainActivity.getEscName(MainActivity.escSettings[escIndex]);
                            } else if (MainActivity.getEscName(MainActivity.escSettings[escIndex]).equals(firstEscName)) {
                                // same ESC type as the first one, copy its revision list
                                publishProgress(escIndex, firstEscRevisionCount, 1, 0);
                            }

                            if (escIndex == 0 || !MainActivity.getEscName(MainActivity.escSettings[escIndex]).equals(firstEscName)) {
                                revisionCount = 0;
                                for (int index = 0; index < 16; index++) {
                                    if (revisionNumbers[index] != (byte)0xFF) {
                                        // Probes the ESC name followed by _Multi_32_ and the
                                        // revision number, ending in .Hex. A missing file or a
                                        // connection error just skips that revision.
                                        fileName = MainActivity.getEscName(MainActivity.escSettings[escIndex]) + "_Multi_32" + "_" + (int)revisionNumbers[index] + ".Hex";
                                        try {
                                            HttpsURLConnection connection = (HttpsURLConnection) (new URL(baseURL + "/" + fileName)).openConnection();
                                            connection.setConnectTimeout(10000);
                                            connection.setReadTimeout(10000);
                                            connection.connect();
                                            responseCode = connection.getResponseCode();
                                            if (responseCode == 200) {
                                                is = connection.getInputStream();
                                            } else {
                                                connection.disconnect();
                                                continue;
                                            }
                                        } catch (java.lang.Exception e) {
                                            continue;
                                        }
                                        try {
                                            // The file counts as available only when the first
                                            // read returns exactly 16 bytes. Numbers of 10 or more
                                            // are test code, so 71 becomes Rev32.7.1 Test code
                                            // while 7 becomes Rev32.7.
                                            if (is.read(rawRevisionNumbers) == 16) {
                                                if (revisionNumbers[index] >= 10) {
                                                    revisionNames[index] = "Rev32." + (revisionNumbers[index] / 10) + "." + (revisionNumbers[index] % 10) + " Test code";
                                                    // revisionCount counts only the test entries and is
                                                    // passed as the position to select. For the list 7
                                                    // 71, Rev32.7 is inserted and selected at 0; then
                                                    // Rev32.7.1 Test code goes above it, and position 1
                                                    // keeps Rev32.7 selected.
                                                    revisionCount++;
                                                } else {
                                                    revisionNames[index] = "Rev32." + (int)revisionNumbers[index];
                                                }
                                                publishProgress(escIndex, revisionCount, 0, index);
                                            }
                                            is.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                            if (escIndex == 0) {
                                // ESC 0's count is kept and sent with later copy requests. The
                                // copy branch of onProgressUpdate takes its position from ESC 0's
                                // spinner instead.
                                firstEscRevisionCount = revisionCount;
                            }
                        }
                    }
                } else if (MainActivity.escFlags[0]) {
                    int revisionCount = 0;

                    for (int index = 0; index < 16; index++) {
                        if (revisionNumbers[index] != (byte)0xFF) {
                            fileName = MainActivity.getEscName(MainActivity.escSettings[0]) + "_Multi_32" + "_" + (int)revisionNumbers[index] + ".Hex";
                            try {
                                HttpsURLConnection connection = (HttpsURLConnection) (new URL(baseURL + "/" + fileName)).openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(10000);
                                connection.connect();
                                responseCode = connection.getResponseCode();
                                if (responseCode == 200) {
                                    is = connection.getInputStream();
                                } else {
                                    connection.disconnect();
                                    continue;
                                }
                            } catch (java.lang.Exception e) {
                                continue;
                            }
                            try {
                                if (is.read(rawRevisionNumbers) == 16) {
                                    if (revisionNumbers[index] >= 10) {
                                        revisionNames[index] = "Rev32." + (revisionNumbers[index] / 10) + "." + (revisionNumbers[index] % 10) + " Test code";
                                        revisionCount++;
                                    } else {
                                        revisionNames[index] = "Rev32." + (int)revisionNumbers[index];
                                    }
                                    publishProgress(0, revisionCount, 0, index);
                                }
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            return returnString;
        }

        /**
         * values are (ESC, position, kind, list index). Kind 0 inserts revisionNames[list index]
         * at the top of that ESC's adapter, after removing the placeholder, and selects the
         * position. Kind 1 replaces the adapter of ESC 1, 2 or 3 with a copy of ESC 0's. Updates
         * are delivered in the order they were published, so a copy sees every entry ESC 0
         * received before it.
         */
        protected void onProgressUpdate(Integer... values) {
            if (values[2] == 0) {
                if (values[0] == 0) {
                    // getItem(0) always has an item to return, because loadRevisionSpinners left
                    // every adapter with at least one entry.
                    if (esc0RevAdapter.getItem(0).equals("No codes found")) {
                        esc0RevAdapter.clear();
                    }
                    esc0RevAdapter.insert(revisionNames[values[3]], 0);
                    ((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).setSelection(values[1]);
                } else if (values[0] == 1) {
                    if (esc1RevAdapter.getItem(0).equals("No codes found")) {
                        esc1RevAdapter.clear();
                    }
                    esc1RevAdapter.insert(revisionNames[values[3]], 0);
                    ((Spinner) findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).setSelection(values[1]);
                } else if (values[0] == 2) {
                    if (esc2RevAdapter.getItem(0).equals("No codes found")) {
                        esc2RevAdapter.clear();
                    }
                    esc2RevAdapter.insert(revisionNames[values[3]], 0);
                    ((Spinner) findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).setSelection(values[1]);
                } else if (values[0] == 3) {
                    if (esc3RevAdapter.getItem(0).equals("No codes found")) {
                        esc3RevAdapter.clear();
                    }
                    esc3RevAdapter.insert(revisionNames[values[3]], 0);
                    ((Spinner) findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).setSelection(values[1]);
                }
            } else {
                // The copy keeps ESC 0's order, local entries included, and then matches ESC 0's
                // current selection.
                if (values[0] == 1) {
                    esc1RevAdapter.clear();
                    for (int index = 0; index < esc0RevAdapter.getCount(); index++) {
                        esc1RevAdapter.insert(esc0RevAdapter.getItem(index), index);
                    }
                    ((Spinner) findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).setSelection(((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                }
                if (values[0] == 2) {
                    esc2RevAdapter.clear();
                    for (int index = 0; index < esc0RevAdapter.getCount(); index++) {
                        esc2RevAdapter.insert(esc0RevAdapter.getItem(index), index);
                    }
                    ((Spinner) findViewById(R.id.Flash_ESC2_Flash_Rev_Spinner)).setSelection(((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                }
                if (values[0] == 3) {
                    esc3RevAdapter.clear();
                    for (int index = 0; index < esc0RevAdapter.getCount(); index++) {
                        esc3RevAdapter.insert(esc0RevAdapter.getItem(index), index);
                    }
                    ((Spinner) findViewById(R.id.Flash_ESC3_Flash_Rev_Spinner)).setSelection(((Spinner) findViewById(R.id.Flash_ESC0_Flash_Rev_Spinner)).getSelectedItemPosition());
                }
            }
        }

        /**
         * On error the flash button stays disabled. Otherwise it is enabled when the first entry
         * of ESC 0's list, or in multi mode of any list, is a real revision rather than the
         * placeholder.
         */
        protected void onPostExecute(String result) {
            if (result != "") {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FlashActivity.this);
                dlgAlert.setTitle("Error");
                dlgAlert.setMessage(result);
                dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
                dlgAlert.create().show();
                findViewById(R.id.Flash_Flash).setEnabled(false);
            } else {
                if (MainActivity.multiEscMode == false) {
                    if (!esc0RevAdapter.getItem(0).equals("No codes found")) {
                        findViewById(R.id.Flash_Flash).setEnabled(true);
                    }
                } else {
                    if (esc0RevAdapter.getCount() > 0 && !esc0RevAdapter.getItem(0).equals("No codes found")) {
                        findViewById(R.id.Flash_Flash).setEnabled(true);
                    }
                    if (esc1RevAdapter.getCount() > 0 && !esc1RevAdapter.getItem(0).equals("No codes found")) {
                        findViewById(R.id.Flash_Flash).setEnabled(true);
                    }
                    if (esc2RevAdapter.getCount() > 0 && !esc2RevAdapter.getItem(0).equals("No codes found")) {
                        findViewById(R.id.Flash_Flash).setEnabled(true);
                    }
                    if (esc3RevAdapter.getCount() > 0 && !esc3RevAdapter.getItem(0).equals("No codes found")) {
                        findViewById(R.id.Flash_Flash).setEnabled(true);
                    }
                }
            }
            // Undoes the block set at the end of loadRevisionSpinners. revisionsLoaded now lets
            // the ESC 0 spinner listener keep identical ESCs in step.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            revisionsLoaded = true;
            flashInProgress = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    private String checkServerStatus() {
        // Asks the server whether this app version may be used. The reply goes into a 1024-byte
        // buffer whose zero bytes pad the string, so the prefix checks below do not run past its
        // end even for a short reply. OK, MAY_UPDATE_BETA and MAY_UPDATE mean go ahead, UPDATE
        // asks for a newer app, and anything else is shown as text after its tags are removed.
        byte responseString[] = new byte[1024];
        String status = "";
        String baseURL = FlashActivity.decryptString("nesJbpkDBSgnOw60msnuX1GERVABvEJEE4ORadl/eU0rjEJKjrE1AVDvqvw+ExVNlwm91O/mIdkMHglMothEOA");
        // The decrypted string is trimmed to start at its https part and to end before its first
        // zero character. The query then names the app and its version with the dots removed, so
        // 1.0.21 becomes 1021.
        baseURL = baseURL.substring(baseURL.indexOf("https"));
        baseURL = baseURL.substring(0, baseURL.indexOf(0));
        baseURL += ".php?p=";
        baseURL += "SolbeTo32App";
        baseURL += "&v=";
        baseURL += "1.0.21".replace(".", "");
        try {
            HttpsURLConnection connection = (HttpsURLConnection)(new URL(baseURL)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return "Server not responding with OK";
            }
            InputStream is = connection.getInputStream();
            is.read(responseString);
            is.close();
            String response = new String(responseString);
            // An empty status means the app may continue. Any non-empty status becomes the error
            // RevisionFetchTask shows.
            if (!response.substring(0, 2).equals("OK") && !response.substring(0, 15).equals("MAY_UPDATE_BETA") && !response.substring(0, 10).equals("MAY_UPDATE")) {
                if (response.substring(0, 6).equals("UPDATE")) {
                    status = "SolbeTo_32 APP version is too old, please update";
                } else {
                    status = response.replace("ERR>", "");
                    status = status.replace("STOP>", "");
                    status = status.replace("SERVER>", "");
                    status = status.replace("text=", "");
                    status = status.replace(";", "");
                }
            }
            connection.disconnect();
            return status;
        } catch (java.lang.Exception e) {
            return "Server not responding, check your internet connection";
        }
    }

    /**
     * Asks the server whether this ESC's serial may receive the chosen revision. The query carries
     * a chip family code from the device type, the serial as 24 hex digits, the ESC name, a
     * two-digit value from charBuffer, settings bytes 0 and 1, the target revision from
     * selectedRevisions, and the app name and version. An empty return means approved.
     */
    private String validateSerial(int escNbr) {
        String returnString = "";
        byte responseString[] = new byte[1024];
        String uid = "";

        // Each of the 12 serial bytes becomes two uppercase hex digits. A negative byte such as
        // (byte)0xF3 is formatted as F3, because Formatter treats a Byte as unsigned for %X, so
        // uid always has 24 characters.
        for (int index = 0; index < 12; index++) uid += String.format("%02X", MainActivity.escSerialNumbers[escNbr][index]);
        String esc = MainActivity.getEscName(MainActivity.escSettings[escNbr]);

        String baseURL = FlashActivity.decryptString("9caVC4HyWZTf6Vy1+IQre0OqVd9eKBREeePQF3VmRzt2n6SFL3cfdv8ay/AKWJZ5jDojMc5nBBSKVpHLlq45Uw");
        baseURL = baseURL.substring(baseURL.indexOf("https"));
        baseURL = baseURL.substring(0, baseURL.indexOf(0));

        baseURL += ".php?MCU=";
        byte deviceType = MainActivity.deviceTypes2[escNbr];
        // Device types not listed here send XX as their family code.
        if (deviceType == 31 || deviceType == 51 || deviceType == 43 || deviceType == 71) {
            baseURL += "ST";
        } else if (deviceType == 52 || deviceType == 53) {
            baseURL += "GD";
        } else if (deviceType == 54) {
            baseURL += "MM";
        } else if (deviceType == 15) {
            baseURL += "AT";
        } else if (deviceType == 47) {
            baseURL += "CK";
        } else {
            baseURL += "XX";
        }
        baseURL += "&UID=";
        baseURL += uid;
        baseURL += "&ESC=";
        baseURL += esc;
        baseURL += "&bv=";
        // %02d pads a byte to two digits, so 7 becomes 07.
        baseURL += String.format("%02d", (byte)MainActivity.charBuffer[escNbr]);
        baseURL += "&fv=";
        baseURL += String.format("%02d", (byte) MainActivity.escSettings[escNbr][0]);
        baseURL += String.format("%02d", (byte) MainActivity.escSettings[escNbr][1]);
        baseURL += "&tv=";
        baseURL += selectedRevisions[escNbr];
        baseURL += "&p=";
        baseURL += "SolbeTo32App";
        baseURL += "&pv=";
        baseURL += "1.0.21".replace(".", "");
        try {
            HttpsURLConnection connection = (HttpsURLConnection)(new URL(baseURL)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return "Server not responding with OK";
            }
            InputStream is = connection.getInputStream();
            is.read(responseString);
            is.close();
            String response = new String(responseString);
            // The two markers are decrypted here with keyTable[0][2]. A reply counts as approval
            // only if its decrypted form contains the first marker, this ESC's uid and the second
            // marker in that order, which ties the answer to this serial.
            keyIndex = keyTable[0][2];
            byte prefixHeader[] = FlashActivity.decryptBlock(Base64.decode("t/n1Liz/XgE", Base64.NO_WRAP), 8, keyIndex);
            String message1 = new String(prefixHeader);
            keyIndex = keyTable[0][2];
            prefixHeader = FlashActivity.decryptBlock(Base64.decode("dclgP5PEzqc", Base64.NO_WRAP), 8, keyIndex);
            String message2 = new String (prefixHeader);
            message2 = message2.replace(" ", "");

            // When decryption fails, decryptString returns an empty string, so the check fails.
            // The raw reply is then searched for the phrase not registered to choose the message;
            // a match at index 0 is not counted.
            if (FlashActivity.decryptString(response).indexOf(message1 + uid + message2) == -1) {
                if (response.indexOf("not registered") > 0)
                    returnString = "Serial number is not valid";
                else
                    returnString = "Serial number validation failed";
            }
            connection.disconnect();
            return returnString;
        } catch (java.lang.Exception e) {
            return "Failed to validate serial number";
        }
    }

    /**
     * XTEA-style decryption of dataLength bytes in 8-byte blocks, each read as two little-endian
     * 32-bit words. It runs 32 rounds backwards from sum = delta times 32, mixing in keyTable row
     * 0 and securityKey. securityKey rises by 8 per block, so identical blocks at different
     * offsets decode differently. dataLength must be a multiple of 8 and no larger than the input.
     */
    public static byte[] decryptBlock(byte cipherBytes[], int dataLength, int securityKey) {
        byte deencodedBytes[] = new byte[dataLength];
        int sum, value0, value1;

        for (int index2 = 0; index2 < dataLength; index2 += 8) {
            value0 = ((cipherBytes[index2 + 3] & 0xFF) << 24) + ((cipherBytes[index2 + 2] & 0xFF) << 16) + ((cipherBytes[index2 + 1] & 0xFF) << 8) + (cipherBytes[index2] & 0xFF);
            value1 = ((cipherBytes[index2 + 7] & 0xFF) << 24) + ((cipherBytes[index2 + 6] & 0xFF) << 16) + ((cipherBytes[index2 + 5] & 0xFF) << 8) + (cipherBytes[index2 + 4] & 0xFF);

            sum = MainActivity.cipherDelta * 32;
            for (int index = 0; index < 32; index++) {
                // Java's >> keeps the sign bit, so masking with 0x07FFFFFF keeps the low 27 bits
                // and makes the shift by 5 act as an unsigned shift. By precedence the line reads
                // ((v << 4) ^ ((v >> 5) & mask)) + v, XORed with sum plus the key word plus
                // securityKey.
                value1 -= (value0 << 4 ^ value0 >> 5 & 0x07FFFFFF) + value0 ^ sum + keyTable[0][sum >> 11 & 3] + securityKey;
                sum -= MainActivity.cipherDelta;
                value0 -= (value1 << 4 ^ value1 >> 5 & 0x07FFFFFF) + value1 ^ sum + keyTable[0][sum & 3] + securityKey;
            }

            // Words are written back little-endian. The long mask on the top byte keeps the
            // shifted value in the range 0 to 255 before the cast to byte.
            deencodedBytes[index2 + 7] = (byte) ((value1 & 0xFF000000L) >> 24);
            deencodedBytes[index2 + 6] = (byte) ((value1 & 0xFF0000) >> 16);
            deencodedBytes[index2 + 5] = (byte) ((value1 & 0xFF00) >> 8);
            deencodedBytes[index2 + 4] = (byte) (value1 & 0xFF);
            deencodedBytes[index2 + 3] = (byte) ((value0 & 0xFF000000L) >> 24);
            deencodedBytes[index2 + 2] = (byte) ((value0 & 0xFF0000) >> 16);
            deencodedBytes[index2 + 1] = (byte) ((value0 & 0xFF00) >> 8);
            deencodedBytes[index2] = (byte) (value0 & 0xFF);
            securityKey += 8;
        }
        return deencodedBytes;
    }

    /**
     * Decrypts a Base64 string with a block cipher whose transformation name, key and IV are all
     * produced at run time: the name from decryptBlock, the key from getAesKey and the IV from
     * getIvSpec. Any failure, including bad Base64 or bad padding, returns an empty string instead
     * of throwing.
     */
    public static String decryptString(String input) {
        try {
            keyIndex = keyTable[0][1];
            byte[] encodedBytes;

            // The 24-byte transformation name is decrypted with keyTable[0][1]. This is why
            // keyTable must be filled before any caller runs.
            encodedBytes = FlashActivity.decryptBlock(Base64.decode("Q3MshirnzE2ghJt6WtK47zAm+9oAqx/H", Base64.NO_WRAP), 24, keyIndex);
            Cipher cipher = Cipher.getInstance(new String (encodedBytes));
            cipher.init(Cipher.DECRYPT_MODE, getAesKey(), getIvSpec());
            byte[] decodedValue = Base64.decode(input, Base64.NO_WRAP);
            byte[] decodedByteArray = cipher.doFinal(decodedValue);
            return new String(decodedByteArray);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Transforms dataLength bytes as 8-byte pairs of little-endian words. With encrypt true it
     * runs 32 forward XTEA-style rounds using keyTable row 1 and the block's key; with false it
     * runs 32 TEA-style rounds using the four words of keyTable row 2. securityKey rises by 8 per
     * block, so the page address FlashTask passes ties each block to its position.
     */
    public static byte[] encryptBlock(byte[] cipherBytes, int dataLength, boolean encrypt, int securityKey) {
        byte _cipherBytes[] = new byte[dataLength];

        for (int index2 = 0; index2 < dataLength; index2 += 8) {
            int sum = 0;
            // key copies securityKey at the start of each block, and the increment at the end of
            // the loop moves the next block's key on by 8. A page address of 4096 thus gives 4096
            // for block 0 and 4104 for block 1.
            int key = securityKey;

            int value0 = ((cipherBytes[index2 + 3] & 0xFF) << 24) + ((cipherBytes[index2 + 2] & 0xFF) << 16) + ((cipherBytes[index2 + 1] & 0xFF) << 8) + (cipherBytes[index2] & 0xFF);
            int value1 = ((cipherBytes[index2 + 7] & 0xFF) << 24) + ((cipherBytes[index2 + 6] & 0xFF) << 16) + ((cipherBytes[index2 + 5] & 0xFF) << 8) + (cipherBytes[index2 + 4] & 0xFF);

            if (encrypt) {
                for (int index = 0; index < 32; index++) {
                    value0 += (value1 << 4 ^ value1 >> 5 & 0x07FFFFFF) + value1 ^ sum + keyTable[1][sum & 3] + key;
                    sum += MainActivity.cipherDelta;
                    value1 += (value0 << 4 ^ value0 >> 5 & 0x07FFFFFF) + value0 ^ sum + keyTable[1][sum >> 11 & 3] + key;
                }
            } else {
                for (int index = 0; index < 32; index++) {
                    sum += MainActivity.cipherDelta;
                    // This form adds the fixed row 2 words around the shifts and uses neither key
                    // nor securityKey, so only the data and the row 2 words decide the result.
                    value0 += ((value1 << 4) + keyTable[2][0] ^ value1 + sum ^ (value1 >> 5 & 0x07FFFFFF) + keyTable[2][1]);
                    value1 += ((value0 << 4) + keyTable[2][2] ^ value0 + sum ^ (value0 >> 5 & 0x07FFFFFF) + keyTable[2][3]);
                }
            }
            _cipherBytes[index2 + 7] = (byte) ((value1 & 0xFF000000L) >> 24);
            _cipherBytes[index2 + 6] = (byte) ((value1 & 0xFF0000) >> 16);
            _cipherBytes[index2 + 5] = (byte) ((value1 & 0xFF00) >> 8);
            _cipherBytes[index2 + 4] = (byte) (value1 & 0xFF);
            _cipherBytes[index2 + 3] = (byte) ((value0 & 0xFF000000L) >> 24);
            _cipherBytes[index2 + 2] = (byte) ((value0 & 0xFF0000) >> 16);
            _cipherBytes[index2 + 1] = (byte) ((value0 & 0xFF00) >> 8);
            _cipherBytes[index2] = (byte) (value0 & 0xFF);
            securityKey += 8;
        }
        return _cipherBytes;
    }

    /**
     * Returns a fixed 16-byte IV built from an ASCII literal. UTF-8 is a charset every Java
     * platform must support, so the catch branch is not reached in practice.
     */
    static AlgorithmParameterSpec getIvSpec() {
        try {
            return new IvParameterSpec("hggkXY3f0BASSCL8".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Builds the secret key at run time from an 8-byte algorithm name decrypted with
     * keyTable[0][1] and 32 key bytes decrypted with keyTable[0][0], giving a 256-bit key. It
     * shares the static keyIndex slot with the other helpers.
     */
    static Key getAesKey() {
        byte[] delivData;

        keyIndex = keyTable[0][1];
        delivData = FlashActivity.decryptBlock(Base64.decode("9xSoozYnM+k", Base64.NO_WRAP), 8, keyIndex);
        String algorithm = new String (delivData);
        keyIndex = keyTable[0][0];
        delivData = FlashActivity.decryptBlock(Base64.decode("pBvKrqAw07imVyPrwvPB+y0oPqNBm0KmOFXjbtEIXA0", Base64.NO_WRAP),32, keyIndex);
        return new SecretKeySpec(delivData, algorithm);
    }

    /**
     * Reads a whole Intel HEX stream into a 256 KiB buffer, then parses records into
     * firmwareImages[escNbr] at their 16-bit addresses. Only data records of type 00 are stored,
     * and the first record of any other type ends parsing, so extended address records are not
     * applied. Returns false on a read error, a malformed hex digit, a bad checksum, or data
     * ending before a non-data record.
     */
    private boolean readHexFirmware(InputStream inputStream, int escNbr) {
        byte buffer[] = new byte [262144];
        byte addressBytes[] = new byte [4];
        byte lengthBytes[] = new byte[2];
        int byteCount = 0, byteNbr, address, length;
        byte checksum, recordType, value;
        int offset = 0, position = 0;
        boolean eofFlag = false;

        try {
            while (byteCount >= 0) {
                // Reads in 8192-byte chunks until read returns -1. position ends as the number of
                // bytes held in the buffer.
                byteCount = inputStream.read(buffer, position, 8192);
                if (byteCount >= 0) position += byteCount;
            }
            inputStream.close();
        } catch (Exception e) {
            try { inputStream.close(); } catch (Exception e2) { }
            return false;
        }

        if (position < 0) return false;

        try {
            while (eofFlag == false) {
                // Up to two bytes before the colon are skipped, which is enough for a CR LF line
                // break between records. Any longer gap is rejected.
                value = buffer[offset++];
                if (value != ':') {
                    value = buffer[offset++];
                    if (value != ':') {
                        value = buffer[offset++];
                    }
                }
                if (value != ':') return false;

                lengthBytes[0] = buffer[offset++];
                lengthBytes[1] = buffer[offset++];
                length = Integer.parseInt(new String(lengthBytes, 0, 2), 16);
                addressBytes[0] = buffer[offset++];
                addressBytes[1] = buffer[offset++];
                addressBytes[2] = buffer[offset++];
                addressBytes[3] = buffer[offset++];
                address = Integer.parseInt(new String(addressBytes, 0, 4), 16);
                // The checksum sums the length, the address high and low bytes, the type and the
                // data, then is negated. For :0300300002337A1E the sum 03+00+30+00+02+33+7A is
                // 0xE2, and its negation 0x1E matches the last field.
                checksum = (byte)((byte)(((byte) (0 + length)) + ((byte) (address / 256))) + ((byte) address));
                lengthBytes[0] = buffer[offset++];
                lengthBytes[1] = buffer[offset++];
                recordType = (byte) Integer.parseInt(new String(lengthBytes, 0, 2), 16);
                checksum += recordType;
                if (recordType == 0) {
                    for (byteNbr = 0; byteNbr < length; byteNbr++) {
                        lengthBytes[0] = buffer[offset++];
                        lengthBytes[1] = buffer[offset++];
                        value = (byte) Integer.parseInt(new String(lengthBytes, 0, 2), 16);
                        firmwareImages[escNbr][address + byteNbr] = value;
                        checksum += value;
                    }
                    checksum = (byte) -checksum;
                    lengthBytes[0] = buffer[offset++];
                    lengthBytes[1] = buffer[offset++];
                    value = (byte) Integer.parseInt(new String(lengthBytes, 0, 2), 16);
                    // Both sides are bytes, so the comparison is done on the low 8 bits of the
                    // running sum.
                    if (value != checksum) return false;
                } else {
                    // The non-data record's own checksum is neither read nor checked.
                    eofFlag = true;
                }
                // data ended without an end record
                if (offset >= position) return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
