/*
 * Wraps a Spring Data repository in a JDK dynamic proxy whose calls go to a replaceable target, so
 * the repository can be rebuilt after its interface is reloaded. Each public method captures the
 * factory call for one Spring Data generation in a Builder. wrap registers the handler as a weak
 * reload listener on the repository interface. A reload event only marks the handler dirty, and
 * the next call to a method not declared on Object rebuilds the target through the Builder before
 * invoking it.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.data.repository.core.support.RepositoryComposition;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RepositoryReloadingProxyFactoryBuilder {
    private static final Logger jrLogger = LoggerFactory.getLogger("SpringData");

    public static Object wrapSpringData1RepositoryFactory(final Object target, final RepositoryFactorySupport factorySupport, final Class<?> repositoryInterface,
                                                           final Object customImplementation) {
        return wrap(repositoryInterface, target, new Builder() {
            public Object __buildTarget() {
                return factorySupport.getRepository(repositoryInterface, customImplementation);
            }
        });
    }

    public static Object wrapSpringData2RepositoryFactory(final Object target, final RepositoryFactorySupport factorySupport, final Class<?> repositoryInterface,
                                                          final RepositoryComposition.RepositoryFragments fragments) {
        return wrap(repositoryInterface, target, new Builder() {
            public Object __buildTarget() {
                return factorySupport.getRepository(repositoryInterface, fragments);
            }
        });
    }

    private static Object wrap(final Class<?> repositoryInterface, Object target, Builder builder) {
        ReloadingMethodHandler rmh = new ReloadingMethodHandler(target, builder);
        Class<?> klass = target.getClass();
        // The proxy implements every interface of the target's runtime class, through that class's
        // loader; a rebuilt target must still implement them, since the same proxy keeps
        // forwarding to it.
        Object reloadingProxy = Proxy.newProxyInstance(klass.getClassLoader(), klass.getInterfaces(), rmh);
        // Registered weakly, so this listener alone does not keep the handler alive; the proxy
        // holds it strongly.
        ReloaderFactory.getInstance().addClassReloadListener(repositoryInterface, WeakUtil.weakCEL(rmh));

        jrLogger.info("Wrapping {} to {}", MiscUtil.identityToString(repositoryInterface), MiscUtil.identityToString(reloadingProxy.getClass()));

        return reloadingProxy;
    }

    private interface Builder {
		Object __buildTarget() throws Throwable;
    }

    private final static class ReloadingMethodHandler implements InvocationHandler, ClassEventListener {

        private final Builder builder;
        /**
         * Replaced on rebuild; read and written only inside the synchronized getTarget.
         */
        private Object target;
        private boolean dirty = false;

        private ReloadingMethodHandler(Object target, Builder builder) {
            this.target = target;
            this.builder = builder;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Reflection wraps anything the target throws in InvocationTargetException; rethrowing
            // the cause makes the proxy throw what the repository threw.
            try {
                method.setAccessible(true);
                return method.invoke(getTarget(method), args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        public synchronized Object getTarget(Method method) throws Throwable {
            // Methods declared on Object, such as toString or hashCode, go to the current target
            // without triggering a rebuild.
            if (!Object.class.equals(method.getDeclaringClass())) {
                if (dirty) {
                    jrLogger.info("Reloading the proxy for {}", MiscUtil.identityToString(target));
                    // Cleared before the build, so a failing build is not retried on the next
                    // call; the old target stays in use and the error is only logged.
                    dirty = false;
                    try {
                        target = builder.__buildTarget();
                    } catch (Throwable t){
                        LoggerFactory.getLogger("SpringData").error(t);
                    }
                }
            }
            return target;
        }

        public void onClassEvent(int eventType, final Class<?> klass) throws Exception {
            dirty = true;
            jrLogger.info("Repository interface {} was changed - marking proxy dirty", MiscUtil.identityToString(klass));
        }

        public int priority() { return 0; }
    }
}
