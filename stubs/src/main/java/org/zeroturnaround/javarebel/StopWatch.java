// Stand-in for the host's API: logs the time between its creation and stop() at trace level.
package org.zeroturnaround.javarebel;

public class StopWatch {
  private final Logger logger;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void stop() {
    logger.trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
  }
}
