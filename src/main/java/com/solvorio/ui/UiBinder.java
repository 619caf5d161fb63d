/*
 * Links a source object's getter to a view property through reflection and the read recording in
 * Trackable. Each binding runs its getter inside Trackable.evaluate, adds a tracker to every
 * Trackable the getter read, and repeats the transfer on the main thread when any of them changes.
 * A value passes through the optional ValueConverter and is then coerced to the type of the side
 * that receives it. For TWO_WAY, the view property's reads are followed as well, and its changes
 * go back through the source setter.
 */
package com.solvorio.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.solvorio.BindingMode;
import com.solvorio.ValueConverter;
import com.solvorio.trackable.Trackable;
import com.solvorio.utils.Function;
import com.solvorio.utils.Property;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds a property of a source object to a property of a view. The source property is read
 * through its getter ("State" calls getState(), "facebookState" calls getfacebookState()); every
 * Trackable that getter reads is followed, and a change runs the binding again on the main thread.
 * With TWO_WAY an edit on the view goes back through the source's setter. View properties named by
 * string use the view's setter and getter ("Text", "Visibility"); a field-style name such as
 * "mTextColor" stands for the property "TextColor".
 */
public final class UiBinder {
    /**
     * Created lazily under the class lock, the first time a change arrives off the main thread.
     */
    private static Handler sMainHandler;

    private UiBinder() {
    }

    /**
     * This overload takes no mode, so it always binds one-way.
     */
    public static void bind(Activity activity, int viewId, String viewProperty, Object source, String sourceProperty, ValueConverter converter) {
        bind(viewProperty(activity.findViewById(viewId), viewId, viewProperty), source, sourceProperty, BindingMode.ONE_WAY, converter);
    }

    public static void bind(View root, int viewId, String viewProperty, Object source, String sourceProperty, ValueConverter converter) {
        bind(root, viewId, viewProperty, source, sourceProperty, BindingMode.ONE_WAY, converter);
    }

    public static void bind(View root, int viewId, String viewProperty, Object source, String sourceProperty, BindingMode mode) {
        bind(root, viewId, viewProperty, source, sourceProperty, mode, null);
    }

    /**
     * Throws IllegalArgumentException when no view under root has the id.
     */
    public static void bind(View root, int viewId, String viewProperty, Object source, String sourceProperty, BindingMode mode, ValueConverter converter) {
        bind(viewProperty(root.findViewById(viewId), viewId, viewProperty), source, sourceProperty, mode, converter);
    }

    public static void bind(Property<?> target, Object source, String sourceProperty, BindingMode mode) {
        bind(target, source, sourceProperty, mode, null);
    }

    @SuppressWarnings("unchecked")
    public static void bind(Property<?> target, Object source, String sourceProperty, BindingMode mode, ValueConverter converter) {
        // The getter is looked up with the get prefix and then the is prefix. A setter is
        // required, and searched for, only in TWO_WAY mode, so a one-way binding to a read-only
        // source property works.
        Method getter = findMethod(source.getClass(), sourceProperty, "get", "is");
        if (getter == null)
            throw new IllegalArgumentException("No getter for " + sourceProperty + " on " + source.getClass().getName());
        Method setter = null;
        if (mode == BindingMode.TWO_WAY) {
            setter = findSetter(source.getClass(), sourceProperty);
            if (setter == null)
                throw new IllegalArgumentException("No setter for " + sourceProperty + " on " + source.getClass().getName());
        }
        // start pushes the current source value at once, so the view shows the source state before
        // any change arrives.
        new Binding((Property<Object>) target, source, getter, setter, converter).start();
    }

    private static Property<?> viewProperty(View view, int viewId, String name) {
        if (view == null)
            throw new IllegalArgumentException("No view with id " + viewId);
        return new ReflectedViewProperty(view, name);
    }

