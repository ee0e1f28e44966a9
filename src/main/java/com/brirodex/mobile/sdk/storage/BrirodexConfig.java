/*
 * Holds the settings for sensor event capture. The nested Builder collects per-event-type change
 * thresholds, normal and boost sampling intervals, session limits, a thread priority, a label,
 * per-name track limits and initial key/value pairs, and it rejects some invalid inputs. build()
 * copies these into a new BrirodexConfig, whose constructor is private. Readers then query the
 * config through switch-based getters keyed by EventType or SensorType. Those getters return 0 for
 * any type that has no matching field. Sampling intervals are stored in milliseconds, and
 * getSampleRate converts them to microseconds.
 */
package com.brirodex.mobile.sdk.storage;

import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Instances can only be made through Builder.build(), because the constructor is private. There
 * are only getters, so each value stays as it was when build() ran.
 */
public class BrirodexConfig {

	@Getter
	private int label = 0;
	
	@Getter
	private boolean showDebug;
	
	@Getter
	private SensorType[] acceptableSensors;
	
	@Getter
	private int circularCapacity;

	/**
	 * Durations per track name, already converted to milliseconds by the builder. It is a separate
	 * copy of the builder's map.
	 */
	private Map<String, Long> contextTrackDuration;

	/**
	 * Amounts per track name. The builder rejects negative values, so 0 is a valid stored amount.
	 */
	private Map<String, Integer> contextTrackAmount;

	@Getter
	private String[][] initKeyValues;
	
	private boolean extraTestMode;

	@Getter
	private long sessionTimeoutDurationMillis;
	
	@Getter
	private long sessionMaxCapacity;
	
	@Getter
	private long boostModeDurationMillis;
	
	/**
	 * These fields are returned by getBoostEpsilon. Each is zero unless set through
	 * Builder.setBoostEpsilon, which rejects negative values.
	 */
	private float boostEpsilonBattery;
	private float boostEpsilonOrientation;
	private float boostEpsilonAccelerometer;
	private float boostEpsilonMagneticField;
	private float boostEpsilonGyroscope;
	private float boostEpsilonProximity;
	private float boostEpsilonLight;
	private float boostEpsilonPressure;
	private float boostEpsilonAmbientTemperature;
	private float boostEpsilonStepDetector;
	private float boostEpsilonGeomagneticRotationVector;
	
	/**
	 * These fields are returned by getEpsilon. Each defaults to 0.0f in the builder and cannot be
	 * negative.
	 */
	private float epsilonBattery;
	private float epsilonOrientation;
	private float epsilonAccelerometer;
	private float epsilonMagneticField;
	private float epsilonGyroscope;
	private float epsilonProximity;
	private float epsilonLight;
	private float epsilonPressure;
	private float epsilonAmbientTemperature;
	private float epsilonStepDetector;
	private float epsilonGeomagneticRotationVector;
	
	/**
	 * Stored in milliseconds. getSampleRate multiplies them by 1000, while getSampleRateMillis
	 * returns them unchanged.
	 */
	private int sampleRateMoveMillis;
	private int sampleRateOrientationMillis;
	private int sampleRateAccelerometerMillis;
	private int sampleRateMagneticFieldMillis;
	private int sampleRateGyroscopeMillis;
	private int sampleRateGeomagneticRotationVectorMillis;

	/**
	 * Stored as long, but Builder.setBoostSampleRate accepts only an int, so the values are
	 * widened on assignment.
	 */
	private long boostSampleRateMoveMillis;
	private long boostSampleRateOrientationMillis;
	private long boostSampleRateAccelerometerMillis;
	private long boostSampleRateMagneticFieldMillis;
	private long boostSampleRateGyroscopeMillis;
	private long boostSampleRateGeomagneticRotationVectorMillis;
	
	@Getter
	private int threadPriority;
	
	public boolean getExtraTestMode() {
		return extraTestMode;
	}
	
	/**
	 * Checks containsKey before get, so a missing name returns 0 instead of unboxing null. A
	 * missing name therefore looks the same as a stored duration of 0.
	 */
	public long getContextTrackDuration(String contextTrackName) {
		if(contextTrackDuration.containsKey(contextTrackName))
			return contextTrackDuration.get(contextTrackName);
		else
			return 0;
	}
	
