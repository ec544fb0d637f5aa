// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
  Activity $context();

  Form $form();
}
