package com.solvorio;

/**
 * Translates a bound value between the source (view model) and the target (view). The binder
 * still fits the result to the type of the side that receives it.
 */
public abstract class ValueConverter {
    public abstract Object convertToTarget(Object sourceValue, Class<?> targetType);

    /**
     * Passes the view's value back unchanged; converters that format for display override this
     * when they take part in a two-way binding.
     */
    public Object convertToSource(Object targetValue, Class<?> sourceType) {
        return targetValue;
    }
}