	/**
	 * Returns -1 for a missing name. This keeps it distinct from a stored amount of 0, which the
	 * builder allows.
	 */
	public int getContextTrackAmount(String contextTrackName) {
		if(contextTrackAmount.containsKey(contextTrackName))
			return contextTrackAmount.get(contextTrackName);
		else
			return -1;
	}
	
	/**
	 * ON_MOVE and any other unlisted type fall to the default and return 0. A caller cannot tell
	 * that apart from a threshold that was left at 0.
	 */
	public float getBoostEpsilon(EventType type) {
		switch (type) {
		case ON_BATTERY_CHANGE:
			return boostEpsilonBattery;
		case ON_ORIENTATION_CHANGE:
			return boostEpsilonOrientation;
		case ON_ACCELEROMETER:
			return boostEpsilonAccelerometer;
		case ON_MAGNETIC_FIELD:
			return boostEpsilonMagneticField;
		case ON_GYROSCOPE:
			return boostEpsilonGyroscope;
		case ON_PROXIMITY:
			return boostEpsilonProximity;
		case ON_LIGHT:
			return boostEpsilonLight;
		case ON_PRESSURE:
			return boostEpsilonPressure;
		case ON_AMBIENT_TEMPERATURE:
			return boostEpsilonAmbientTemperature;
		case ON_STEP_DETECTOR:
			return boostEpsilonStepDetector;
		case ON_GEOMAGNETIC_ROTATION_VECTOR:
			return boostEpsilonGeomagneticRotationVector;
		default:
			return 0;
		}
	}
	
	/**
	 * Only the six types that have a boost interval field are covered. For example, ON_LIGHT
	 * returns 0.
	 */
	public long getBoostSampleRateMillis(EventType type) {
		switch (type) {
		case ON_MOVE:
			return boostSampleRateMoveMillis;
		case ON_ORIENTATION_CHANGE:
			return boostSampleRateOrientationMillis;
		case ON_ACCELEROMETER:
			return boostSampleRateAccelerometerMillis;
		case ON_MAGNETIC_FIELD:
			return boostSampleRateMagneticFieldMillis;
		case ON_GYROSCOPE:
			return boostSampleRateGyroscopeMillis;
		case ON_GEOMAGNETIC_ROTATION_VECTOR:
			return boostSampleRateGeomagneticRotationVectorMillis;
		default:
			return 0;
		}
	}
	
	/**
	 * Uses the same type set as getBoostEpsilon. Unlisted types such as ON_MOVE return 0.
	 */
	public float getEpsilon(EventType type) {
		switch (type) {
		case ON_BATTERY_CHANGE:
			return epsilonBattery;
		case ON_ORIENTATION_CHANGE:
			return epsilonOrientation;
		case ON_ACCELEROMETER:
			return epsilonAccelerometer;
		case ON_MAGNETIC_FIELD:
			return epsilonMagneticField;
		case ON_GYROSCOPE:
			return epsilonGyroscope;
		case ON_PROXIMITY:
			return epsilonProximity;
		case ON_LIGHT:
			return epsilonLight;
		case ON_PRESSURE:
			return epsilonPressure;
		case ON_AMBIENT_TEMPERATURE:
			return epsilonAmbientTemperature;
		case ON_STEP_DETECTOR:
			return epsilonStepDetector;
		case ON_GEOMAGNETIC_ROTATION_VECTOR:
			return epsilonGeomagneticRotationVector;
		default:
			return 0;
		}
	}

	// sample rate in microseconds
	public int getSampleRate(EventType type) {
		// Multiplies in int arithmetic, so 20 ms becomes 20000 µs. Stored values above 2147483 ms
		// would exceed the int range after multiplying.
		switch (type) {
		case ON_MOVE:
			return sampleRateMoveMillis * 1000;
		case ON_ORIENTATION_CHANGE:
			return sampleRateOrientationMillis * 1000;
		case ON_ACCELEROMETER:
			return sampleRateAccelerometerMillis * 1000;
		case ON_MAGNETIC_FIELD:
			return sampleRateMagneticFieldMillis * 1000;
		case ON_GYROSCOPE:
			return sampleRateGyroscopeMillis * 1000;
		case ON_GEOMAGNETIC_ROTATION_VECTOR:
			return sampleRateGeomagneticRotationVectorMillis * 1000;
		default:
			return 0;
		}
	}

