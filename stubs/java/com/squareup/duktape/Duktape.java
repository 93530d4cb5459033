/*
 * Stand-in for com.squareup.duktape.Duktape. The served Duktape AAR holds only Android native
 * libraries, which can't load on the JVM, so this class keeps the calls the app makes (create, set,
 * evaluate, close) and hands the JavaScript on to Mozilla Rhino, a pure-Java engine.
 */
package com.squareup.duktape;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** A JavaScript engine with one global scope that lives until close(). */
public final class Duktape implements Closeable {
    private ScriptableObject scope;

    public static Duktape create() {
        return new Duktape();
    }

    private Duktape() {
        Context context = enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    /**
     * Evaluates the script and returns its last value as null, Boolean, Double or String. A script
     * error is thrown as a RuntimeException.
     */
    public synchronized Object evaluate(String script) {
        Scriptable global = checkOpen();
        Context context = enter();
        try {
            // Script errors come out as Rhino's own RuntimeExceptions, unlike Duktape, which
            // throws DuktapeException.
            Object result = context.evaluateString(global, script, "?", 1, null);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof Boolean || result instanceof CharSequence) {
                return result instanceof Boolean ? result : result.toString();
            }
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            throw new IllegalArgumentException("Cannot marshal return value of " + Context.toString(result));
        } finally {
            Context.exit();
        }
    }

    /**
     * Binds object to the global name; the script reaches the methods of the interface type on it.
     * Arguments are converted to the methods' parameter types and results to JavaScript values.
     */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        // Any type is bound here, unlike Duktape, which refuses a type that is not an interface.
        Scriptable global = checkOpen();
        NativeObject bound = new NativeObject();
        for (Method method : type.getMethods()) {
            bound.put(method.getName(), bound, new BaseFunction() {
                @Override
                public Object call(Context context, Scriptable callScope, Scriptable thisObject, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] javaArgs = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        javaArgs[i] = toJava(i < args.length ? args[i] : Undefined.instance, types[i]);
                    }
                    try {
                        Object result = method.invoke(object, javaArgs);
                        if (result instanceof Number) {
                            return ((Number) result).doubleValue();
                        }
                        return result == null && method.getReturnType() == void.class ? Undefined.instance : result;
                    } catch (InvocationTargetException e) {
                        throw Context.throwAsScriptRuntimeEx(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        ScriptableObject.putProperty(global, name, bound);
    }

    @Override
    public synchronized void close() {
        scope = null;
    }

    private Scriptable checkOpen() {
        if (scope == null) {
            throw new NullPointerException("Null Duktape context - did you close your Duktape?");
        }
        return scope;
    }

    private static Object toJava(Object value, Class<?> type) {
        if ((value == null || value instanceof Undefined) && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class) {
            return Context.toString(value);
        }
        if (type == int.class || type == Integer.class) {
            return (int) Context.toNumber(value);
        }
        if (type == long.class || type == Long.class) {
            return (long) Context.toNumber(value);
        }
        if (type == double.class || type == Double.class) {
            return Context.toNumber(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Context.toBoolean(value);
        }
        return Context.jsToJava(value, type);
    }

    private static Context enter() {
        Context context = Context.enter();
        // Interpreted mode: no class generation, so scripts of any size run.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }
}
