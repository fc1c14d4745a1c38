package org.zeroturnaround.jrebel.integration.springdata;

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

}
