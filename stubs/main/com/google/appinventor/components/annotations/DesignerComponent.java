// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
  int version();
  String description() default "";
  ComponentCategory category();
  boolean nonVisible() default false;
  String iconName() default "";
}
