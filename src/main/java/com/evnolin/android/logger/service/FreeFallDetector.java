package com.evnolin.android.logger.service;

import android.hardware.SensorEvent;
import android.util.Log;

/**
 * Freefall provider and increasing G test.
 */
public class FreeFallDetector {

	// Minimum number of above threshold events config
	private static final int lowGPeakCount = 1;
	private static final int highGPeakCount = 1;
	// Maximum number of above threshold events config
	private static final int lowGDuration = 4;  // 80ms(50Hz) - 27ms(150Hz)
	private static final int highGDuration = 8; // 160ms(50Hz) - 53ms(150Hz)

	// Thresholds for event start (mG)
	private static final float lowGThreshold = 270;
	private static final float highGThreshold = 400;

	// Hysteresis around the thresholds used to reset the events (mG)
	private static final float lowGHold = 25;
	private static final float highGHold = 100;

	// Count of how many measurements above/below the threshold,
	// provided it is below the duration count
	private int lowGCount;
	private int highGCount;

	// Whether a free-fall is currently in progress
	private boolean falling;

	// Event state (activate+hold) flags
	private boolean lowGEvent;
	private boolean highGEvent;

	/**
	 * Update the free-fall data and return if in free-fall.
	 * @param event  the data from the accel
	 * @return true if in free-fall, false otherwise
	 */
	public boolean update(SensorEvent event) {
		// Convert m/s^2 into mG
		float Ax = event.values[0] * 1000/9.8f;
		// Every axis uses the same scale. 9.8 m/s² gives 1000 mG, and 2.646 m/s² gives 270 mG.
		float Ay = event.values[1] * 1000/9.8f;
		float Az = event.values[2] * 1000/9.8f;

		// Store old flag values to see if new event was triggered
		boolean oldLowGEvent = lowGEvent;
		boolean oldHighGEvent = highGEvent;

		// Update low/high-G metrics
		updateLowG(Ax, Ay, Az);
		updateHighG(Ax, Ay, Az);

		// Report when there is falling and then impact
		if(!oldLowGEvent && lowGEvent) {
			// This is a separate if, not an else. If both events start in the same update, falling
			// ends up false.
			falling = true;
		} if(!oldHighGEvent && highGEvent) {
			falling = false;
		}

		// Always returns true or false
		return falling;
	}

	// Check for low-G events, set old flag for change checks
	private void updateLowG(float Ax, float Ay, float Az) {

		// Eval data for low-G sign
		boolean lowGSig = 
			(Math.abs(Ax) <= lowGThreshold) &&
			(Math.abs(Ay) <= lowGThreshold) &&
			(Math.abs(Az) <= lowGThreshold);

		// Evaluate if above threshold plus hysteresis
		boolean lowGHoldPos = 
			(Math.abs(Ax) > lowGThreshold + lowGHold) ||
			(Math.abs(Ay) > lowGThreshold + lowGHold) ||
			(Math.abs(Az) > lowGThreshold + lowGHold);

		// The count must already be 4, so five low samples in a row are needed: the count goes 0,
		// 1, 2, 3, 4, and the fifth sample starts the event. Readings between 270 and 295 mG make
		// the count drop by one.
		boolean lowGStartNeg = lowGSig && lowGCount == lowGDuration;

		if(lowGStartNeg) {
			lowGEvent = true;
			Log.v("FFD", "Low-G Start");

		} else if(lowGHoldPos) {
			// The event clears only when some axis exceeds 295 mG (270 + 25). It holds between the
			// two values.
			lowGEvent = false;
		}

		// Update count and deactivate measurement when necessary
		if(lowGHoldPos || lowGStartNeg) {
			lowGCount = 0;
		} else if(lowGSig) {
			lowGCount = Math.min(lowGDuration, lowGCount + 1);
		} else {
			lowGCount = Math.max(0, lowGCount - 1);
		}
	}

	// Check for high-G event, set old flag for change checks
	private void updateHighG(float Ax, float Ay, float Az) {

		// Eval data for high-G sign
		boolean highGSig =
			(Math.abs(Ax) >= highGThreshold) ||
			(Math.abs(Ay) >= highGThreshold) ||
			(Math.abs(Az) >= highGThreshold);

		// Evaluate if below threshold minus hysteresis
		boolean highGHoldNeg =
			(Math.abs(Ax) < highGThreshold - highGHold) &&
			(Math.abs(Ay) < highGThreshold - highGHold) &&
			(Math.abs(Az) < highGThreshold - highGHold);

		// Needs the count at 8, so the ninth sample in a row at or above 400 mG starts the event.
		// It clears once every axis is below 300 mG (400 - 100).
		boolean highGStartNeg = highGSig && highGCount == highGDuration;

		if(highGStartNeg) {
			highGEvent = true;
			Log.v("FFD", "High-G Start");                

		} else if(highGHoldNeg) {
			highGEvent = false;
		}

		if(highGHoldNeg || highGStartNeg) {
			highGCount = 0;
		} else if(highGSig) {
			highGCount = Math.min(highGDuration, highGCount + 1);
		} else {
			highGCount = Math.max(0, highGCount - 1);
		}
	}    

	/**
	 * These always return false, whatever the detector state.
	 */
	public boolean isLowG() { return false; }   
	public boolean isHighG() { return false; }      
}
