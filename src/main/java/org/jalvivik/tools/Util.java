package org.jalvivik.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the project's classes.
 * 
 */
public final class Util 
{
	//
	// constructors
	//
	
	private Util() {
		// Only static methods; no instances.
	}
	
	//
	// static methods
	//
	
	/**
	 * Joins the string forms of the parts, with nothing between them.
	 * 
	 * @param parts The parts; a null part gives "null".
	 * @return as described.
	 */
	public static String concat(Object[] parts) {
		StringBuilder result = new StringBuilder();
		// A null array throws NullPointerException; a null element is appended as "null".
		for (Object part : parts)
			result.append(part);
		return result.toString();
	}
	
	/**
	 * Checks an argument's condition.
	 * 
	 * @param condition The condition that must hold.
	 * @throws IllegalArgumentException if the condition is false.
	 */
	public static void require(boolean condition) {
		if (!condition)
			throw new IllegalArgumentException("Requirement not met");
	}
	
	/**
	 * Checks that an object is not null.
	 * 
	 * @param o The object.
	 * @throws NullPointerException if the object is null.
	 */
	public static void guardNotNull(Object o) {
		if (o == null)
			throw new NullPointerException("Null not allowed");
	}
	
	/**
	 * Gets the integers from 0 to size-1, in order.
	 * 
	 * @param size The number of integers.
	 * @return as described.
	 */
	public static Iterable<Integer> range(int size) {
		// A size of zero or below gives an empty list.
		List<Integer> result = makeArrayList();
		for (int i = 0; i < size; i++)
			result.add(i);
		return result;
	}
	
	/**
	 * Makes a new, empty hash map.
	 * 
	 * @return as described.
	 */
	public static <K, V> Map<K, V> makeHashMap() {
		// A new map on each call; the key and value types are inferred from the caller.
		return new HashMap<K, V>();
	}
	
	/**
	 * Makes a new, empty array list.
	 * 
	 * @return as described.
	 */
	public static <T> List<T> makeArrayList() {
		return new ArrayList<T>();
	}
	
	/**
	 * Makes a new set holding the elements of a collection.
	 * 
	 * @param c The collection.
	 * @return as described.
	 */
	public static <T> Set<T> asSet(Collection<? extends T> c) {
		// Duplicates collapse to one element, and a null collection throws NullPointerException.
		return new HashSet<T>(c);
	}
}
