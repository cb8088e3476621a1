/*
 * Exposes one integer resource identifier, set once when the class first loads.
 */
package app.resources;

public final class ViewTreeIds {
  public static final int view_tree_saved_state_registry_owner;

  static {
    view_tree_saved_state_registry_owner = 2131296862;
  }
}
