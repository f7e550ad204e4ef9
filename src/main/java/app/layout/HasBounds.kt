package app.layout

import android.graphics.Rect

/**
 * An object with rectangular bounds.
 **/
interface HasBounds {
  /**
   * Rect is mutable; val only stops reassignment, not field changes.
   */
  val bounds: Rect
}
