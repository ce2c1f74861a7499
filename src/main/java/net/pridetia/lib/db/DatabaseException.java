package net.pridetia.lib.db;

/**
 * Raised by the database services, connections and configurations; a JDBC or rendering failure
 * is kept as its cause.
 */
public class DatabaseException extends Exception {
  public DatabaseException(String message) {
    super(message);
  }

  public DatabaseException(Throwable cause) {
    super(cause);
  }

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
