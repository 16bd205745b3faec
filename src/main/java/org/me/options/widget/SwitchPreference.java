/*
 * A preference row with an on/off switch widget that mirrors and toggles the detection engine.
 * Each bind enables or disables the switch from Engine.getState() and checks it from
 * Engine.isWorking(). A toggle disables the switch and reports the new state to the
 * SwitchInterface, which must be set through setInsterface beforehand. updateState triggers a
 * rebind, which brings the switch back in line with the engine. Tapping the row itself opens the
 * Detector activity.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import org.alvivel.detector.Detector;
import org.alvivel.detector.Engine;
import org.alvivel.detector.R;

public class SwitchPreference extends Preference implements CompoundButton.OnCheckedChangeListener {

	// Interface
	public interface SwitchInterface {		
		// Switch events
		public void onSwitchChanged(boolean state);
	}
	
	// Member varaibles
	private CompoundButton mButton;
	private SwitchInterface mInterface = null;

	// Constructor
	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWidgetLayoutResource(R.layout.detect_switch);
	}

	public void setInsterface(SwitchInterface iface) {
		mInterface = iface;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Set Button switch
		mButton = (CompoundButton) view.findViewById(R.id.detect_switch_preview);
		if(mButton != null) {
			
			// Enable the switch only in the engine states that allow toggling
			switch(Engine.getState()) {
				// States other than these three leave the enabled flag as it was.
				case Engine.RUNNING:
				case Engine.STOPPED:
					mButton.setEnabled(true);
					break;
					
				case Engine.CHANGING:
					mButton.setEnabled(false);
					break;
			}

			// On a freshly bound view the listener is attached only after setChecked, so showing
			// the engine state does not report a change.
			mButton.setChecked(Engine.isWorking());
			mButton.setOnCheckedChangeListener(this);
		}
	}

	@Override
	protected void onClick() {
		this.getContext().startActivity(new Intent(this.getContext(), Detector.class));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch stays disabled until the next bind, for example after updateState, re-reads
		// the engine state.
		mButton.setEnabled(false);
		mInterface.onSwitchChanged(isChecked);
	}

	public void updateState() {
		this.notifyChanged();
	}
}
