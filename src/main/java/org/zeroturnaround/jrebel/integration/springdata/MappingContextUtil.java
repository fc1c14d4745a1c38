package org.zeroturnaround.jrebel.integration.springdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.springframework.data.mapping.PersistentEntity;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Per-thread flag; set only between enterReload and exitReload on this thread.
 */
public class MappingContextUtil {

	private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

	public static void enterReload() {
		reloading.set(Boolean.TRUE);
	}

	public static void exitReload() {
		reloading.set(null);
	}

	public static boolean isReloading() {
		return reloading.get() != null;
	}

	/**
	 * The persistent entities that the mapping contexts re-added after a reload, by their type; the
	 * generated accessors and instantiators take their new bytecode from these.
	 */
	private static final Map<Class<?>, PersistentEntity<?, ?>> reloadedEntities =
			Collections.synchronizedMap(new WeakHashMap<Class<?>, PersistentEntity<?, ?>>());

	/**
	 * Remembers the type information under its class in a mapping context's monitoring map. The
	 * context's listener is registered for the class the first time the class is seen. The type
	 * information is taken as Object, as its package differs between Spring Data versions.
	 */
	public static void registerTypeInformation(Class<?> target, Object typeInformation, Map<Class<?>, Set<Object>> monitoring,
			ClassEventListener listener) {
		synchronized (monitoring) {
			Set<Object> typeInformations = monitoring.get(target);
			if (typeInformations == null) {
				typeInformations = new LinkedHashSet<Object>();
				monitoring.put(target, typeInformations);
				ReloaderFactory.getInstance().addClassReloadListener(target, listener);
			}
			typeInformations.add(typeInformation);
		}
	}

	/**
	 * The type information registered for the reloaded class, as a copy the caller may iterate while
	 * re-adding entities.
	 */
	public static Collection<Object> getChangedTypeInformation(Class<?> klass, Map<Class<?>, Set<Object>> monitoring) {
		synchronized (monitoring) {
			Set<Object> typeInformations = monitoring.get(klass);
			return typeInformations == null ? Collections.emptyList() : new ArrayList<Object>(typeInformations);
		}
	}

	public static void registerPersistentEntity(PersistentEntity<?, ?> entity) {
		if (entity != null) {
			reloadedEntities.put(entity.getType(), entity);
		}
	}

	public static PersistentEntity<?, ?> getPersistentEntity(Class<?> type) {
		return reloadedEntities.get(type);
	}

}
