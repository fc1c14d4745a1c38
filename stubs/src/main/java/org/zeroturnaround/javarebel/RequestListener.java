// Stand-in for the host's API: called around every servlet request.
package org.zeroturnaround.javarebel;

public interface RequestListener {
  boolean rawRequest(Object context, Object request, Object response);

  void beforeRequest();

  void requestFinally();

  int priority();
}
