// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {}