	// sample rate in microseconds
	public int getSampleRate(SensorType type) {
		// There is no case for movement here, so only five sensor types map to an interval and
		// every other type gets 0.
		switch (type) {
			case TYPE_ORIENTATION_CHANGE:
				return sampleRateOrientationMillis * 1000;
			case TYPE_ACCELEROMETER:
				return sampleRateAccelerometerMillis * 1000;
			case TYPE_MAGNETIC_FIELD:
				return sampleRateMagneticFieldMillis * 1000;
			case TYPE_GYROSCOPE:
				return sampleRateGyroscopeMillis * 1000;
			case TYPE_GEOMAGNETIC_ROTATION_VECTOR:
				return sampleRateGeomagneticRotationVectorMillis * 1000;
			default:
				return 0;
		}
	}
	
	/**
	 * Returns the raw millisecond value used by the microsecond variant above. For example, a
	 * stored 20 comes back as 20, not 20000.
	 */
	public int getSampleRateMillis(EventType type) {
		switch (type) {
		case ON_MOVE:
			return sampleRateMoveMillis;
		case ON_ORIENTATION_CHANGE:
			return sampleRateOrientationMillis;
		case ON_ACCELEROMETER:
			return sampleRateAccelerometerMillis;
		case ON_MAGNETIC_FIELD:
			return sampleRateMagneticFieldMillis;
		case ON_GYROSCOPE:
			return sampleRateGyroscopeMillis;
		case ON_GEOMAGNETIC_ROTATION_VECTOR:
			return sampleRateGeomagneticRotationVectorMillis;
		default:
			return 0;
		}
	}
	
	/**
	 * Being private forces all construction through Builder.build(), so every instance starts from
	 * the builder's validated values.
	 */
	private BrirodexConfig(){
		super();
	}
	
	/**
	 * Field initialisers act as defaults, and each setter returns this for chaining. build() can
	 * be called more than once, and each call produces new map copies.
	 */
	public static class Builder{

		private int label = 0;
		private boolean showDebug = false;
		/**
		 * A repeated key overwrites the earlier value, so each key produces only one row in
		 * initKeyValues.
		 */
		private final Map<String, String> keyValueMap = new HashMap<String, String>();
		private final Map<String, Long> contextTrackDuration = new HashMap<String, Long>();
		private final Map<String, Integer> contextTrackAmount = new HashMap<String, Integer>();
		private boolean extraTestMode = false;
		private long sessionTimeoutDurationMillis = 0;
		private long sessionMaxCapacity = 0;
		/**
		 * This default is used by every built config unless setBoostModeDurationMillis is called.
		 */
		private long boostModeDurationMillis = 1000;

		private float epsilonBattery = 0.0f;
		private float epsilonOrientation = 0.0f;
		private float epsilonAccelerometer = 0.0f;
		private float epsilonMagneticField = 0.0f;
		private float epsilonGyroscope = 0.0f;
		private float epsilonProximity = 0.0f;
		private float epsilonLight = 0.0f;
		private float epsilonPressure = 0.0f;
		private float epsilonAmbientTemperature = 0.0f;
		private float epsilonStepDetector  = 0.0f;
		private float epsilonGeomagneticRotationVector = 0.0f;
		

		/**
		 * These fields have no initialiser, so they are 0 until setSampleRate is called for the
		 * matching type.
		 */
		private int sampleRateMoveMillis;
		private int sampleRateOrientationMillis;
		private int sampleRateAccelerometerMillis;
		private int sampleRateMagneticFieldMillis;
		private int sampleRateGyroscopeMillis;
		private int sampleRateGeomagneticRotationVectorMillis;
		
		private SensorType[] acceptableSensors;
		private int circularCapacity;
	
		private float boostEpsilonBattery;
		private float boostEpsilonOrientation;
		private float boostEpsilonAccelerometer;
		private float boostEpsilonMagneticField;
		private float boostEpsilonGyroscope;
		private float boostEpsilonProximity;
		private float boostEpsilonLight;
		private float boostEpsilonPressure;
		private float boostEpsilonAmbientTemperature;
		private float boostEpsilonStepDetector;
		private float boostEpsilonGeomagneticRotationVector;
		
