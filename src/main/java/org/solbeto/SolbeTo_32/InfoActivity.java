/*
 * Shows a fixed help screen with a toolbar, a text about connections, buttons and flashing, and
 * one clickable link. Pressing the toolbar's navigation button closes the screen.
 */
package org.solbeto.SolbeTo_32;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.Info_Toolbar);
        // The getSupportActionBar() calls below depend on this call having installed the toolbar
        // as the action bar.
        setSupportActionBar(toolbar);
        toolbar.setTitle("SolbeTo_32 Info");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whichever activity is below this one on the back stack.
                InfoActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.Info_Text)).setText("This app is for configuring and flashing SolbeTo_32 ESCs\n\nFor using USB, the app requires that your device supports USB host mode (OTG)\nIt supports the following USB connections to ESC(s):\n- USB connected flight controller (FC) that supports SolbeTo_32 passthrough\n- USB adapter with CP210x, FT232 or CH34x USB to UART device\n- USB connected Arduino programmed for SolbeTo bootloader\nThe app autodetects whether an FC or a single ESC is connected to USB\n\nThe app also supports connection to FC via SpeedyBee Bluetooth (BLE) devices\n\nThe Connect button connects to the USB or BLE device\nThe Read button reads the settings of all ESCs that are present\nThe Write button writes the settings of only the ESCs that are selected\n\nFirmware flashing is available in a separate window\nIt requires that your device has an internet connection\nFirmware code is read from two sources:\n- Online from a SolbeTo_32 supported server\n- Locally from the Download folder of your device\n\nThe app revision is: 1.0.14");
        TextView textView = (TextView) findViewById(R.id.Link_Text);
        // Html.fromHtml turns the anchor into a link span.
        textView.setText(Html.fromHtml("<html>More info here: <a href=\"https://docs.example/SolbeTo_32%20ARM\">SolbeTo_32 on github</a>"));
        // Without LinkMovementMethod the link is displayed but taps on it do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
