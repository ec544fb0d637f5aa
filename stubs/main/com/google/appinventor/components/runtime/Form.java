// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** A Screen: the Activity that holds the components and handles their events. */
public class Form extends Activity implements ComponentContainer {
  @Override
  public Activity $context() {
    return this;
  }

  @Override
  public Form $form() {
    return this;
  }

  /** An app overrides this to handle the events of its components; true when handled. */
  public boolean dispatchEvent(Component component, String eventName, Object... args) {
    return false;
  }
}