		private long boostSampleRateMoveMillis;
		private long boostSampleRateOrientationMillis;
		private long boostSampleRateAccelerometerMillis;
		private long boostSampleRateMagneticFieldMillis;
		private long boostSampleRateGyroscopeMillis;
		private long boostSampleRateGeomagneticRotationVectorMillis;
		
		// Java thread priority: one of Thread.MIN_PRIORITY, Thread.NORM_PRIORITY, Thread.MAX_PRIORITY
		private int threadPriority = Thread.MAX_PRIORITY;

		/**
		 * Copies every builder field onto a new config. The two track maps are copied into new
		 * HashMaps and the key/value map is flattened into an array, so later builder calls do not
		 * change a config that was already built. acceptableSensors is not copied; the config
		 * shares the same array reference.
		 */
		public BrirodexConfig build(){
			BrirodexConfig config = new BrirodexConfig();
			config.showDebug = this.showDebug;
			config.acceptableSensors = this.acceptableSensors;
			config.circularCapacity = this.circularCapacity;
			config.contextTrackDuration = new HashMap<String,Long>(this.contextTrackDuration);
			config.contextTrackAmount = new HashMap<String,Integer>(this.contextTrackAmount);
			// The array is sized from the map, so the index i ends at exactly size() and never
			// runs past it. For example, two keys produce a 2x2 array.
			String[][] initKeyValues = new String[this.keyValueMap.size()][2];
			int i = 0;
			for(Map.Entry<String, String> kv : this.keyValueMap.entrySet()){
				initKeyValues[i++] = new String[]{kv.getKey(),kv.getValue()};
			}
			config.initKeyValues = initKeyValues;
			config.sessionTimeoutDurationMillis = this.sessionTimeoutDurationMillis;
			config.sessionMaxCapacity = this.sessionMaxCapacity;
			config.boostModeDurationMillis = this.boostModeDurationMillis;
			
			config.epsilonBattery = epsilonBattery;
			config.epsilonOrientation = epsilonOrientation;
			config.epsilonAccelerometer = epsilonAccelerometer;
			config.epsilonMagneticField = epsilonMagneticField;
			config.epsilonGyroscope = epsilonGyroscope;
			config.epsilonProximity = epsilonProximity;
			config.epsilonLight = epsilonLight;
			config.epsilonPressure= epsilonPressure;
			config.epsilonAmbientTemperature = epsilonAmbientTemperature;
			config.epsilonStepDetector = epsilonStepDetector;
			config.epsilonGeomagneticRotationVector = epsilonGeomagneticRotationVector;
			config.sampleRateMoveMillis = this.sampleRateMoveMillis;
			config.sampleRateOrientationMillis = this.sampleRateOrientationMillis;
			config.sampleRateAccelerometerMillis = this.sampleRateAccelerometerMillis;
			config.sampleRateMagneticFieldMillis = this.sampleRateMagneticFieldMillis;
			config.sampleRateGyroscopeMillis = this.sampleRateGyroscopeMillis;
			config.sampleRateGeomagneticRotationVectorMillis = this.sampleRateGeomagneticRotationVectorMillis;
			config.extraTestMode = extraTestMode;
			
			config.boostEpsilonBattery = boostEpsilonBattery;
			config.boostEpsilonOrientation = boostEpsilonOrientation;
			config.boostEpsilonAccelerometer = boostEpsilonAccelerometer;
			config.boostEpsilonMagneticField = boostEpsilonMagneticField;
			config.boostEpsilonGyroscope = boostEpsilonGyroscope;
			config.boostEpsilonProximity = boostEpsilonProximity;
			config.boostEpsilonLight = boostEpsilonLight;
			config.boostEpsilonPressure= boostEpsilonPressure;
			config.boostEpsilonAmbientTemperature = boostEpsilonAmbientTemperature;
			config.boostEpsilonStepDetector = boostEpsilonStepDetector;
			config.boostEpsilonGeomagneticRotationVector = boostEpsilonGeomagneticRotationVector;
			config.boostSampleRateMoveMillis = this.boostSampleRateMoveMillis;
			config.boostSampleRateOrientationMillis = this.boostSampleRateOrientationMillis;
			config.boostSampleRateAccelerometerMillis = this.boostSampleRateAccelerometerMillis;
			config.boostSampleRateMagneticFieldMillis = this.boostSampleRateMagneticFieldMillis;
			config.boostSampleRateGyroscopeMillis = this.boostSampleRateGyroscopeMillis;
			config.boostSampleRateGeomagneticRotationVectorMillis = this.boostSampleRateGeomagneticRotationVectorMillis;
			config.threadPriority = this.threadPriority;
			config.label = this.label;
			return config;
		}
		public Builder setLabel(int label){
			// Any value outside these four throws, and the stored label stays unchanged. For
			// example, 3 throws.
			if(label == -1 || label == 0 || label== 1 || label == 2)
				this.label = label;
			else
				throw new IllegalArgumentException("Illegal label value!");
			return this;
		}
		
