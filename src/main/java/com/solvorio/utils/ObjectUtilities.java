/*
 * Null-tolerant equality helpers, plus a shared comparer that delegates to them.
 */
package com.solvorio.utils;

public class ObjectUtilities {
	private static EqualityComparer<Object> DefaultComparer = new EqualityComparer<Object>() {
		@Override public boolean equals(Object obj1, Object obj2) {
			return ObjectUtilities.equals(obj1, obj2);
		}
	};

	/**
	 * The same reference, including both null, counts as equal; a null first argument or an equals
	 * call that throws counts as unequal.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		if(obj1 != obj2) {
			if(obj1 == null) return false;
			try {
				if(!obj1.equals(obj2)) return false;
			} catch(Exception e) {
				return false;
			}
		}
		return true;
	}
	@SuppressWarnings("unchecked")
	public static <T> EqualityComparer<T> getDefaultComparer() {
		return (EqualityComparer<T>)DefaultComparer;
	}

	// Stop instantiation
	private ObjectUtilities() { }
}
