package org.solbeto.SolbeTo_32;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Static and shared by all instances. It supplies the display density and the dialog context,
	 * so it must be assigned before adjustLayoutForWidth runs.
	 */
	public static Context appContext;

	/**
	 * On click, sets the non-damped switch to the value held in EscSettings.nonDampedMode, so the
	 * switch shows that field at click time rather than whatever the tap toggled.
	 */
	protected class NonDampedModeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			((SwitchCompat)findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(EscSettings.nonDampedMode);
		}
	}

	/**
	 * Lays out the settings panels by hand for a width given in dp, since every offset below is
	 * multiplied by the display density to get pixels. Below 350 it only warns and leaves the
	 * layout unchanged. Below 800 it stacks everything in one centred column, and from 800 on it
	 * splits into two columns. Every id looked up must exist and sit in a RelativeLayout,
	 * otherwise the lookup or the cast throws.
	 */
	private void adjustLayoutForWidth(int width) {

        // appContext must already be set, or this throws before anything is laid out.
        float scale = appContext.getResources().getDisplayMetrics().density;
        
		if (width < 350) {  // unmanageably small screen
        	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        	builder.setTitle("Warning");
        	builder.setMessage("Screen width is too small");
        	// The empty listener means the button only dismisses the dialog.
        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        		}
	        	});
        	builder.setIcon(android.R.drawable.ic_dialog_alert);
    		// Showing the dialog is wrapped so a failure to display it does not abort the caller.
    		// Either way the method returns with the layout unchanged.
    		try {
    			builder.show();
    		} catch (Exception e) {};
		} else if (width < 800) {  // single column layout
            {  // upper group
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider0).getLayoutParams();
                // Centres a 350 dp column. Width 400 at density 2 gives (200 - 175) * 2 = 50 px.
                // Width is halved with integer division first, so an odd width loses half a dp.
                // The branch guard keeps this at 0 or more.
                int marSt = (int)(((width / 2) - 175) * scale); 
                int marTop = (int)(10 * scale); 
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                // Editing the params in place does not relayout the view. setLayoutParams is what
                // requests the new layout, so each view needs this call after its margins change.
                findViewById(R.id.Divider0).setLayoutParams(paramsRL);

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.ESCs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.ESCs).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Timing).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		// Upper rows are 70 dp apart from here on (250, 320, ... 880). Both layouts use
        		// the same upper offsets, so the left column matches the single column row for
        		// row.
        		paramsRL.topMargin = (int)(250 * scale);
        		findViewById(R.id.Timing).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Pwm).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(320 * scale);
        		findViewById(R.id.Pwm).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Rampup_Power).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(390 * scale);
        		findViewById(R.id.Rampup_Power).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Demag_Comp).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(460 * scale);
        		findViewById(R.id.Demag_Comp).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Temperature_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(530 * scale);
        		findViewById(R.id.Temperature_Prot).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		// The chained assignment keeps the value so the dummy view below gets the same top
        		// margin and lies exactly over its partner. Change both together.
        		int marTopCurrentCal = paramsRL.topMargin = (int)(600 * scale);
        		findViewById(R.id.Current_Sense_Cal).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentCal;
        		findViewById(R.id.Current_Sense_Cal_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopCurrentProt = paramsRL.topMargin = (int)(670 * scale);
        		findViewById(R.id.Current_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentProt;
        		findViewById(R.id.Current_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopVoltageProt = paramsRL.topMargin = (int)(740 * scale);
        		findViewById(R.id.Voltage_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopVoltageProt;
        		findViewById(R.id.Voltage_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Max_Acceleration).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(810 * scale);
        		findViewById(R.id.Max_Acceleration).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopBrakeBrake = paramsRL.topMargin = (int)(880 * scale);
        		findViewById(R.id.Brake_On_Stop).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopBrakeBrake;
        		findViewById(R.id.Brake_On_Stop_Dummy).setLayoutParams(paramsRL);
        		
            }
           

            {  // lower group, same column
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider1).getLayoutParams();

                int marSt = (int)(((width / 2) - 175) * scale); 
                int marTop = (int)(10 * scale); 
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Divider1).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Sine_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                // Lower group offsets are the right-column offsets of the two-column layout plus
                // 940 dp (950 = 10 + 940, 1675 = 735 + 940), so the lower settings continue in the
                // same column after the upper ones. Keep both sets in step when moving a row.
                paramsRL.topMargin = (int)(950 * scale);
                findViewById(R.id.Sine_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Non_Damped_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                // Lower rows are 35 dp apart up to Beeps. After that the steps grow to 125, 105,
                // 160 and 160 dp before Music, Direction, LEDs and Throttle_Cal, and the right
                // column keeps the same steps.
                paramsRL.topMargin = (int)(985 * scale);
                findViewById(R.id.Non_Damped_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Low_Rpm_Power_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1020 * scale);
                findViewById(R.id.Low_Rpm_Power_Prot).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Full_Stall_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1055 * scale);
                findViewById(R.id.Full_Stall_Prot).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Auto_Telemetry).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1090 * scale);
                findViewById(R.id.Auto_Telemetry).setLayoutParams(paramsRL);                
                
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Beeps).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1125 * scale);
                findViewById(R.id.Beeps).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Music).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1250 * scale);
                findViewById(R.id.Music).setLayoutParams(paramsRL);
                
                
                
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Direction).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(1355 * scale);
        		findViewById(R.id.Direction).setLayoutParams(paramsRL);
                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.LEDs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1515 * scale);
                findViewById(R.id.LEDs).setLayoutParams(paramsRL);

               
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Throttle_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(1675 * scale);
        		findViewById(R.id.Throttle_Cal).setLayoutParams(paramsRL);
            }
            
		} else { // 800 or wider, sufficient for 2-column layout

            {  // left column
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider0).getLayoutParams();
                // The left column ends 25 dp left of centre and the right column starts 25 dp
                // right of it, leaving a 50 dp gap between two 350 dp columns. At width 800 this
                // gives 400 - 375 = 25 dp for the left column and 425 dp for the right, so the 800
                // threshold keeps the left margin from going negative.
                int marSt = (int)(((width / 2) - 175 - 200) * scale); 
                int marTop = (int)(10 * scale); 
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Divider0).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.ESCs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.ESCs).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Timing).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(250 * scale);
        		findViewById(R.id.Timing).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Pwm).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(320 * scale);
        		findViewById(R.id.Pwm).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Rampup_Power).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(390 * scale);
        		findViewById(R.id.Rampup_Power).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Demag_Comp).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(460 * scale);
        		findViewById(R.id.Demag_Comp).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Temperature_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(530 * scale);
        		findViewById(R.id.Temperature_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopCurrentCal = paramsRL.topMargin = (int)(600 * scale);
        		findViewById(R.id.Current_Sense_Cal).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentCal;
        		findViewById(R.id.Current_Sense_Cal_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopCurrentProt = paramsRL.topMargin = (int)(670 * scale);
        		findViewById(R.id.Current_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentProt;
        		findViewById(R.id.Current_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopVoltageProt = paramsRL.topMargin = (int)(740 * scale);
        		findViewById(R.id.Voltage_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopVoltageProt;
        		findViewById(R.id.Voltage_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Max_Acceleration).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(810 * scale);
        		findViewById(R.id.Max_Acceleration).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopBrakeBrake = paramsRL.topMargin = (int)(880 * scale);
        		findViewById(R.id.Brake_On_Stop).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopBrakeBrake;
        		findViewById(R.id.Brake_On_Stop_Dummy).setLayoutParams(paramsRL);
            }
           
            {  // right column    		   
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider1).getLayoutParams();
                int marSt = (int)(((width / 2) + 25) * scale); 
                int marTop = (int)(10 * scale);
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Divider1).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Sine_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Sine_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Non_Damped_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(45 * scale);
                findViewById(R.id.Non_Damped_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Low_Rpm_Power_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(80 * scale);
                findViewById(R.id.Low_Rpm_Power_Prot).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Full_Stall_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(115 * scale);
                findViewById(R.id.Full_Stall_Prot).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Auto_Telemetry).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(150 * scale);
                findViewById(R.id.Auto_Telemetry).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Beeps).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(185 * scale);
                findViewById(R.id.Beeps).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Music).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(310 * scale);
                findViewById(R.id.Music).setLayoutParams(paramsRL);
                
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Direction).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(415 * scale);
        		findViewById(R.id.Direction).setLayoutParams(paramsRL);        			

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.LEDs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(575 * scale);
                findViewById(R.id.LEDs).setLayoutParams(paramsRL);

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Throttle_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(735 * scale);
        		findViewById(R.id.Throttle_Cal).setLayoutParams(paramsRL);
            }
		}
	}
	
}