		public Builder setThreadPriority(int threadPriority){
			// Only the three named Thread constants pass. For example, 7 lies inside Java's
			// priority range but still throws.
			if(threadPriority == Thread.MIN_PRIORITY || threadPriority == Thread.NORM_PRIORITY || threadPriority == Thread.MAX_PRIORITY )
				this.threadPriority = threadPriority;
			else
				throw new IllegalArgumentException("Illegal thread priority value!");
			return this;
		}
		
		public Builder setExtraTestMode(boolean mode){
			this.extraTestMode = mode;
			return this;
		}
		
		public Builder setSessionTimeoutDuration(long duration, TimeUnit unit){
			// For example, 5 with TimeUnit.MINUTES is stored as 300000. TimeUnit.toMillis
			// saturates at Long.MAX_VALUE rather than wrapping.
			this.sessionTimeoutDurationMillis = unit.toMillis(duration);
			return this;
		}
		
		public Builder setSessionMaxCapacity(long value){
			// No range check, so negative or zero values are stored as given.
			this.sessionMaxCapacity = value;
			return this;
		}
		
		
		public Builder setBoostModeDurationMillis(long value){
			// Stored without validation.
			this.boostModeDurationMillis = value;
			return this;
		}
		

		/**
		 * The value is checked before the type, so a negative value throws the "illegal value"
		 * message even for a type that is not supported.
		 */
		public Builder setBoostSampleRate(EventType type, int value){
			// This unbraced if covers the whole switch, and the else below pairs with it.
			if(value >= 0)
			switch (type) {
			case ON_MOVE:
				boostSampleRateMoveMillis = value;
				break;
				
			case ON_ORIENTATION_CHANGE:
				boostSampleRateOrientationMillis = value;
				break;

			case ON_ACCELEROMETER:
				boostSampleRateAccelerometerMillis = value;
				break;
				
			case ON_MAGNETIC_FIELD:
				boostSampleRateMagneticFieldMillis = value;
				break;
			case ON_GYROSCOPE:
				boostSampleRateGyroscopeMillis = value;
				break;
				
			case ON_GEOMAGNETIC_ROTATION_VECTOR:
				boostSampleRateGeomagneticRotationVectorMillis = value;
				break;
				
			default:
				// Types with no boost interval field, such as ON_BATTERY_CHANGE, end up here.
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostSampleRate() : type not supported!");
			}
			else
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostSampleRate() : illegal value!");
			return this;
		}

		public Builder setBoostEpsilon(EventType type, float value){
			// NaN fails this comparison, so it throws the negative-value exception.
			if(value >= 0.0f)
			switch (type) {
			case ON_BATTERY_CHANGE:
				boostEpsilonBattery = value;
				break;
			case ON_ORIENTATION_CHANGE:
				boostEpsilonOrientation = value;
				break;

			case ON_ACCELEROMETER:
				boostEpsilonAccelerometer = value;
				break;
				
			case ON_MAGNETIC_FIELD:
				boostEpsilonMagneticField = value;
				break;
			case ON_GYROSCOPE:
				boostEpsilonGyroscope = value;
				break;
			case ON_PROXIMITY:
				boostEpsilonProximity = value;
				break;
			case ON_LIGHT:
				boostEpsilonLight = value;
				break;
			case ON_PRESSURE:
				boostEpsilonPressure = value;
				break;
			case ON_AMBIENT_TEMPERATURE:
				boostEpsilonAmbientTemperature = value;
				break;
			case ON_STEP_DETECTOR:
				boostEpsilonStepDetector = value;
				break;
			case ON_GEOMAGNETIC_ROTATION_VECTOR:
				boostEpsilonGeomagneticRotationVector = value;
				break;
				
			default:
				// ON_MOVE and any other type without a boost threshold field throw here.
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostEpsilon() : type not supported!");
			}
			else
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostEpsilon() : value can't be negative number!");
			return this;
		}
		
