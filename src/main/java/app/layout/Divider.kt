package app.layout

/**
 * A divider with bounds.
 **/
interface Divider: HasBounds {
  /**
   * The orientation of the divider.
   **/
  class Orientation(@JvmField val description: String) {

    /**
     * So VERTICAL prints as "VERTICAL".
     */
    override fun toString(): String {
      return description
    }

    /**
     * Equality is by reference because equals is not overridden, so compare against these shared
     * instances.
     */
    companion object {
      /**
       * Vertical orientation.
       **/
      @JvmField
      val VERTICAL = Orientation("VERTICAL")

      /**
       * Horizontal orientation.
       **/
      @JvmField
      val HORIZONTAL = Orientation("HORIZONTAL")
    }
  }


  /**
   * The orientation of this divider.
   **/
  val orientation: Orientation

  val isExpanded: Boolean
}
