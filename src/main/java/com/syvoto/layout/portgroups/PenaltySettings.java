/*
 * Holds the routing parameters for one edge: two distances, a reentry penalty, a punishment value,
 * a partition mode and a nested PenaltySettingsBase. Each numeric setter keeps its value
 * non-negative by putting the field's default in place of a negative argument. The partition mode
 * is stored as a byte code and turned back into the enum on each read. copy() builds a fresh
 * instance through the same setters, so the clone goes through the same checks as any other
 * caller.
 */
package com.syvoto.layout.portgroups;

/**
 * Specify the parameters for the routing algorithm for an edge.
 */
public class PenaltySettings {

    /**
     * These defaults are also the fallbacks: each setter uses its constant when given a negative
     * value, and accepts zero as is.
     */
    private static final double DEFAULT_MIN_DISTANCE = 5.0;
    private static final double DEFAULT_MAX_DISTANCE = 10.0;
    private static final int DEFAULT_REENTRY_COUNT = 3;
    private static final int DEFAULT_PUNISHMENT_COUNT = 3;

    private double minimumDistance = DEFAULT_MIN_DISTANCE;

    private double maximumDistance = DEFAULT_MAX_DISTANCE;

    /**
     * The int default widens to 3.0, since the reentry and punishment fields are doubles even
     * though their defaults are named as counts.
     */
    private double reentryPenalty = DEFAULT_REENTRY_COUNT;

    private double punishment = DEFAULT_PUNISHMENT_COUNT;

    /**
     * Stored as the enum's numeric code cast to a byte, and getPartitionMode turns it back with
     * fromValue, so every mode's code must fit in a byte.
     */
    private byte partitionMode = (byte)PartitionMode.NONE.getValue();

    private PenaltySettingsBase penaltySettings = new PenaltySettingsBase();

    public double getMinimumDistance() {
        return minimumDistance;
    }

    /**
     * Sets the minimum distance; negative values are replaced by the default.
     *
     * @param value the minimum distance
     */
    public void setMinimumDistance(double value) {
    	// Only strictly negative input is replaced: for example, -1 stores 5.0 while 0 stores 0.
    	// Nothing checks that the minimum stays below the maximum.
    	if (value < 0){
            value = DEFAULT_MIN_DISTANCE;
    	}

        minimumDistance = value;
    }

    public double getMaximumDistance() {
        return maximumDistance;
    }

    /**
     * Sets the maximum distance; negative values are replaced by the default.
     *
     * @param value the maximum distance
     */
    public void setMaximumDistance(double value) {
    	if (value < 0){
            value = DEFAULT_MAX_DISTANCE;
    	}

        maximumDistance = value;
    }

    public double getReentryPenalty() {
        return reentryPenalty;
    }

    /**
     * Sets the reentry penalty; negative values are replaced by the default.
     *
     * @param value the reentry penalty
     */
    public void setReentryPenalty(double value) {
    	if (value < 0){
            value = DEFAULT_REENTRY_COUNT;
    	}

        reentryPenalty = value;
    }

    public double getPunishment() {
        return punishment;
    }

    /**
     * Sets the punishment; negative values are replaced by the default.
     *
     * @param value the punishment
     */
    public void setPunishment(double value) {
    	if (value < 0){
            value = DEFAULT_PUNISHMENT_COUNT;
    	}

        punishment = value;
    }

    public PartitionMode getPartitionMode() {
        return PartitionMode.fromValue(partitionMode);
    }

    /**
     * Sets the partition mode; unknown modes fall back to {@link PartitionMode#NONE}.
     *
     * @param value the partition mode
     */
    public void setPartitionMode(PartitionMode value) {
    	try{
	    	// The four listed constants are stored by their code, and the default branch maps any
	    	// constant not listed to NONE. A null argument makes the switch throw
	    	// NullPointerException, which the catch below does not intercept.
	    	switch (value) {
	    		case HORIZONTAL:
	    		case VERTICAL:
	    		case BOTH:
	    		case NONE:
	    			this.partitionMode = (byte)value.getValue();
	    			break;
	    		default:
	    			this.partitionMode = (byte)PartitionMode.NONE.getValue();
		    	}
    	}catch(IllegalArgumentException e) {
    		throw e;
    	}
    }

    public PenaltySettingsBase getPenaltySettings() {
        return penaltySettings;
    }

    /**
     * Sets the penalty settings.
     *
     * @param value the penalty settings, must not be <code>null</code>
     */
    public void setPenaltySettings(PenaltySettingsBase value) {
    	try{
        	// Null is rejected, so getPenaltySettings never returns null and copy() can call
        	// copy() on the result without a check.
        	if (value == null){
        		throw new IllegalArgumentException("penaltySettings must not be null");
        	}
    	}
    	catch (IllegalArgumentException e) {
    		throw e;
    	}

        penaltySettings = value;
    }

    /**
     * Creates a copy of this instance.
     *
     * @return a copy of this instance.
     */
    public PenaltySettings copy() {
        PenaltySettings clone = new PenaltySettings();

        clone.setMinimumDistance(this.getMinimumDistance());
        clone.setMaximumDistance(this.getMaximumDistance());
        clone.setReentryPenalty(this.getReentryPenalty());
        clone.setPunishment(this.getPunishment());
        clone.setPartitionMode(this.getPartitionMode());
        // The clone receives the result of PenaltySettingsBase.copy, not this instance's field, so
        // whether the two share nested state depends on that method.
        clone.setPenaltySettings(this.getPenaltySettings().copy());

        return clone;
    }

}
