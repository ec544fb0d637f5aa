// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.annotations.androidmanifest;

public @interface ActivityElement {
  String name();
  String screenOrientation() default "";
  String configChanges() default "";
}
