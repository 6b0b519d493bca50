/*
 * Tests for CacheEntry. Most tests start from makeEntry's three responses and check, through
 * public calls only, how responses are grouped by level and node, how expected counts per level
 * add up, when an entry is expired, that equality ignores timestamps, that copyOf gives an equal
 * but independent entry even while another thread is adding, and that a JAXB round trip keeps the
 * entry equal. The only state the tests share is the three final CertID constants, so they can run
 * in any order.
 */
package org.jalvivik.query.message.cache;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;

import org.jalvivik.tools.crypto.signature.CertID;
import org.junit.Test;

public class CacheEntryTest 
{
	private static final CertID A = new CertID("a"), B = new CertID("b"), C = new CertID("c");

	/** An entry with two responses at level 1 and one at level 3. */
	private static CacheEntry makeEntry() {
		CacheEntry entry = new CacheEntry();
		entry.addResponse(1, A, "a1");
		entry.addResponse(1, B, "b1");
		entry.addResponse(3, C, "c3");
		return entry;
	}

	@Test
	public void addResponseCollectsByLevelAndNode() {
		CacheEntry entry = makeEntry();
		// A second response from the same node at the same level replaces the first, so the count
		// stays at 3 and "a1" is gone.
		entry.addResponse(1, A, "a1 again");
		assertEquals(3, entry.getNumResponses());
		assertEquals(new HashSet<String>(Arrays.asList("a1 again", "b1", "c3")), new HashSet<String>(entry.getResponses()));
		assertEquals(2, entry.getNumResponsesAtLevel(1));
		// A level with no responses gives 0, while level 0 itself is rejected below.
		assertEquals(0, entry.getNumResponsesAtLevel(2));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), entry.getKnownLevels());
		assertTrue(entry.toString().contains(" num responses: 3"));

		assertThrows(IllegalArgumentException.class, () -> entry.addResponse(0, A, "x"));
		assertThrows(IllegalArgumentException.class, () -> entry.getNumResponsesAtLevel(0));
		assertThrows(NullPointerException.class, () -> entry.addResponse(1, null, "x"));
		// The rejected calls must leave the entry unchanged.
		assertEquals(3, entry.getNumResponses());
	}

	@Test
	public void expectedCountsPerLevelSkipUnknownLevels() {
		CacheEntry entry = makeEntry();
		// Level 2 was never touched, so it has no info and a null expected count, yet it still
		// counts as unknown.
		assertFalse(entry.hasAnyInfoAboutLevel(2));
		assertNull(entry.getExpectedCountForLevel(2));
		assertTrue(entry.levelIsUnknown(2));
		// Level 1 has responses but no expected count, so it gives the shared Unknown instead of
		// null.
		assertSame(Count.Unknown, entry.getExpectedCountForLevel(1));

		entry.getResponsesAtLevel(1).setExpectedCount(5);
		entry.getResponsesAtLevel(3).setExpectedCount(Count.valueOf(2));
		// Asking for level 4 makes it known, as the check below shows, and a negative count leaves
		// it unknown.
		entry.getResponsesAtLevel(4).setExpectedCount(-1);
		assertEquals(Count.valueOf(5), entry.getExpectedCountForLevel(1));
		assertFalse(entry.levelIsUnknown(1));
		assertTrue(entry.hasAnyInfoAboutLevel(4));
		assertTrue(entry.levelIsUnknown(4));
		// 5 at level 1 plus 2 at level 3 gives 7, and the unknown level 4 adds nothing.
		assertEquals(7, entry.getNumExpectedResponses());
	}

	@Test
	public void isExpiredAllowsOneSecondOfGrace() {
		CacheEntry entry = makeEntry();
		long now = System.currentTimeMillis();
		// An entry 5.5 s old with a 5 s limit is not yet expired, so about a second of grace is
		// allowed; at 7 s it is expired.
		entry.setTimestamp(at(now - 5500));
		assertFalse(entry.isExpired(5000));
		entry.setTimestamp(at(now - 7000));
		assertEquals(now - 7000, entry.getTimestamp().getTimeInMillis());
		assertTrue(entry.isExpired(5000));
		assertThrows(IllegalArgumentException.class, () -> entry.isExpired(0));

		// Adding a response makes the old entry fresh again.
		entry.addResponse(2, A, "a2");
		assertFalse(entry.isExpired(5000));
	}

	@Test
	public void entriesAreEqualByResponsesNotTimestamps() {
		CacheEntry entry = makeEntry(), other = makeEntry();
		other.setTimestamp(at(0));
		assertEquals(entry, other);
		assertEquals(entry.hashCode(), other.hashCode());
		// Changing one response's text breaks equality.
		other.addResponse(3, C, "c3 changed");
		assertNotEquals(entry, other);
	}

	@Test
	public void copyOfIsEqualAndIndependent() {
		CacheEntry entry = makeEntry();
		entry.getResponsesAtLevel(1).setExpectedCount(5);
		entry.setTimestamp(at(System.currentTimeMillis() - 7000));
		// The copy keeps the timestamp and the expected counts.
		CacheEntry copy = CacheEntry.copyOf(entry);
		assertEquals(entry, copy);
		assertEquals(entry.getTimestamp(), copy.getTimestamp());
		assertTrue(copy.isExpired(5000));

		// Each side is changed after the copy: the copy's total is 5 + 2 = 7, and the source's is
		// 6, since its level 3 has no expected count.
		copy.addResponse(1, C, "c1");
		copy.getResponsesAtLevel(3).setExpectedCount(2);
		entry.addResponse(3, A, "a3");
		entry.getResponsesAtLevel(1).setExpectedCount(6);
		assertEquals(3, copy.getNumResponsesAtLevel(1));
		assertEquals(1, copy.getNumResponsesAtLevel(3));
		assertEquals(7, copy.getNumExpectedResponses());
		assertEquals(2, entry.getNumResponsesAtLevel(1));
		assertEquals(2, entry.getNumResponsesAtLevel(3));
		assertEquals(6, entry.getNumExpectedResponses());

		// Copying while another thread adds responses at new levels.
		CacheEntry growing = new CacheEntry();
		// Adds 10000 nodes with a new level every 50, while the loop below keeps copying; the
		// copies must not throw, and a final copy must equal the source.
		Thread adder = new Thread(() -> {
			for (int node = 0; node < 10000; node++)
				growing.addResponse(1 + node / 50, new CertID("n" + node), "r");
		});
		adder.start();
		while (adder.isAlive())
			CacheEntry.copyOf(growing);
		assertEquals(growing, CacheEntry.copyOf(growing));
	}

	@Test
	public void xmlRoundTripGivesEqualObjects() throws Exception {
		CacheEntry entry = makeEntry();
		entry.getResponsesAtLevel(1).setExpectedCount(5);
		entry.getResponsesAtLevel(3).setExpectedCount(2);
		entry.getResponsesAtLevel(4).setExpectedCount(-1);
		// Count is listed so that a lone Count can be marshalled at the end.
		JAXBContext context = JAXBContext.newInstance(CacheEntry.class, Count.class);
		CacheEntry read = (CacheEntry) roundTrip(context, entry);
		assertEquals(entry, read);
		assertEquals(7, read.getNumExpectedResponses());
		assertFalse(read.levelIsUnknown(1));
		assertTrue(read.levelIsUnknown(4));
		// Only the instant in milliseconds is compared, not the Calendar objects.
		assertEquals(entry.getTimestamp().getTimeInMillis(), read.getTimestamp().getTimeInMillis());
		assertEquals(Count.valueOf(42), roundTrip(context, Count.valueOf(42)));
	}

	private static Object roundTrip(JAXBContext context, Object o) throws Exception {
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(o, xml);
		return context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
	}

	private static Calendar at(long millis) {
		Calendar result = new GregorianCalendar();
		result.setTimeInMillis(millis);
		return result;
	}
}
