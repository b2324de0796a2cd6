package com.evnolin.android.logger.service;

import android.hardware.SensorEvent;

import java.io.PrintWriter;

/**
 * Counts full turns from the orientation azimuth (values[0], whole degrees), using a ring buffer
 * of the last 10 readings.
 */
public class RotationDetector {

	// The number of objects that are considered per analysis
	private static final int BUFFER_SIZE = 10;
	// The number of events received before we analyze the buffer
	private static final int CHECK_FREQUENCY = 5;
	// The minimum number of values to consider
	private static final int MINIMUM_POINTS = 5;
	// The percentage of events that need to confirm a potential rotation state
	private static final float UNIFORMITY_THRESHOLD = (float) .8;
	
	private static final int ROTATION_THRESHOLD = 350;
	
	// The number of nanoseconds that we consider long enough for a quarter rotation.
	private static final int ROTATION_QUARTER_TIME = 2000000000;
	
	/**
	 * A value of -1 marks an empty slot. reset fills every slot with it, and findInitialLocation
	 * skips such slots.
	 */
	private final int[] orientationBuffer = new int[BUFFER_SIZE];
	private final int[] temp = new int[BUFFER_SIZE];
	private int bufferHead = 0;
	private boolean spinning;
	private boolean maybeNot;
	private boolean quarter = false;
	private boolean half = false;
	private boolean threequarter = false;
	private long rotationCheckpointTimestamp;
	private int rotationStart;
	private int numRotations = 0;
	private int valuesShift;
	private int roc = 0;
	private PrintWriter orientDebug;
	
	public final void setPrintWriter(PrintWriter orientDebug) {
		this.orientDebug = orientDebug;
	}
	
	public final int getRotations(){
		return numRotations;
	}
	
	public final void reset() {
		bufferHead=0;
		spinning= false;
		maybeNot= false;
		quarter = false;
		half = false;
		threequarter = false;
		roc = 0;
		rotationStart = -1;
		numRotations = 0;
		valuesShift = 0;
		for (int i = 0; i < BUFFER_SIZE; i++) {
			orientationBuffer[i] = -1;
		}
	}
	
	/**
	 * A jump of more than 180 degrees between neighbours is treated as a wrap across 0/360, and
	 * valuesShift takes a step of 360. For example, 355 to 5 gives -350, the shift becomes -360,
	 * and the caller gets -350 - (-360) = 10.
	 */
	private final boolean boundaryCorrection(int difference) {
		if (difference > 180 && (difference - valuesShift > 180)) {
			valuesShift += 360;
			return true;
		} else if (difference < -180 && (difference - valuesShift < -180)) {
			valuesShift -= 360;
			return true;
		} else {
			return false;
		}
		
	}
	
	private final void restartRotation (SensorEvent event, int value, int localROC) {			
		rotationStart = value;
		roc = localROC;
		spinning = true;
		maybeNot = false;
		rotationCheckpointTimestamp = event.timestamp;
		valuesShift = 0;
		quarter = false;
		half = false;
		threequarter = false;
	}

