/*
 * Supplies a value of type T when asked; Property uses it as its getter.
 */
package com.solvorio.utils;

public interface Function<T> {
    T evaluate();
}
