/*
 * Handles a proxied call, receiving the invoked method and a target method together with the
 * arguments.
 */
package app.linkage;

import java.lang.reflect.Method;

public interface ProxyHandler {
   Object invoke(Object proxy, Method method, Method target, Object[] args) throws Throwable;
}