	/*
	 * returns 0 if enough of the values are following, -1 otherwise
	 */
	private final int followingPattern(int localROC, int numObjects) {

		int numFollowing, numDiverging, divergent;

		numDiverging = 0;
		// Starts at 1 to count the first step temp[0] to temp[1], which defines localROC. With
		// numObjects 5, 4 of the 5 steps must agree to reach 0.8.
		numFollowing = 1;
		divergent = -1;

		// if we are following the data at all
		for (int i = 2; i <= numObjects; i++) {
			int currentDifference = temp[i] - temp[i - 1];
			if (boundaryCorrection(currentDifference)) {
				currentDifference -= valuesShift;
			}
			if (localROC * currentDifference> 0) {
				numFollowing++;
			} else {
				numDiverging++;
				if (divergent == -1) {
					divergent = temp[i];
				}
			}
		}

		// A rotation should average between 4-6 values so it is likely our rotation
		// started at least 1 frame before we record the average
		float followingPercentage = numFollowing / (float) numObjects;
		float divergingPercentage = numDiverging / (float) numObjects;

		if (followingPercentage >= UNIFORMITY_THRESHOLD) {
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * roc holds the direction of the tracked spin. The same sign keeps the spin going, and a
	 * uniform window restarts tracking. While spinning, one non-uniform window is tolerated and a
	 * second ends the spin.
	 */
	private final void detectCurrentRotationState(int numberOfObjects, SensorEvent event) {
		/*
		 * a movement above the initial threshold surpasses our threshold for
		 * analyses, it says positive if values are increasing
		 */
		// calculate initial movement
		int localROC = temp[1] - temp[0];
		// ensure that we aren't going down from 360 to 355 degrees or up from 0 to 5 degrees
		if (boundaryCorrection(localROC)) {
			localROC -= valuesShift;
		}
		// figure out what our surrounding values are doing
		int movementPattern = followingPattern(localROC, numberOfObjects);
		/*
		 * if values are following the pattern, store a negative value to allow
		 * detection of a break in that pattern
		 */
		if (movementPattern > 0) {
			localROC *= -1;
		}

		// if we are not breaking a pattern
		if (roc * localROC > 0) {
			maybeNot = false;
		} else if (movementPattern == 0) {
			/*
			 * if we are looking at uniform data, and we were previously
			 */
			restartRotation(event, temp[1], localROC);
		} else if (movementPattern > 0) {
			// if values are not following and are uniform, reset
			/*
			 * knock off an event due to potential hand movement TODO:
			 * generalize for percentages of CHECK_FREQUENCY
			 */
			restartRotation(event, movementPattern, localROC);
		} else if (spinning && movementPattern == -1) {
			/*
			 * if we are already sort of spinning and are experiencing deviance in
			 * directions, we may want to stop spinning
			 */
			// allow for one misstep before we restart the analyses
			if (maybeNot) {
				spinning = false;
				roc = 0;
			} else {
				maybeNot = true;
			}
		}
	}

	// returns the buffer offset of the oldest usable value, which is stored in temp[0]
	private final int findInitialLocation() {
		// Scans from the oldest slot (bufferHead + 1) and returns the offset of the first filled
		// one, whose value goes to temp[0].
		int i;
		// find the newest initial value
		for (i = 0; i < BUFFER_SIZE; i++) {
			int n = orientationBuffer[(bufferHead + i + 1) % BUFFER_SIZE];

			// if this value is usable, find out how many numbers we can track
			if (n != -1) {
				temp[0] = n;
				break;
			}

		}
		return i;
	}

	/**
	 * Copies the buffer from oldest to newest into temp, collapsing consecutive repeats, and
	 * returns the last index used. For example, 10,10,12,12,15 gives temp 10,12,15 and a return
	 * value of 2.
	 */
	private final int findIndependentValues(int cur) {
		
		int next = 0;
		// store independent values
	
		for (int i = cur; i < BUFFER_SIZE; i++) {
			int n = orientationBuffer[(bufferHead + i + 1) % BUFFER_SIZE];
			if (n != temp[next]) {
				next++;
				temp[next] = n;
			}
		}
		
		return next;
	}

	/*
	 * if we are tracking a spin, see if it has lasted long enough for us to want to consider
	 * it a spin/successful rotation
	 */
	private final void detectQuarterRotation(SensorEvent event, int next) {
		
		// findout how much we have rotated to see if we have passed a quarter we will also want to account for
		// rotations if we notice we have passed a quarter, half or three quarters, then
		// the current value, if we circled around back to the start value, should be over 350
		boundaryCorrection(temp[next] - temp[0]);
		
		/*
		 * it is conceivable that a rotation could have been started without
		 * being fully tracked, this should make up for that
		 */
		
		
		if (quarter) {
			// Checkpoints fall at 90, 180 and 270 degrees from rotationStart, and a turn counts at
			// 350. Each checkpoint renews the timestamp, so every stage must be reached within
			// ROTATION_QUARTER_TIME.
			if (half ) {
				if (threequarter) {
					if(Math.abs(rotationStart - ((int)event.values[0]-valuesShift))>=ROTATION_THRESHOLD){
						numRotations += 1;
						spinning = false;
						roc = 0;
					}
				} else {
					if(Math.abs(rotationStart - ((int)event.values[0]-valuesShift))>=270){
							threequarter = true;
							rotationCheckpointTimestamp = event.timestamp; 
					}
				}
			} else {
				if(Math.abs(rotationStart - ((int)event.values[0]-valuesShift))>=180){
						half = true;
						rotationCheckpointTimestamp = event.timestamp; 
				}
			}
		
		} else {
				if(Math.abs(rotationStart - ((int)event.values[0]-valuesShift))>=90){
						quarter = true;
						rotationCheckpointTimestamp = event.timestamp; 
				}	
			}
	}

	public final void orientationChanged(SensorEvent event) {	
		// The azimuth is truncated to whole degrees before buffering.
		orientationBuffer[bufferHead] = (int)event.values[0];	
		int cur;
		int next;
		// if it is time to analyze
		if (bufferHead%CHECK_FREQUENCY == 0) {

			cur = findInitialLocation();
			next = findIndependentValues(cur);

			// if our data contains the minimum number of points to consider
			if (next>= MINIMUM_POINTS - 1) {

				// analyze current data
				detectCurrentRotationState(next, event);

			}
			
			// if we are tracking a spin, see if it has lasted long enough for us to want to consider
			// it a spin/successful rotation
			if(spinning) {
				// if it is taking a long time to quarter our rotation, reset flags
				/*
				 * TODO: I don't think this works, it is often possible we don't touch
				 * the value back to 0 for > the rotationQuarterTime so we never get to
				 * actually track the rotation
				 */
				if (event.timestamp-rotationCheckpointTimestamp >ROTATION_QUARTER_TIME) {
					spinning = false;
					maybeNot = false;
					roc = 0;
					valuesShift = 0;
					quarter = false;
					half = false;
					threequarter = false;
				} 
				detectQuarterRotation(event, next);
			}

		}

		// modifty buffer head
		bufferHead++;
		// Wraps the head so the buffer always holds the newest 10 readings.
		bufferHead%=BUFFER_SIZE;
		
	}
			
}
