// Stand-in for the host's API: writes "[prefix] message" to standard output, with the {}
// placeholders filled in. trace and debug print only when the system property rebel.log is
// "trace" (both) or "debug" (debug only).
package org.zeroturnaround.javarebel;

public class Logger {
  private static final String LEVEL = System.getProperty("rebel.log", "info");
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public boolean isTraceEnabled() {
    return "trace".equals(LEVEL);
  }

  private boolean isDebugEnabled() {
    return isTraceEnabled() || "debug".equals(LEVEL);
  }

  public void trace(String message) {
    trace(message, new Object[0]);
  }

  public void trace(String message, Object arg) {
    trace(message, new Object[] { arg });
  }

  public void trace(String message, Object... args) {
    if (isTraceEnabled()) {
      echo(format(message, args));
    }
  }

  public void debug(String message) {
    debug(message, new Object[0]);
  }

  public void debug(String message, Object arg) {
    debug(message, new Object[] { arg });
  }

  public void debug(String message, Object... args) {
    if (isDebugEnabled()) {
      echo(format(message, args));
    }
  }

  public void info(String message) {
    info(message, new Object[0]);
  }

  public void info(String message, Object arg) {
    info(message, new Object[] { arg });
  }

  public void info(String message, Object... args) {
    echo(format(message, args));
  }

  public void warn(String message) {
    echo("WARN " + message);
  }

  public void error(Throwable t) {
    error("ERROR", t);
  }

  public void error(String message, Throwable t) {
    echo(message);
    t.printStackTrace(System.out);
  }

  public void echo(String message) {
    System.out.println("[" + prefix + "] " + message);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private static String format(String message, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = message.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(message, from, at).append(arg);
      from = at + 2;
    }
    return sb.append(message.substring(from)).toString();
  }
}
