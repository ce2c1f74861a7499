/*
 * One result row as a column-name-to-value map that can reach the result it came from.
 */
package net.pridetia.lib.db;

import java.util.Map;

public interface DatabaseResultItem extends Map<String, Object> {
    DatabaseResult getParent();
}
