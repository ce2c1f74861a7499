package net.pridetia.lib.sql;

/**
 * An SQL UPDATE.
 */
public interface UpdateStatement extends Statement {
}
