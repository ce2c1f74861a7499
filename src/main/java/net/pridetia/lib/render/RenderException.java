package net.pridetia.lib.render;

/**
 * Raised when a statement or term can't be rendered to SQL, e.g. for an unknown operator.
 */
public class RenderException extends Exception {
  public RenderException(String message) {
    super(message);
  }
}
