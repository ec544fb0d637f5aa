// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.runtime.util;

public interface OnInitializeListener {
  void onInitialize();
}
