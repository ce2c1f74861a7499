package net.pridetia.lib.db.dbcp;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.pridetia.lib.db.DatabaseException;
import net.pridetia.lib.sql.AbstractTable;
import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.ColumnBean;
import net.pridetia.lib.sql.Table;

/**
 * Table with direct access to the database.
 */
public class DBCPTable extends AbstractTable implements Table {

  /**
   * Columns are read first because the primary key search below walks them.
   */
  public DBCPTable(DBCPConnection con,String tableName) throws DatabaseException { 
    super(tableName);
    setColumnMap(initColumns(con));
    // only a single-column primary key is used; composite keys leave it null
    Column pk = null;
    for ( Column column : getColumns() ) {
      // A second key column clears pk and stops the loop, so composite keys end with no primary
      // key set.
      if ( ! column.isPrimaryKey() ) {
	continue;
      } else if ( pk != null ) {
	pk = null;
	break;
      }
      pk = column;
    }
    // pk may be null, either because no column is a key or because the key is composite.
    setPrimaryKey(pk);
  }

  /**
   * Read the columns and their primary key flags from the database meta data.
   */
  private Map<String,Column> initColumns(DBCPConnection con) throws DatabaseException {
    Map<String,Column> result = new HashMap<String,Column>();
    DatabaseMetaData metaData = con.getMetaData();
    // Closing the pooled connection of the meta data hands it back to the pool.
    try (Connection pooled = metaData.getConnection()) {
      Set<String> pkSet = new HashSet<String>();
      // Catalog and schema are null, so a table of the same name in another schema may add to the
      // key set.
      ResultSet rs = metaData.getPrimaryKeys(null,null,getTableName());
      while ( rs.next() ) {
	// Key names are gathered first so each column can be flagged while columns are read below.
	pkSet.add(rs.getString("COLUMN_NAME"));
      }
      rs.close();
      rs = metaData.getColumns(null,null,getTableName(),null);
      while ( rs.next() ) {
	String columnName = rs.getString("COLUMN_NAME");
	boolean isPrimaryKey = pkSet.contains(columnName);
	// Columns are keyed by the name the meta data gives, so lookups depend on the database's
	// letter case.
	result.put(columnName,new ColumnBean(this,columnName,isPrimaryKey));
      }
      rs.close();
      return result;
    } catch ( SQLException ex ) {
      throw new DatabaseException(ex);
    }
  }

}
