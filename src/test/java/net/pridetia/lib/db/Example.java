/*
 * Runs one pass over a DBCP service configured from the default config. It creates PERSON and
 * inserts four rows, then lists those older than 30 by name descending. Bob's age is raised
 * through the row that prepareForUpdate returns. Cid is deleted by name, and the rows left are
 * printed by ID.
 */
package net.pridetia.lib.db;

import java.util.Arrays;

import net.pridetia.lib.db.dbcp.DBCPService;
import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.DeleteStatement;
import net.pridetia.lib.sql.SortColumn;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;
import net.pridetia.lib.term.BooleanBinaryTerm;
import net.pridetia.lib.term.Parameter;

/**
 * A caller of the library: settings from config.xml, a table, its rows found, changed and deleted.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    DatabaseService db = new DBCPService(DatabaseCommonsConfiguration.getDefaultDBConfig());
    System.out.println("url: " + db.getUrl());

    int count = db.executeUpdate("CREATE TABLE PERSON (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(40), AGE INT)", null);
    System.out.println("CREATE TABLE: " + count);

    Table person = db.getTable("PERSON");
    System.out.println("table " + person + ", primary key " + person.getPrimaryKey());
    Column name = db.getColumn(person, "NAME");
    Column age = db.getColumn(person, "AGE");

    for (Object[] values : new Object[][] { { "Ann", 31 }, { "Bob", 42 }, { "Cid", 27 }, { "Dee", 58 } }) {
      UpdateSet row = db.startUpdate(person);
      row.put("NAME", values[0]);
      row.put("AGE", values[1]);
      db.insert(row);
      System.out.println("inserted " + row);
    }

    System.out.println("older than 30, by name descending:");
    // Operator 4 is > in BooleanBinaryTerm's list, so this renders (PERSON.AGE > ?) with 30 bound.
    // Ann, Bob and Dee match, and they print as Dee, Bob, Ann.
    DatabaseResult result = db.find(person, new BooleanBinaryTerm(4, age, new Parameter(30)),
                                    Arrays.asList(new SortColumn(name, false)));
    UpdateSet bob = null;
    while (result.hasNext()) {
      DatabaseResultItem row = result.next();
      System.out.println("  " + row);
      if ("Bob".equals(row.get("NAME"))) {
        // A found row has to become an UpdateSet before its changed AGE can be written back by
        // update.
        bob = db.prepareForUpdate(row);
      }
    }

    bob.put("AGE", 43);
    db.update(bob);
    System.out.println("updated " + bob);

    DeleteStatement delete = db.startDelete(person);
    // Operator 0 is =, so only the row whose NAME equals Cid is deleted.
    delete.setWhere(new BooleanBinaryTerm(0, name, new Parameter("Cid")));
    db.delete(delete);
    System.out.println("deleted Cid");

    System.out.println("rows left:");
    // A null where term lists every row, in ascending ID order: Ann, Bob and Dee.
    result = db.find(person, null, Arrays.asList(new SortColumn(db.getColumn(person, "ID"), true)));
    while (result.hasNext()) {
      System.out.println("  " + result.next());
    }
  }
}
