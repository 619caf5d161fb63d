/*
 * A callback that takes one value of type T; Property uses it as its setter.
 */
package com.solvorio.utils;

public interface Action<T> {
    void invoke(T parameter);
}
