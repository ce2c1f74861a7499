/*
 * Runs every test twice, once for each service kind, each time on a fresh in-memory H2 database
 * named by the kind and a running count, so no rows pass between tests. setUp creates the PERSON
 * table and reads its description. The helpers below build rows, where terms and lists of column
 * values on top of it. The tests cover finding, inserting, changing and deleting rows,
 * configuration by bean, map, properties file and config.xml, reopening connections, and the
 * messages that failures give.
 */
package net.pridetia.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.pridetia.lib.db.dbcp.DBCPService;
import net.pridetia.lib.sql.DeleteStatement;
import net.pridetia.lib.sql.SelectStatement;
import net.pridetia.lib.sql.SortColumn;
import net.pridetia.lib.sql.Table;
import net.pridetia.lib.sql.UpdateSet;
import net.pridetia.lib.sql.UpdateStatementBean;
import net.pridetia.lib.term.BooleanBinaryTerm;
import net.pridetia.lib.term.Parameter;
import net.pridetia.lib.term.Term;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.Parameterized;

/**
 * The jobs of a DatabaseService, run through JDBCService and DBCPService on H2 in memory, with a
 * database of its own for each test.
 */
@RunWith(Parameterized.class)
public class ServiceTest {
  /**
   * Static, so it keeps counting across the new instance JUnit makes for each test, and each setUp
   * takes the next number.
   */
  private static int databases = 0;

  @Parameterized.Parameters(name = "{0}")
  public static Object[] services() {
    // Each name picks the class that service(...) builds and also prefixes the database names,
    // which keeps the two runs apart.
    return new Object[] { "JDBCService", "DBCPService" };
  }

  /**
   * Filled in by JUnit from services() before setUp runs.
   */
  @Parameterized.Parameter
  public String kind;

  private DatabaseService db;

