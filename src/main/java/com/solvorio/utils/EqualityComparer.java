/*
 * A rule that decides whether two values of type T count as equal.
 */
package com.solvorio.utils;

public interface EqualityComparer<T> {
    boolean equals(T obj1, T obj2);
}
