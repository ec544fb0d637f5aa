// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.annotations.androidmanifest.ActivityElement;

public @interface UsesActivities {
  ActivityElement[] activities();
}
