/*
 * Tests for Count: valueOf, the cache of small values, the debug line written for negative input,
 * and how plus treats Unknown, negative results and overflow.
 */
package org.jalvivik.query.message.cache;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class CountTest 
{
	@Test
	public void valueOfGivesUnknownCachedOrNewCounts() {
		StringWriter log = new StringWriter();
		// Captures Count's log output so that the debug message can be checked.
		Logger.getLogger(Count.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		assertSame(Count.Unknown, Count.valueOf(-3));
		assertTrue(log.toString().contains("DEBUG - Negative count received: -3, returning Unknown."));
		assertTrue(Count.Unknown.isUnknown());
		assertEquals("Unknown", Count.Unknown.toString());

		// Values 0 to 24 come back as the same object; 25 gives new but equal objects.
		assertSame(Count.valueOf(0), Count.valueOf(0));
		assertSame(Count.valueOf(24), Count.valueOf(24));
		assertNotSame(Count.valueOf(25), Count.valueOf(25));
		assertEquals(Count.valueOf(25), Count.valueOf(25));
		assertEquals(Count.valueOf(25).hashCode(), Count.valueOf(25).hashCode());
		assertNotEquals(Count.valueOf(25), Count.valueOf(26));
		assertFalse(Count.valueOf(0).isUnknown());
		assertEquals(25, Count.valueOf(25).getValue());
		assertEquals("Count(5)", Count.valueOf(5).toString());
	}

	@Test
	public void plusTreatsUnknownAsZeroAndGivesUnknownBelowZero() {
		Count two = Count.valueOf(2);
		assertEquals(Count.valueOf(5), two.plus(3));
		assertEquals(Count.valueOf(3), Count.Unknown.plus(3));
		// 2 - 5 is negative and MAX_VALUE + 1 overflows, and both give Unknown.
		assertSame(Count.Unknown, two.plus(-5));
		assertSame(Count.Unknown, Count.valueOf(Integer.MAX_VALUE).plus(1));

		assertEquals(Count.valueOf(7), two.plus(Count.valueOf(5)));
		// Adding Unknown gives back the other operand itself.
		assertSame(two, two.plus(Count.Unknown));
		assertSame(two, Count.Unknown.plus(two));
		assertSame(Count.Unknown, Count.Unknown.plus(Count.Unknown));
		assertSame(Count.Unknown, Count.valueOf(Integer.MAX_VALUE).plus(two));
		assertThrows(NullPointerException.class, () -> two.plus((Count) null));
	}
}
