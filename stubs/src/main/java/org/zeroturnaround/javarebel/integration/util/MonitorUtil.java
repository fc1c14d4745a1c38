// Stand-in for the host's API: named monitors, entered and left per thread.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> depths = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String name) {
    depths.get().merge(name, 1, Integer::sum);
  }

  public static void exit(String name) {
    depths.get().computeIfPresent(name, (k, depth) -> depth > 1 ? depth - 1 : null);
  }

  public static boolean isActive(String name) {
    return depths.get().containsKey(name);
  }
}
