// Stand-in for the host's API: the configuration is read from system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /** Milliseconds between checks for changed classes, from rebel.check_interval (default 1000). */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = System.getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
