package net.pridetia.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pridetia.lib.db.dbcp.DBCPService;
import net.pridetia.lib.sql.SelectStatement;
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

  interface Job {
    void run() throws Exception;
  }

  /**
   * Runs the job and checks that it throws a DatabaseException whose message holds the text.
   */
  static void assertFails(String message, Job job) throws Exception {
    try {
      job.run();
      fail("no DatabaseException");
    } catch (DatabaseException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains(message));
    }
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

  @Test
  public void executeQueryRowsAreRead() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);

    DatabaseResult result = db.executeQuery("SELECT * FROM PERSON WHERE AGE > ?", Arrays.<Object>asList(40));
    assertEquals(3, result.getColumns().size());
    assertEquals(Arrays.<Object>asList("Bob"), values(result, "NAME"));
  }

  @Test
  public void rowsOfTwoTablesAreRead() throws Exception {
    db.executeUpdate("CREATE TABLE PET (PET_ID INT PRIMARY KEY, OWNER INT, PET VARCHAR(20))", null);
    db.executeUpdate("INSERT INTO PET VALUES (1, 1, 'Rex')", null);
    insert("Ann", 31);
    Table pet = db.getTable("PET");

    SelectStatement select = db.startSelect(person);
    select.getFrom().add(pet);
    select.setWhere(new BooleanBinaryTerm(0, db.getColumn(person, "ID"), db.getColumn(pet, "OWNER")));
    DatabaseResult result = db.find(select);
    assertEquals(2, result.getTables().size());
    DatabaseResultItem row = result.next();
    assertEquals("Ann", row.get("NAME"));
    assertEquals("Rex", row.get("PET"));
  }

  @Test
  public void rowOfExecuteQueryCantBeWrittenBack() throws Exception {
    insert("Ann", 31);
    UpdateSet row = db.prepareForUpdate(db.executeQuery("SELECT * FROM PERSON", null).next());
    row.put("AGE", 32);
    assertFails("Result has 0 tables", () -> db.update(row));
  }
}
