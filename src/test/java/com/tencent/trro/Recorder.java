/*
 * Records calls made through dynamic proxies: as() wraps any interface in a proxy backed by this
 * handler, invoke() appends each call's argument array under the method name, and get() and last()
 * read those lists back for test assertions.
 */
package com.tencent.trro;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A listener of any interface that records the arguments of every call, by method name. */
public class Recorder implements InvocationHandler {
    public final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();

    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object's own methods are answered here and never recorded: equals compares identity,
        // hashCode is the identity hash, and toString gives the fixed name.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Recorder";
        }
        // For a method with no parameters the proxy passes null args, so a list can hold null
        // entries.
        calls.computeIfAbsent(method.getName(), k -> new CopyOnWriteArrayList<>()).add(args);
        return null;
    }

    public List<Object[]> get(String method) {
        return calls.getOrDefault(method, Collections.emptyList());
    }

    public Object[] last(String method) {
        List<Object[]> list = get(method);
        // Gives null when the method was never called.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
