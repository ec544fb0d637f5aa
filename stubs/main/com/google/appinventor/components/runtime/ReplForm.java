// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.runtime;

/** The Screen of the companion app. */
public class ReplForm extends Form {}
