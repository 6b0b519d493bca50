package org.jalvivik.query.message.cache;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;
import org.jalvivik.tools.Util;

/**
 * A non-negative count, or the special value Unknown.
 * 
 */
@XmlRootElement
@XmlType(name = "Count") 
@XmlAccessorType(XmlAccessType.FIELD)
public final class Count 
{
	//
	// fields
	//
	
	private static final Logger log 		= Logger.getLogger(Count.class);
	/**
	 * Log levels are read once at class load, so later level changes do not affect these flags.
	 */
	private static final boolean INFO 	= log.isInfoEnabled();
	private static final boolean DEBUG 	= log.isDebugEnabled();

	/** The special value indicating that the count is not known */
	public static final Count Unknown = new Count(-1);

	/** A flyweight cache for frequently used counts */
	private final static Count[] flyweightCache = makeCountArray(25);
	
	/** The value of the count */
	private final int value;
	
	//
	// static methods
	//
	
	/**
	 * Gets the count as described. 
	 * 
	 * Small values are taken from a cache built at class loading time.
	 * Negative values yield Unknown.
	 * 
	 * @param count The count value.
	 * @return the count for the given value.
	 */
	public final static Count valueOf(int count) {
		Count result = null;
		// Negative input maps to the shared Unknown instance. Values 0 to 24 return cached
		// instances, and larger values are newly allocated.
		if (count < 0) {
			if (DEBUG)
				log.debug(Util.concat(new Object[]{"Negative count received: ", count, ", returning Unknown."}));
			result = Unknown;
		}
		else if (count < flyweightCache.length)
			result = flyweightCache[count];
		else
			result = new Count(count);
		return result;
	}
	
	private final static Count[] makeCountArray(int size) {
		Util.require(size > 0);
		Count[] result = new Count[size];
		for (int i : Util.range(size))
			result[i] = new Count(i);
		return result;
	}

	//
	// constructors
	//
	
	private Count() {
		// The no-argument constructor is only for JAXB and yields a count of zero.
		this(0);
	}
	
	private Count(int value) {
		this.value = value;
	}
	
	//
	// getters and setters
	//
	
	/** Returns true if and only if the count value is 'Unknown' */
	public boolean isUnknown() {
		// This compares by value, so any Count holding -1 is unknown, not only the Unknown
		// instance.
		return equals(Unknown);
	}
	
	public int getValue() {
		return value;
	}
	
	//
	// arithmetic methods
	//

	/**
	 * Gets a count that is the result of adding the given value.
	 * 
	 * @return A new count (or cached one) declared as described.
	 * @see {@link #plus(Count)}
	 */
	public Count plus(int increment) {
		// Unknown acts as zero here: Unknown.plus(3) is Count(3), and Count(2).plus(3) is
		// Count(5). A negative sum, such as Count(2).plus(-5) or an int overflow, yields Unknown.
		if (isUnknown())
			return valueOf(increment);
		else
			return valueOf(value + increment);
	}
	
	
	/**
	 * Gets a count that is the result of adding the given value.
	 * If the given count is unknown and this count is unknown,
	 * unknown is returned.
	 * 
	 * @param count The count to add.
	 * @return as described.
	 */
	public Count plus(Count count) {
		Util.guardNotNull(count);
		// When only one side is unknown, it acts as zero and the known side is returned unchanged.
		if (count.isUnknown() && isUnknown())
			return Unknown;
		else if (count.isUnknown() || isUnknown())
			return this.isUnknown() ? count : this;
		else
			return valueOf(value + count.value);
	}
	
	//
	// Object methods
	//
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + value;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Count other = (Count) obj;
		if (value != other.value)
			return false;
		return true;
	}
	
	public String toString() {
		return isUnknown() ? "Unknown" : Util.concat(new Object[]{"Count(", value, ")"});
	}
}
