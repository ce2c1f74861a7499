package net.pridetia.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import net.pridetia.lib.db.dbcp.DBCPService;
import net.pridetia.lib.sql.Column;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;
import net.pridetia.lib.term.BooleanBinaryTerm;
import net.pridetia.lib.term.Parameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The jobs of a DatabaseService, run through JDBCService and DBCPService on H2 in memory, with a
 * database of its own for each test.
 */
@RunWith(Parameterized.class)
public class ServiceTest {
  private static int databases = 0;

  @Parameterized.Parameters(name = "{0}")
  public static Object[] services() {
    return new Object[] { "JDBCService", "DBCPService" };
  }

  @Parameterized.Parameter
  public String kind;

  private DatabaseService db;

  private Table person;

  static DatabaseConfigBean h2(String name) {
    DatabaseConfigBean config = new DatabaseConfigBean();
    config.setDriver("org.h2.Driver");
    config.setUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    config.setUser("sa");
    config.setPassword("");
    return config;
  }

  @Before
  public void setUp() throws Exception {
    DatabaseConfigBean config = h2(kind + (++databases));
    db = kind.equals("JDBCService") ? new JDBCService(config) : new DBCPService(config);
    db.executeUpdate("CREATE TABLE PERSON (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(40), AGE INT)", null);
    person = db.getTable("PERSON");
  }

  private void insert(String name, int age) throws DatabaseException {
    UpdateSet row = db.startUpdate(person);
    row.put("NAME", name);
    row.put("AGE", age);
    db.insert(row);
  }

  private BooleanBinaryTerm is(int operator, String column, Object value) throws DatabaseException {
    return new BooleanBinaryTerm(operator, db.getColumn(person, column), new Parameter(value));
  }

  private static List<Object> values(DatabaseResult result, String column) {
    List<Object> values = new ArrayList<Object>();
    while (result.hasNext()) {
      values.add(result.next().get(column));
    }
    return values;
  }

  @Test
  public void insertedRowsAreFoundByWhere() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);

    DatabaseResult result = db.find(person, is(0, "NAME", "Bob"));
    DatabaseResultItem row = result.next();
    assertEquals("Bob", row.get("NAME"));
    assertEquals(42, row.get("AGE"));
    assertEquals(2, row.get("ID"));
    assertFalse(result.hasNext());
  }

  @Test(timeout = 10000)
  public void manyOperationsInARowFinish() throws Exception {
    for (int i = 0; i < 20; ++i) {
      insert("P" + i, i);
    }
    assertEquals(20, values(db.find(person, null), "NAME").size());
  }
}
