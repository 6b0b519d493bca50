package org.jalvivik.query.message.cache;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.jalvivik.tools.Util;
import org.jalvivik.tools.crypto.signature.CertID;

/**
 * A cache entry contains responses from multiple levels of a P2P SPIN query.
 * 
 * The expected total number of responses
 * and the responses received so far, can be queried, and a test for timeout implemented.
 * 
 * The general contract of {@link CacheEntry} is that it should be treated as immutable,
 * from the outside. All updates should be through
 * this class, allowing it to handle synchronization issues.
 * 
 * Of note is that getResponses is a synchronized composite operation.
 * That means that if the list of responses is scanned, overall, by the outer-level
 * code, then caching of the various levels is performed, then 
 * the data may be inconsistent, as any of the caches may be updated while other operations on 
 * other caches (of the same overall object) are happening.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CacheEntry")
@XmlRootElement
public final class CacheEntry 
{
	//
	// fields
	//
	
	/** The minimum recognized level. */
	public static final int MinLevel = 1;
	
	/** The current responses for this query */
	protected final Map<Integer, ResponsesByCertID> responsesBylevel = Collections.synchronizedMap(Util.<Integer, ResponsesByCertID>makeHashMap());

	/** The timestamp indicating when this query was initialized. */
	@XmlElement(required = true)
	@XmlSchemaType(name = "dateTime")
	protected volatile Calendar timestamp;
	
	/** Locks code blocks that need to access all of responsesBylevel as a single operation. */
	protected transient Object lock = new Object();
	
	//
	// static methods
	//	
	
	
	/**
	 * Creates a deep copy of a cache entry.
	 * 
	 * @param entry The non-null cache entry.
	 * @return as described
	 */
	public final static CacheEntry copyOf(CacheEntry entry) {
		// The copy carries the source's timestamp, so it answers isExpired as the source does.
		return new CacheEntry(entry);
	}
	
	//
	// constructors
	//

	/**
	 * The default constructor of a cache entry -- for JAXB only.
	 */
	public CacheEntry() {
		// The cast selects the map constructor; a bare null would be ambiguous with the private
		// CacheEntry constructor.
		this((Map<Integer, ResponsesByCertID>) null);
	}
	
	/**
	 * Constructs a new cache entry.
	 * 
	 * A copy is made of the input map data.
	 * 
	 * @param responsesByLevel The initial cached responses by level, which may be null or empty.
	 */
	protected CacheEntry(Map<Integer, ResponsesByCertID> responsesByLevel) {
		// A null or empty map leaves no levels. Only the outer map is copied; the
		// ResponsesByCertID values are the same objects as in the caller's map.
		if (responsesByLevel != null)
			responsesBylevel.putAll(responsesByLevel);
		updateTimestamp();
	}
	
	/**
	 * Constructs a new cache entry as a deep copy of another.
	 * 
	 * @param entry The non-null entry.
	 */
	private CacheEntry(CacheEntry entry) {
		Util.guardNotNull(entry);
		// Each level gets its own ResponsesByCertID, with the expected count and responses copied,
		// so later adds to either entry leave the other unchanged. The source's lock keeps new
		// levels out while its key set is iterated.
		synchronized(entry.lock) {
			for (Integer level: entry.getResponsesByLevel().keySet()) {
				responsesBylevel.put(level, new ResponsesByCertID(entry.getResponsesByLevel().get(level)));
			}
		}
		timestamp = entry.getTimestamp();
	}

	//
	// getters and setters
	//
	
	protected Map<Integer, ResponsesByCertID> getResponsesByLevel() {
		return responsesBylevel;
	}	
	
	/**
	 * Gets the known levels, as per which responses have been stored.
	 * 
	 * @return as described
	 */
	protected Set<Integer> getKnownLevels() {
		return Util.asSet(responsesBylevel.keySet());
	}
	
	/**
	 * Gets the responses cache at a level, and if not found, adds
	 * an empty one, and returns it.
	 * 
	 * @param level The level.
	 * @return as described.
	 */
	protected ResponsesByCertID getResponsesAtLevel(Integer level) {
		// Levels start at MinLevel (1); zero or negative levels are rejected.
		Util.require(level >= MinLevel);
		ResponsesByCertID responsesForLevel;
		// The check and the insert run under one lock so that two threads asking for the same new
		// level get the same instance. Otherwise one thread's later responses could go into a map
		// that is then replaced.
		synchronized(lock) {
			if (responsesBylevel.containsKey(level))
				responsesForLevel = responsesBylevel.get(level);
			else {
				responsesForLevel = new ResponsesByCertID();
				responsesBylevel.put(level, responsesForLevel);
			}
		}
		return responsesForLevel;
	}
	
	/**
	 * Gets the expected count for a level, or, if none is found,
	 * then null.
	 * 
	 * @param level The level.
	 * @return The expected count
	 */
	protected final Count getExpectedCountForLevel(int level) {
		Util.require(level >= MinLevel);
		synchronized(lock) {
			// This returns null only when no entry exists for the level or its count is null. A
			// stored but unknown count is returned as Count.Unknown.
			if (hasAnyInfoAboutLevel(level))
				return responsesBylevel.get(level).getExpectedCount();
		}
		return null;
	}
	
	/**
	 * Checks if there is any info about a level.
	 * 
	 * @param level The level.
	 * @return true if and only if info was found.
	 */
	protected final boolean hasAnyInfoAboutLevel(int level) {
		Util.require(level >= MinLevel);
		// This takes no lock itself; callers that need a consistent view hold the entry lock
		// around it.
		ResponsesByCertID responsesForLevel = responsesBylevel.get(level);
		return responsesForLevel != null && responsesForLevel.getExpectedCount() != null;
	}
	
	/**
	 * Checks if the number of expected responses is unknown
	 * for the given level.
	 * 
	 * @param level The level.
	 * 
	 * @return true if and only if it is unknown.
	 */
	protected final boolean levelIsUnknown(int level) {
		Util.require(level >= MinLevel);
		boolean result = false;
		synchronized(lock) {
			// A level with no info counts as unknown, just like one whose stored count is Unknown.
			result = !hasAnyInfoAboutLevel(level) || responsesBylevel.get(level).getExpectedCount().isUnknown();
		}
		return result;
	}
	
	/**
	 * Gets the responses associated with this cache entry.
	 * 
	 * The collection is newly allocated.
	 * 
	 * @return the responses
	 */
	public Collection<String> getResponses() {
		Collection<String> results = Util.<String>makeArrayList();
		synchronized(lock) {
			// Levels without expected-count info are skipped, so their responses are not returned.
			for (int level: responsesBylevel.keySet()) {
				if (hasAnyInfoAboutLevel(level))
					results.addAll(responsesBylevel.get(level).values());
			}
		}
		return results;
	}
	
	/**
	 * Gets the number of responses found at a given level.
	 * 
	 * @param level The level.
	 * 
	 * @return The number of responses associated with the given level.
	 */
	protected int getNumResponsesAtLevel(int level) {
		Util.require(level >= MinLevel);
		synchronized(lock) {
			// A missing level counts as zero and, unlike getResponsesAtLevel, no empty entry is
			// created for it.
			return responsesBylevel.containsKey(level) ? responsesBylevel.get(level).size() : 0;
		}
	}
	
	/**
	 * Adds a response at a given level.
	 * 
	 * @param level The level.
	 * @param nodeID The ID of the node issuing the response.
	 * @param response The response data.
	 */
	public void addResponse(int level, CertID nodeID, String response) {
		Util.require(level >= MinLevel);
		Util.guardNotNull(nodeID);
		// This creates the level if it is missing. The put locks only this level's map, not the
		// entry lock.
		ResponsesByCertID responsesForLevel = getResponsesAtLevel(level);
		synchronized(responsesForLevel) {
			responsesForLevel.put(nodeID, response);
		}
		// Each response refreshes the timestamp, so expiry is measured from the latest response,
		// not from creation.
		updateTimestamp();
	}
	
	/**
	 * Updates the timestamp to the current time.
	 */
	private void updateTimestamp() {
		timestamp = new GregorianCalendar();
	}

	/**
	 * Returns whether or not this cache entry is expired,
	 * for a given maximum age.
	 * 
	 * @param maxAgeInMillis The positive number of millis indicating the max age for this to be considered fresh.
 	 * @return true if and only if it more than that old.
	 */
	public boolean isExpired(long maxAgeInMillis) {
		Util.require(maxAgeInMillis > 0);
		long now = new GregorianCalendar().getTimeInMillis();
		long delta = 1000; 		// 1 second
		// This allows one extra second of grace. With timestamp 10,000 and maxAge 5,000, now
		// 16,000 gives 15,000 < 15,000, which is false, so the entry is not expired; at now 16,001
		// it is expired.
		return timestamp.getTimeInMillis() + maxAgeInMillis < now - delta;
	}
	
	/**
	 * Gets the current number of expected responses.
	 * 
	 * @return as described. Levels whose expected count is unknown are not counted.
	 */
	public int getNumExpectedResponses() {
		int result = 0;
		synchronized(lock) {
			for (int level : responsesBylevel.keySet()) {
				Count expectedForLevel = responsesBylevel.get(level).getExpectedCount();
				// Unknown levels are skipped so that Unknown's internal value of -1 is not added
				// to the total.
				if (!expectedForLevel.isUnknown())
					result += expectedForLevel.getValue();
			}
		}
		return result;
	}
	
	/**
	 * Gets the current number of responses received at all levels.
	 * 
	 * @return as described.
	 */
	public int getNumResponses() {
		int result = 0;
		synchronized(lock) {
			for (int level: responsesBylevel.keySet()) {
				// This counts responses at every level, including levels that getResponses skips
				// for lacking info.
				result += responsesBylevel.get(level).size();
			}
		}
		return result;
	}

	/**
	 * Gets the current timestamp.
	 * 
	 * @return as described.
	 */
	public Calendar getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the timestamp.
	 * 
	 * @param timestamp The new timestamp.
	 */
	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}	
	
	//
	// Object methods
	//
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the responses take part in hashCode and equals; the timestamp does not. Entries
		// with the same responses at different times are equal.
		result = prime * result + ((responsesBylevel == null) ? 0 : responsesBylevel.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CacheEntry other = (CacheEntry) obj;
		if (responsesBylevel == null) {
			if (other.responsesBylevel != null)
				return false;
		} else if (!responsesBylevel.equals(other.responsesBylevel))
			return false;
		return true;
	}
	
	public String toString() {
		return Util.concat(new Object[]{ 
				"timestamp: ", getTimestamp(),
				" num responses: ", getNumResponses(),
				" responses: ", responsesBylevel});
	}

	//
	// other classes
	//
	
	/**
	 * A map of cache responses, keyed by CertID.
	 * 
	 * Note that operations on the keySet and valueSet may be inconsistent uses of the
	 * the key set and set values.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "ResponsesByCertID")
	@XmlRootElement
	protected static class ResponsesByCertID implements Map<CertID, String> {
		
		/** The number of expected responses */
		private volatile Count expected = Count.Unknown;
		
		/** The responses by cert ID */
		private final Map<CertID, String> responses = Collections.synchronizedMap(Util.<CertID, String>makeHashMap());
		
		private final transient Object lock = new Object();
		
		ResponsesByCertID(ResponsesByCertID entry) {
			Util.guardNotNull(entry);
			// A null count from the source becomes Unknown.
			this.expected = entry.expected == null ? Count.Unknown : entry.expected;
			// The source map's own lock keeps concurrent puts out while it is copied.
			synchronized(entry.responses) {
				this.responses.putAll(entry.responses);
			}
		}
		
		public ResponsesByCertID() {}

		public Count getExpectedCount() {
			return expected;
		}

		public void setExpectedCount(Count expected) {
			synchronized(lock) {
				// Null is stored as Unknown.
				this.expected = expected == null ? Count.Unknown : expected;
			}
		}

		public void setExpectedCount(int expected) {
			synchronized(lock) {
				// A negative value becomes Unknown through Count.valueOf.
				this.expected = Count.valueOf(expected);
			}
		}

		// 
		// MAP methods
		//
		
		public void clear() {
			responses.clear();
		}

		public boolean containsKey(Object key) {
			return responses.containsKey(key);
		}

		public boolean containsValue(Object value) {
			return responses.containsValue(value);
		}

		public Set<java.util.Map.Entry<CertID, String>> entrySet() {
			return responses.entrySet();
		}

		public boolean equals(Object o) {
			// Equality and hashing use only the responses, so the expected count is ignored. The
			// comparison also succeeds against any plain Map with the same mappings.
			return responses.equals(o);
		}

		public String get(Object key) {
			return responses.get(key);
		}

		public int hashCode() {
			return responses.hashCode();
		}

		public boolean isEmpty() {
			return responses.isEmpty();
		}

		public Set<CertID> keySet() {
			// The returned views are live and backed by the inner map; changes made through them
			// show in this object.
			return responses.keySet();
		}

		public String put(CertID key, String value) {
			return responses.put(key, value);
		}

		public void putAll(Map<? extends CertID, ? extends String> m) {
			responses.putAll(m);
		}

		public String remove(Object key) {
			return responses.remove(key);
		}

		public int size() {
			return responses.size();
		}

		public String toString() {
			return responses.toString();
		}

		public Collection<String> values() {
			return responses.values();
		}		
	}
	
}