		public Builder setEpsilon(EventType type, float value){
			// NaN fails this comparison as well, so only zero or positive numbers are stored.
			if(value >= 0.0f)
			switch (type) {
			case ON_BATTERY_CHANGE:
				epsilonBattery = value;
				break;
			case ON_ORIENTATION_CHANGE:
				epsilonOrientation = value;
				break;

			case ON_ACCELEROMETER:
				epsilonAccelerometer = value;
				break;
				
			case ON_MAGNETIC_FIELD:
				epsilonMagneticField = value;
				break;
			case ON_GYROSCOPE:
				epsilonGyroscope = value;
				break;
			case ON_PROXIMITY:
				epsilonProximity = value;
				break;
			case ON_LIGHT:
				epsilonLight = value;
				break;
			case ON_PRESSURE:
				epsilonPressure = value;
				break;
			case ON_AMBIENT_TEMPERATURE:
				epsilonAmbientTemperature = value;
				break;
			case ON_STEP_DETECTOR:
				epsilonStepDetector = value;
				break;
			case ON_GEOMAGNETIC_ROTATION_VECTOR:
				epsilonGeomagneticRotationVector = value;
				break;
				
			default:
				// Types with no threshold field, such as ON_MOVE, throw here.
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setEpsilon() : type not supported!");
			}
			else
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setEpsilon() : value can't be negative number!");
			return this;
		}

		/**
		 * The value is taken in milliseconds. getSampleRate later multiplies it by 1000.
		 */
		public Builder setSampleRate(EventType type, int value){
			if(value >= 0)
			switch (type) {
			case ON_MOVE:
				this.sampleRateMoveMillis = value;
				break;
				
			case ON_ORIENTATION_CHANGE:
				this.sampleRateOrientationMillis = value;
				break;

			case ON_ACCELEROMETER:
				this.sampleRateAccelerometerMillis = value;
				break;
				
			case ON_MAGNETIC_FIELD:
				this.sampleRateMagneticFieldMillis = value;
				break;
			case ON_GYROSCOPE:
				this.sampleRateGyroscopeMillis = value;
				break;
				
			case ON_GEOMAGNETIC_ROTATION_VECTOR:
				this.sampleRateGeomagneticRotationVectorMillis = value;
				break;
				
			default:
				// Types with no interval field, such as ON_LIGHT, throw here.
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setSampleRate() : type not supported!");
			}
			else
				throw new IllegalArgumentException("BrirodexConfig.Builder -> setSampleRate() : illegal value!");
			return this;
		}
		
		public Builder keyValue(String key, String value){
			// A later call with the same key replaces the earlier value.
			this.keyValueMap.put(key, value);
			return this;
		}
		
		public Builder circularCapacity(int capacity){
			// Stored without validation.
			this.circularCapacity = capacity;
			return this;
		}
		
		public Builder contextTrackDuration(String trackName, long duration, TimeUnit unit){
			// The duration is converted to milliseconds immediately. A repeated track name
			// replaces the earlier duration.
			this.contextTrackDuration.put(trackName, unit.toMillis(duration));
			return this;
		}
		
		
		public Builder contextTrackAmount(String trackName, int amount){
			// Zero passes this check, and only negative amounts throw.
			if(amount >= 0){
				this.contextTrackAmount.put(trackName, amount);
			}else{
				throw new IllegalArgumentException("BrirodexConfig.Builder -> contextTrackAmount() : amount must be a positive number!");
			}
			return this;
		}
		
		public Builder showDebug(boolean showDebug){
			this.showDebug = showDebug;
			return this;
		}
		
		public Builder acceptableSensors(SensorType[] sensors){
			// Keeps the caller's array reference instead of copying it, and null is accepted.
			this.acceptableSensors = sensors;
			return this;
		}
		
	}
}
