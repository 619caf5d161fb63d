package com.solvorio;

/**
 * ONE_WAY copies the source value to the view; TWO_WAY also writes edits on the view back to the
 * source.
 */
public enum BindingMode {
    ONE_WAY,
    TWO_WAY
}
