package com.solvorio.utils;

/**
 * A bindable value on a view. Subclasses fill in the getter and setter; a getter that calls track()
 * on a Trackable, and a view listener that calls updateTrackers() on it, let a two-way binding see
 * edits made on the view.
 */
public class Property<T> {
    protected Class<?> propertyType;
    protected Function<T> getter;
    protected Action<T> setter;

    public T get() {
        return getter == null ? null : getter.evaluate();
    }

    public void set(T value) {
        if (setter != null)
            setter.invoke(value);
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * False once the view behind this property is gone, so a binding can let go of it.
     */
    public boolean isAlive() {
        return true;
    }
}