    /**
     * For each prefix in turn, tries the name as given and then with its first letter in upper
     * case, and returns the first public no-argument method found. For example, "state" tries
     * getstate, getState, isstate and isState.
     */
    private static Method findMethod(Class<?> type, String name, String... prefixes) {
        for (String prefix : prefixes) {
            for (String candidate : new String[]{prefix + name, prefix + capitalize(name)}) {
                try {
                    return type.getMethod(candidate);
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Among one-argument setters a text or primitive parameter wins, so "Text" takes
     * setText(CharSequence) rather than setText(int), and "TextColor" takes setTextColor(int).
     */
    private static Method findSetter(Class<?> type, String name) {
        Method best = null;
        for (Method m : type.getMethods()) {
            if (m.getParameterTypes().length != 1
                    || !(m.getName().equals("set" + name) || m.getName().equals("set" + capitalize(name))))
                continue;
            Class<?> p = m.getParameterTypes()[0];
            // A CharSequence parameter returns at once. Otherwise a primitive match replaces an
            // earlier non-primitive one, and any other later match keeps the earlier one, so ties
            // depend on the order getMethods returns.
            if (CharSequence.class.isAssignableFrom(p))
                return m;
            if (best == null || (p.isPrimitive() && !best.getParameterTypes()[0].isPrimitive()))
                best = m;
        }
        return best;
    }

    private static String capitalize(String name) {
        // An empty name is returned unchanged, so charAt(0) is never reached.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * An unchecked exception thrown inside the called method surfaces as itself. A checked cause,
     * or an access failure, is wrapped in IllegalStateException.
     */
    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fits a value to the type of the side that receives it: numbers and text convert into each
     * other (a decimal comma is read as a point), and null becomes 0 or false for a primitive.
     */
    static Object coerce(Object value, Class<?> type) {
        // With a null or Object type there is nothing to fit, so the value passes unchanged.
        if (type == null || type == Object.class)
            return value;
        if (value == null)
            return type.isPrimitive() ? coerce(type == boolean.class ? "false" : 0, type) : null;
        Class<?> boxed = box(type);
        if (boxed.isInstance(value))
            return value;
        if (boxed == String.class || boxed == CharSequence.class)
            return value.toString();
        if (boxed == Character.class) {
            String text = value.toString();
            // A number becomes the char with that code, and text becomes its first char, or '\0'
            // when the text is empty.
            return value instanceof Number ? (char) ((Number) value).intValue() : text.isEmpty() ? '\0' : text.charAt(0);
        }
        try {
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" becomes
            // false.
            if (boxed == Boolean.class)
                return Boolean.valueOf(value.toString().trim());
            // Text "3,7" is parsed as 3.7. Whole-number targets round rather than truncate, so 3.7
            // gives 4 for int and 2.5 gives 3.
            double number = value instanceof Number ? ((Number) value).doubleValue()
                    : Double.parseDouble(value.toString().trim().replace(',', '.'));
            // Math.round returns a long, which is narrowed here, so 3e9 coerced to int wraps to
            // -1294967296.
            if (boxed == Integer.class) return (int) Math.round(number);
            if (boxed == Long.class) return Math.round(number);
            if (boxed == Float.class) return (float) number;
            if (boxed == Double.class) return number;
            if (boxed == Short.class) return (short) Math.round(number);
            if (boxed == Byte.class) return (byte) Math.round(number);
        } catch (NumberFormatException e) {
            // Text that cannot be parsed gives the primitive default, so "abc" to int is 0; a
            // boxed target gets null.
            return type.isPrimitive() ? coerce(null, type) : null;
        }
        // Any other target type, such as an enum, receives the value unchanged.
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // char reaches this final return.
        return Character.class;
    }

    private static void onMainThread(Runnable r) {
        // On the main looper the work runs inline, so a change made on the UI thread updates the
        // other side synchronously; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            synchronized (UiBinder.class) {
                if (sMainHandler == null)
                    sMainHandler = new Handler(Looper.getMainLooper());
            }
            sMainHandler.post(r);
        }
    }

    /**
     * One live binding. It is held by the Trackables it follows; once its view is gone it lets go
     * of them on the next change.
     */
    private static final class Binding {
        private final Property<Object> mTarget;
        private final Object mSource;
        private final Method mGetter;
        private final Method mSetter;
        private final ValueConverter mConverter;
        /**
         * The Trackables read by the last run of the source getter, each carrying mSourceChanged.
         * The set is rebuilt on every run.
         */
        private final Set<Trackable> mSourceReads = new HashSet<>();
        /**
         * The same record for the view property's getter, filled only for two-way bindings.
         */
        private final Set<Trackable> mTargetReads = new HashSet<>();
        /**
         * Set while this binding writes one side, so the change that write causes does not come
         * straight back.
         */
        private boolean mUpdating;

        /**
         * These are fields so that one Runnable instance is both added and removed, which lets
         * addTracker skip duplicates and removeTracker find it. A Trackable may run them from any
         * thread, so they move to the main thread first.
         */
        private final Runnable mSourceChanged = () -> onMainThread(this::toTarget);
        private final Runnable mTargetChanged = () -> onMainThread(this::toSource);

        Binding(Property<Object> target, Object source, Method getter, Method setter, ValueConverter converter) {
            mTarget = target;
            mSource = source;
            mGetter = getter;
            mSetter = setter;
            mConverter = converter;
        }

        void start() {
            toTarget();
            // The view is followed only after the first push, so that push cannot call back into
            // toSource.
            if (mSetter != null)
                follow(mTargetReads, mTarget::get, mTargetChanged);
        }

        private void toTarget() {
            if (mUpdating)
                return;
            // A collected view makes the binding remove its trackers from every Trackable it
            // followed.
            if (!mTarget.isAlive()) {
                release();
                return;
            }
            // Reads are followed again on each run, so a getter that reads a or b depending on a
            // flag is followed by what it actually read this time.
            Object value = follow(mSourceReads, () -> invoke(mGetter, mSource), mSourceChanged);
            if (mConverter != null)
                value = mConverter.convertToTarget(value, mTarget.getPropertyType());
            // The flag stops only a synchronous callback: a setter that notifies on the main
            // thread reaches the other direction while the flag is still set. A posted callback
            // runs after the flag is cleared.
            mUpdating = true;
            try {
                mTarget.set(coerce(value, mTarget.getPropertyType()));
            } finally {
                mUpdating = false;
            }
        }

        private void toSource() {
            if (mUpdating)
                return;
            // The source setter's parameter type decides the coercion. For example, setAge(int)
            // gets 42 from view text "42" and 0 from "".
            Class<?> sourceType = mSetter.getParameterTypes()[0];
            Object value = follow(mTargetReads, mTarget::get, mTargetChanged);
            if (mConverter != null)
                value = mConverter.convertToSource(value, sourceType);
            mUpdating = true;
            try {
                invoke(mSetter, mSource, coerce(value, sourceType));
            } finally {
                mUpdating = false;
            }
        }

        private static Object follow(Set<Trackable> reads, Function<Object> getter, Runnable tracker) {
            // Removing the tracker from the previous reads first means a Trackable the getter no
            // longer reads stops calling back. The tracker is added only after evaluation, so
            // reads during the getter do not fire it.
            for (Trackable t : reads)
                t.removeTracker(tracker);
            reads.clear();
            Object value = Trackable.evaluate(getter, reads);
            for (Trackable t : reads)
                t.addTracker(tracker);
            return value;
        }

        /**
         * Removes both trackers and empties both sets, so no followed Trackable refers to this
         * binding any longer.
         */
        private void release() {
            for (Trackable t : mSourceReads)
                t.removeTracker(mSourceChanged);
            for (Trackable t : mTargetReads)
                t.removeTracker(mTargetChanged);
            mSourceReads.clear();
            mTargetReads.clear();
        }
    }

    /**
     * A view property reached through the view's own setter and getter. The view is held weakly.
     * A TextView's "Text" also reports edits, for two-way bindings.
     */
    private static final class ReflectedViewProperty extends Property<Object> {
        private final Trackable notifier = new Trackable();
        private final WeakReference<View> weakTarget;

        ReflectedViewProperty(View view, String name) {
            weakTarget = new WeakReference<>(view);
            // "mTextColor" becomes "TextColor", while "mode" is kept because its second letter is
            // lower case.
            if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1)))
                name = name.substring(1);
            final Method setMethod = findSetter(view.getClass(), name);
            final Method getMethod = findMethod(view.getClass(), name, "get", "is");
            if (setMethod == null && getMethod == null)
                throw new IllegalArgumentException("No property " + name + " on " + view.getClass().getName());
            // The setter's parameter type wins, so TextView "Text" gives CharSequence and
            // "Visibility" gives int. With only a getter, its return type is used, and writes are
            // ignored.
            this.propertyType = setMethod != null ? setMethod.getParameterTypes()[0] : getMethod.getReturnType();

            // Only the exact name "Text" on a TextView gets a watcher. For any other property the
            // notifier never fires, so changes on the view are not reported.
            if (view instanceof TextView && name.equals("Text")) {
                ((TextView) view).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        notifier.updateTrackers();
                    }
                });
            }

            this.getter = () -> {
                // The read is recorded on the notifier, which is how follow registers
                // mTargetChanged for this property.
                notifier.track();
                View target = weakTarget.get();
                return target == null || getMethod == null ? null : invoke(getMethod, target);
            };
            this.setter = value -> {
                View target = weakTarget.get();
                if (target == null || setMethod == null)
                    return;
                // The current value is read first, and an equal one skips the write. A
                // CharSequence is compared as a String, so an Editable with the same text as the
                // new String is not set again.
                if (getMethod != null) {
                    Object current = invoke(getMethod, target);
                    if (current instanceof CharSequence)
                        current = current.toString();
                    if (current != null && current.equals(value instanceof CharSequence ? value.toString() : value))
                        return;
                }
                invoke(setMethod, target, value);
            };
        }

        @Override
        public boolean isAlive() {
            return weakTarget.get() != null;
        }
    }
}