  private Table person;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so a
   * service that reopens its connection sees the same tables. Package-private so
   * JDBCConnectionTest can share it.
   */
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
    // The pre-increment gives names such as JDBCService1 and JDBCService2 for the JDBC run.
    db = service(h2(kind + (++databases)));
    db.executeUpdate("CREATE TABLE PERSON (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(40), AGE INT)", null);
    // Read after CREATE TABLE, so its columns and primary key are there for the helpers below.
    person = db.getTable("PERSON");
  }

  /**
   * ID is left out, so the AUTO_INCREMENT column numbers rows 1, 2 and so on in insert order,
   * which findsById and the ID sorts rely on.
   */
  private void insert(String name, int age) throws DatabaseException {
    UpdateSet row = db.startUpdate(person);
    row.put("NAME", name);
    row.put("AGE", age);
    db.insert(row);
  }

  /**
   * For example, is(0, "NAME", "Bob") renders (PERSON.NAME = ?) with Bob bound.
   */
  private BooleanBinaryTerm is(int operator, String column, Object value) throws DatabaseException {
    return new BooleanBinaryTerm(operator, db.getColumn(person, column), new Parameter(value));
  }

  /**
   * Lets a lambda that throws checked exceptions be passed to assertFails.
   */
  interface Job {
    void run() throws Exception;
  }

  /**
   * Runs the job and checks that it throws a DatabaseException whose message holds the text.
   */
  static void assertFails(String message, Job job) throws Exception {
    try {
      job.run();
      // Reached only when the job returns normally; the AssertionError from fail isn't a
      // DatabaseException, so the catch lets it through.
      fail("no DatabaseException");
    } catch (DatabaseException ex) {
      // The actual message is the assertion text, so a mismatch shows it.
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

  private DatabaseService service(DatabaseConfiguration config) {
    // Any name other than JDBCService builds a DBCPService.
    return kind.equals("JDBCService") ? new JDBCService(config) : new DBCPService(config);
  }

  /**
   * SELECT 1 AS ONE gives one row whose ONE value is the integer 1, showing that the service can
   * connect and query.
   */
  private static void assertWorks(DatabaseService service) throws DatabaseException {
    assertEquals(Arrays.<Object>asList(1), values(service.executeQuery("SELECT 1 AS ONE", null), "ONE"));
  }

  /**
   * Sorting by ID gives the ages in insert order, e.g. [32, 42] after Ann's age is changed.
   */
  private List<Object> ages() throws DatabaseException {
    return values(db.find(person, null, Arrays.asList(new SortColumn(db.getColumn(person, "ID"), true))), "AGE");
  }

  /**
   * A row that is no UpdateSet.
   */
  static class PlainItem extends HashMap<String, Object> implements DatabaseResultItem {
    public DatabaseResult getParent() {
      return null;
    }
  }

  @Test
  public void insertedRowsAreFoundByWhere() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);

    // Bob is the second insert, so his ID is 2, and the where term leaves only his row.
    DatabaseResult result = db.find(person, is(0, "NAME", "Bob"));
    DatabaseResultItem row = result.next();
    assertEquals("Bob", row.get("NAME"));
    assertEquals(42, row.get("AGE"));
    assertEquals(2, row.get("ID"));
    assertFalse(result.hasNext());
  }

  /**
   * The 10 second limit turns a hang during twenty inserts in a row into a failure.
   */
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

    // Only Bob is over 40, and the result still reports all 3 PERSON columns.
    DatabaseResult result = db.executeQuery("SELECT * FROM PERSON WHERE AGE > ?", Arrays.<Object>asList(40));
    assertEquals(3, result.getColumns().size());
    assertEquals(Arrays.<Object>asList("Bob"), values(result, "NAME"));
  }

  @Test
  public void rowsOfTwoTablesAreRead() throws Exception {
    // PET's OWNER 1 matches Ann's ID 1, which the where term below joins on.
    db.executeUpdate("CREATE TABLE PET (PET_ID INT PRIMARY KEY, OWNER INT, PET VARCHAR(20))", null);
    db.executeUpdate("INSERT INTO PET VALUES (1, 1, 'Rex')", null);
    insert("Ann", 31);
    Table pet = db.getTable("PET");

    SelectStatement select = db.startSelect(person);
    select.getFrom().add(pet);
    // With a column on each side this renders (PERSON.ID = PET.OWNER) and binds no parameters.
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
    // A row from a raw query belongs to no table, so update must fail with the table count in its
    // message.
    UpdateSet row = db.prepareForUpdate(db.executeQuery("SELECT * FROM PERSON", null).next());
    row.put("AGE", 32);
    assertFails("Result has 0 tables", () -> db.update(row));
  }

  @Test
  public void settingsTakeEffectAtOnce() throws Exception {
    // Built without any configuration and set by key afterwards.
    DatabaseService service = kind.equals("JDBCService") ? new JDBCService() : new DBCPService();
    service.set("driver", "org.h2.Driver");
    service.set("url", "jdbc:h2:mem:" + kind + "Set1;DB_CLOSE_DELAY=-1");
    service.set("timeout", "90000");
    assertEquals("90000", service.get("timeout"));
    service.executeUpdate("CREATE TABLE ONLY_IN_SET1 (ID INT)", null);

    // Changing the url must send the very next call to the second database, where the table made
    // in the first is missing.
    service.set("url", "jdbc:h2:mem:" + kind + "Set2;DB_CLOSE_DELAY=-1");
    assertFails("ONLY_IN_SET1", () -> service.executeQuery("SELECT * FROM ONLY_IN_SET1", null));
  }

  @Test
  public void configuredByMap() throws Exception {
    DatabaseConfigMap config = new DatabaseConfigMap();
    config.setDriver("org.h2.Driver");
    config.setURL("jdbc:h2:mem:" + kind + "Map;DB_CLOSE_DELAY=-1");
    assertWorks(service(config));
  }

  @Test
  public void configuredByPropertiesFile() throws Exception {
    // The file holds a database. pair and an app.database. pair; the one-argument constructors
    // must read the first and the ones given the prefix app the second.
    File file = folder.newFile("db.properties");
    Files.write(file.toPath(), Arrays.asList(
        "database.driver=org.h2.Driver",
        "database.url=jdbc:h2:mem:" + kind + "Plain;DB_CLOSE_DELAY=-1",
        "app.database.driver=org.h2.Driver",
        "app.database.url=jdbc:h2:mem:" + kind + "Prefixed;DB_CLOSE_DELAY=-1"));
    String path = file.getPath();

    DatabaseService plain = kind.equals("JDBCService") ? new JDBCService(path) : new DBCPService(path);
    assertEquals("jdbc:h2:mem:" + kind + "Plain;DB_CLOSE_DELAY=-1", plain.getUrl());
    assertWorks(plain);
    DatabaseService prefixed = kind.equals("JDBCService") ? new JDBCService(path, "app") : new DBCPService(path, "app");
    assertEquals("jdbc:h2:mem:" + kind + "Prefixed;DB_CLOSE_DELAY=-1", prefixed.getUrl());
    assertWorks(prefixed);
  }

  @Test
  public void configuredByConfigXml() throws Exception {
    // The test expects config.xml's testsql to be SELECT 1 and its timeout to be left at the
    // default.
    DatabaseCommonsConfiguration config = DatabaseCommonsConfiguration.getDefaultDBConfig();
    assertEquals("SELECT 1", config.getTestsql());
    assertEquals(DatabaseConfiguration.DEFAULT_TIMEOUT, config.getTimeout());
    assertWorks(service(config));
  }

  @Test
  public void tableIsDescribed() throws Exception {
    assertEquals(3, person.getColumns().size());
    assertEquals("ID", person.getPrimaryKey().getColumnName());
    // Looking the column up by table name must give the same primary-key flag as looking it up by
    // Table.
    assertTrue(db.getColumn("PERSON", "ID").isPrimaryKey());
    assertFalse(db.getColumn(person, "NAME").isPrimaryKey());

    // A two-column primary key makes getPrimaryKey give null.
    db.executeUpdate("CREATE TABLE LINK (A INT, B INT, PRIMARY KEY (A, B))", null);
    assertNull(db.getTable("LINK").getPrimaryKey());
  }

  @Test
  public void findsWithCombinedWhereAndOrder() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);
    insert("Cid", 27);
    insert("Dee", 58);
    // (AGE > 30 AND AGE < 50) OR NAME = 'Cid'
    Term<Boolean> where = new BooleanBinaryTerm(7, new BooleanBinaryTerm(6, is(4, "AGE", 30), is(2, "AGE", 50)),
                                                is(0, "NAME", "Cid"));

    // Ann 31, Bob 42 and Cid match but Dee 58 doesn't, and NAME descending gives Cid, Bob, Ann.
    DatabaseResult byName = db.find(person, where, Arrays.asList(new SortColumn(db.getColumn(person, "NAME"), false)));
    assertEquals(Arrays.<Object>asList("Cid", "Bob", "Ann"), values(byName, "NAME"));

    // The same where term, set on a select that starts empty; AGE ascending gives Cid 27, Ann 31,
    // Bob 42.
    SelectStatement select = db.startSelect();
    select.getFrom().add(person);
    select.setWhere(where);
    select.getOrderBy().add(new SortColumn(db.getColumn(person, "AGE"), true));
    assertEquals(Arrays.<Object>asList("Cid", "Ann", "Bob"), values(db.find(select), "NAME"));
  }

  @Test
  public void findsById() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);
    // The key column against a Parameter of 2 finds Bob, the second row inserted.
    assertEquals(Arrays.<Object>asList("Bob"), values(db.findById(person, person.getPrimaryKey(), new Parameter(2)), "NAME"));
  }

  @Test
  public void distinctValuesOfAColumn() throws Exception {
    insert("Ann", 31);
    insert("Ann", 32);
    insert("Bob", 42);
    // The two Ann rows must give one value; the set compare ignores order, and the size check
    // rules out a repeated value.
    List<Object> names = values(db.getDistinctValues(db.getColumn(person, "NAME")), "NAME");
    assertEquals(new HashSet<Object>(Arrays.asList("Ann", "Bob")), new HashSet<Object>(names));
    assertEquals(2, names.size());
  }

  @Test
  public void foundRowIsChanged() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);
    // The found row goes through prepareForUpdate to become a writable UpdateSet, and only Ann's
    // age changes.
    UpdateSet row = db.prepareForUpdate(db.find(person, is(0, "NAME", "Ann")).next());
    row.put("AGE", 32);
    db.update(row);
    assertEquals(Arrays.<Object>asList(32, 42), ages());
  }

  @Test
  public void writeInsertsANewKeyAndUpdatesAnExistingOne() throws Exception {
    db.executeUpdate("CREATE TABLE TAG (ID INT PRIMARY KEY, LABEL VARCHAR(20))", null);
    Table tag = db.getTable("TAG");
    UpdateSet row = db.startUpdate(tag);
    row.put("ID", 7);
    row.put("LABEL", "new");
    // ID 7 is new, so the first write inserts; the second finds ID 7 and updates, leaving one row
    // labelled changed.
    db.write(row);
    row.put("LABEL", "changed");
    db.write(row);
    assertEquals(Arrays.<Object>asList("changed"), values(db.find(tag, null), "LABEL"));
  }

  @Test
  public void updateStatementChangesMatchingRows() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);
    UpdateStatementBean update = new UpdateStatementBean(person);
    // Operator 2 is <, and only Ann at 31 is under 40, so only her AGE becomes 50.
    update.put("AGE", 50);
    update.setWhere(is(2, "AGE", 40));
    db.update(update);
    assertEquals(Arrays.<Object>asList(50, 42), ages());
  }

  @Test
  public void deleteRemovesMatchingRows() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);
    DeleteStatement delete = db.startDelete(person);
    delete.setWhere(is(0, "NAME", "Ann"));
    db.delete(delete);
    assertEquals(Arrays.<Object>asList(42), ages());
  }

  @Test
  public void executeUpdateReturnsTheCount() throws Exception {
    insert("Ann", 31);
    insert("Bob", 42);
    insert("Cid", 58);
    // Ann 31 and Bob 42 are under 50, so 2 rows change to 1, and Cid 58 stays.
    assertEquals(2, db.executeUpdate("UPDATE PERSON SET AGE = ? WHERE AGE < ?", Arrays.<Object>asList(1, 50)));
    assertEquals(Arrays.<Object>asList(1, 1, 58), ages());
  }

  @Test
  public void resetConnectionIsReopened() throws Exception {
    insert("Ann", 31);
    // After reset the next call must work again, and the row is still there because the database
    // outlives the connection.
    db.reset();
    assertEquals(Arrays.<Object>asList(31), ages());
  }

  @Test
  public void servicesOwnStatementsAndMetaData() throws Exception {
    insert("Ann", 31);
    boolean jdbc = db instanceof JDBCService;
    // Metadata and statement preparation are called on the concrete classes rather than through
    // DatabaseService, hence the casts.
    DatabaseMetaData metaData = jdbc ? ((JDBCService) db).getMetaData() : ((DBCPService) db).getMetaData();
    assertTrue(metaData.getTables(null, null, "PERSON", null).next());

    String sql = "SELECT * FROM PERSON";
    // The update statement's ResultSet can be changed in place; updateRow writes AGE 32, which a
    // plain statement then reads back.
    ResultSet rows = (jdbc ? ((JDBCService) db).prepareUpdateStatement(sql)
                           : ((DBCPService) db).prepareUpdateStatement(sql)).executeQuery();
    rows.next();
    rows.updateInt("AGE", 32);
    rows.updateRow();

    sql = "SELECT AGE FROM PERSON";
    rows = (jdbc ? ((JDBCService) db).prepareStatement(sql) : ((DBCPService) db).prepareStatement(sql)).executeQuery();
    rows.next();
    assertEquals(32, rows.getInt(1));
  }

  /**
   * Each job, failed ones too, closes the statements it prepares and hands back or closes the
   * connections it opens, so only the one connection the service keeps is left open.
   */
  @Test(timeout = 10000)
  public void jobsCloseWhatTheyOpen() throws Exception {
    DatabaseConfigBean config = h2(kind + "Watched");
    // The jdbc:watched: URL goes through WatchedDriver, whose lists the asserts at the end count
    // open items in.
    config.setDriver(WatchedDriver.class.getName());
    config.setUrl("jdbc:watched:h2:mem:" + kind + "Watched;DB_CLOSE_DELAY=-1");
    config.setTestsql("SELECT 1");
    // The lists are static, so they are cleared before the service opens anything, which keeps
    // earlier tests' items out of the count.
    WatchedDriver.connections.clear();
    WatchedDriver.statements.clear();
    db = service(config);
    db.executeUpdate("CREATE TABLE PERSON (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(40), AGE INT)", null);
    db.executeUpdate("CREATE TABLE TAG (ID INT PRIMARY KEY)", null);
    person = db.getTable("PERSON");
    // GONE is never created, so every job on it must fail with not found.
    Table gone = db.getTable("GONE");

    insert("Ann", 31);
    // Writing back an unchanged found row runs the write path without changing any data.
    db.write(db.prepareForUpdate(db.find(person, null).next()));
    UpdateStatementBean update = new UpdateStatementBean(person);
    update.put("AGE", 32);
    db.update(update);
    DeleteStatement delete = db.startDelete(person);
    delete.setWhere(is(0, "NAME", "Bob"));
    db.delete(delete);

    UpdateSet tag = db.startUpdate(db.getTable("TAG"));
    tag.put("ID", 1);
    // TAG has no row 1 yet, so update refuses; the insert then succeeds and a second insert hits
    // the primary key.
    assertFails("doesn't exist", () -> db.update(tag));
    db.insert(tag);
    assertFails("primary key violation", () -> db.insert(tag));
    db.executeUpdate("DROP TABLE TAG", null);
    // After the drop, write fails on the missing table, as do find and the raw query on GONE.
    assertFails("not found", () -> db.write(tag));
    assertFails("not found", () -> db.find(gone, null));
    assertFails("not found", () -> db.executeQuery("SELECT * FROM GONE", null));
    // The string old can't be converted for the INT column AGE, whether it is bound in a where
    // term, a query or an update.
    assertFails("Data conversion error", () -> db.find(person, is(4, "AGE", "old")));
    assertFails("Data conversion error", () -> db.executeQuery("SELECT * FROM PERSON WHERE AGE > ?", Arrays.<Object>asList("old")));
    assertFails("Data conversion error", () -> db.executeUpdate("UPDATE PERSON SET AGE = ?", Arrays.<Object>asList("old")));
    db.reset();
    assertWorks(db);
    // With a test query that fails, the service must still answer, and only one connection may
    // stay open afterwards.
    db.set("testsql", "SELECT * FROM GONE");
    assertWorks(db);
    assertWorks(db);

    // No statement may be left open, and exactly one connection: the one the service keeps.
    assertEquals(0, WatchedDriver.open(WatchedDriver.statements));
    assertEquals(1, WatchedDriver.open(WatchedDriver.connections));
  }

  @Test
  public void failuresBecomeDatabaseExceptions() throws Exception {
    // ID 99 was never inserted, so update must fail and point the caller to insert.
    UpdateSet missing = db.startUpdate(person);
    missing.put("ID", 99);
    assertFails("doesn't exist! Use insert(...)", () -> db.update(missing));
    assertFails("not updateable", () -> db.prepareForUpdate(new PlainItem()));
    // Operator 99 is outside BooleanBinaryTerm's list, so the find must fail with the Unknown
    // operator message.
    assertFails("Unknown operator 99", () -> db.find(person, is(99, "NAME", "Ann")));

    // A driver set by key must take effect at the next call, which then fails with not found.
    db.set("driver", "no.such.Driver");
    assertFails("not found", () -> db.getTable("PERSON"));
  }
}
