/*
 * Keeps a Spring Data repository resetter in step with code changes: class reload events only set
 * a flag, and a throttled check on incoming requests reloads the resetter's classes and their
 * hierarchies and resets it if anything changed. The constructor registers weak wrappers of this
 * object as listeners, and onDestroy removes them when this class's loader is destroyed.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import java.util.Collection;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.spring.data.JrRepositoryResetter;

public class RepositoryExporterResetter implements RequestListener, ClassEventListener, ClassLoaderDestructionListener {

  private static final Logger log = LoggerFactory.getLogger("SpringData");

  /**
   * Read once at class initialisation and compared with System.currentTimeMillis, so it is treated
   * as milliseconds.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private final JrRepositoryResetter exporter;

  /**
   * onClassEvent writes this without the lock that beforeRequest holds, so volatile keeps that
   * write visible to the next check.
   */
  private volatile boolean needsReset;
  private volatile long lastCheck = 0;

  /**
   * The registries get weak wrappers, so they do not keep this object alive; the wrappers are kept
   * here because onDestroy must pass the same instances back.
   */
  private final RequestListener rl;
  private final ClassEventListener cel;

  public RepositoryExporterResetter(JrRepositoryResetter exporter) {
    this.exporter = exporter;

    this.rl = WeakUtil.weak(this);
    this.cel = WeakUtil.weakCEL(this);

    ReloaderFactory.getInstance().addClassReloadListener(cel);
    RequestIntegrationFactory.getInstance().addRequestListener(rl);
    IntegrationFactory
        .getInstance()
        .addClassLoaderDestructionListener(this.getClass().getClassLoader(), WeakUtil.weakCDL(this));

    log.debug("started listening for HTTP requests and class file changes for handling {}", this.exporter);
  }

  public synchronized void beforeRequest() {
    // Throttle: with an interval of 2000 and lastCheck at 10000, the next check runs on the first
    // request after 12000. lastCheck starts at 0, so the first request checks. Synchronized, so
    // requests that come while a check runs wait for it and then see its lastCheck.
    if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
      if (exporter.repositoriesChanged()) {
        needsReset = true;
      }

      // Each class is checked with its whole hierarchy, so a changed supertype is reloaded too; a
      // reload that reaches onClassEvent sets needsReset before the block below reads it.
      Collection<Class<?>> classes = exporter.getClassesToCheck();
      Reloader reloader = ReloaderFactory.getInstance();
      for (Class<?> klass : classes) {
        Set<Class<?>> hierarchy = ClassReflectionUtil.getClassHierarchy(klass);
        for (Class<?> hierarchyClass : hierarchy) {
          log.trace("checking for changes: {} hierarchy class {}", klass.getSimpleName(), hierarchyClass.getName());
          reloader.checkAndReload(hierarchyClass);
        }
      }

      if (needsReset) {
        // Cleared before the reset, so a class event that arrives during it is kept for the next
        // check.
        needsReset = false;
        exporter.reset();
        log.info("successfully reset {}", exporter);
      }

      log.info("checked {} repository classes for changes {}", classes.size(), exporter);

      // Taken after the work, so the interval counts from the end of a check, not its start.
      lastCheck = System.currentTimeMillis();
    }
  }

  public void onDestroy(ClassLoader cl) {
    ReloaderFactory.getInstance().removeClassReloadListener(cel);
    RequestIntegrationFactory.getInstance().removeRequestListener(rl);
  }

  public boolean rawRequest(Object context, Object request, Object response) {return false;}

  public void requestFinally() {}

  /**
   * Any event type for any class marks a reset; the work waits for the next check in
   * beforeRequest.
   */
  public void onClassEvent(int eventType, Class<?> klass) {
    needsReset = true;
  }

  public int priority() {
    return 998900;
  }
}
