package app.linkage;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Proxy handler that forwards every intercepted call unchanged to the proceed method and returns
 * its result; exceptions from the call propagate.
 */
class MethodInvocationHandler implements ProxyHandler, Serializable {

	@Override
	public Object invoke(Object self, Method method, Method proceed, Object[] args)
			throws Exception {
		return proceed.invoke(self, args);
	}
	
	private static final long serialVersionUID = 1L;

}
