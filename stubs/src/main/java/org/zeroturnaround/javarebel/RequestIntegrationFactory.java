// Stand-in for the host's API: calls the request listeners around every servlet request, from
// HttpServlet.service as the agent patches it.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegrationFactory {
  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();
  private final List<RequestListener> listeners = new CopyOnWriteArrayList<>();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  public void removeRequestListener(RequestListener listener) {
    listeners.remove(listener);
  }

  private static List<RequestListener> byPriority() {
    List<RequestListener> sorted = new ArrayList<>(INSTANCE.listeners);
    sorted.sort(Comparator.comparingInt(RequestListener::priority).reversed());
    return sorted;
  }

  public static void fireBeforeRequest(Object context, Object request, Object response) {
    List<RequestListener> sorted = byPriority();
    for (RequestListener listener : sorted) {
      listener.rawRequest(context, request, response);
    }
    for (RequestListener listener : sorted) {
      listener.beforeRequest();
    }
  }

  public static void fireRequestFinally() {
    for (RequestListener listener : byPriority()) {
      listener.requestFinally();
    }
  }
}
