// Stand-in for App Inventor's runtime: only what the extension uses.
package com.google.appinventor.components.runtime;

/** A component with no view, held by a Screen. */
public abstract class AndroidNonvisibleComponent implements Component {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}
