// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the Screen that holds it. */
public final class EventDispatcher {
  private EventDispatcher() {}

  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    return ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
  }
}
