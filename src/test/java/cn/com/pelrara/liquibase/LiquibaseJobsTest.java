/*
 * Integration tests that run the Liquibase start-up listener and the /tools/liquibase request
 * against H2 file databases in a per-test temporary folder. setUp builds a servlet context and
 * points jdbc.url at a fresh main database. Each test may add stat.jdbc.url, then calls start()
 * and reads the results back through query. clearSettings removes both JVM-wide properties so one
 * test's URLs never reach the next.
 */
package cn.com.pelrara.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.com.pelrara.liquibase.exception.LiquibaseDatabaseInitException;
import cn.com.pelrara.liquibase.listener.PelraraLiquibaseListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Runs the two jobs as the web app joins them: the listener at start-up, then GET /tools/liquibase
 * through the Spring MVC config. The test settings take the database URLs from system properties.
 */
public class LiquibaseJobsTest {

    /**
     * Each test gets an empty root, so H2 files and the webapp directory never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockServletContext servletContext;

    @Before
    public void setUp() {
        // The file: prefix resolves the context's resources from the temporary webapp directory;
        // LiquibaseHelper.getBasePath derives the entry file's location from this context.
        servletContext = new MockServletContext("file:" + folder.getRoot() + "/webapp");
        // Only the main database is configured here, so the statistics database stays absent
        // unless a test sets stat.jdbc.url.
        System.setProperty("jdbc.url", h2Url("main"));
    }

    @After
    public void clearSettings() {
        System.clearProperty("jdbc.url");
        System.clearProperty("stat.jdbc.url");
    }

    /**
     * For a root of /tmp/j1 and "main" this gives jdbc:h2:/tmp/j1/main, and H2 creates that file
     * on first connect.
     */
    private String h2Url(String database) {
        return "jdbc:h2:" + folder.getRoot() + "/" + database;
    }

    private void start() {
        // Fires the listener directly with the context, as a container would at start-up.
        new PelraraLiquibaseListener().contextInitialized(new ServletContextEvent(servletContext));
    }

    private List<String> query(String database, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(h2Url(database), "sa", "")) {
            ResultSet resultSet = connection.createStatement().executeQuery(sql);
            while (resultSet.next()) {
                // Keeps only the first column as text, so COUNT(*) comes back as "0".
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }

    private List<String> executedChangelogs(String database) throws Exception {
        // ORDEREXECUTED gives run order, which lets a test check that the repair changelog ran
        // before the test changelog.
        return query(database, "SELECT FILENAME FROM DATABASECHANGELOG ORDER BY ORDEREXECUTED");
    }

    @Test
    public void startWritesEntryFilesAndMigratesBothDatabasesAfterTheRepair() throws Exception {
        // Set before start() so both databases are migrated.
        System.setProperty("stat.jdbc.url", h2Url("stat"));
        start();

        String entryFile = new String(Files.readAllBytes(
                Paths.get(LiquibaseHelper.getBasePath(servletContext), LiquibaseHelper.CHANGE_LOG)), "UTF-8");
        assertTrue(entryFile.contains("<include file=\"db/test-changelog.xml\"/>"));
        // The written entry file must not contain the text missing anywhere.
        assertFalse(entryFile.contains("missing"));
        assertEquals(Arrays.asList("META-INF/resources/repair-liquibase-db-changelog.xml", "db/test-changelog.xml"),
                executedChangelogs("main"));
        // A count of 0 shows the table was created and left empty in both databases.
        assertEquals(Arrays.asList("0"), query("main", "SELECT COUNT(*) FROM PELRARA_TEST"));
        assertEquals(Arrays.asList("0"), query("stat", "SELECT COUNT(*) FROM PELRARA_TEST"));
    }

    @Test
    public void startSkipsStatisticsDatabaseLeftOutOfSettings() throws Exception {
        start();

        assertTrue(executedChangelogs("main").contains("db/test-changelog.xml"));
    }

    @Test
    public void startStopsWhenMainDatabaseCannotBeReached() {
        // No driver accepts this URL, so DriverManager fails before Liquibase runs.
        System.setProperty("jdbc.url", "jdbc:unknown:main");

        LiquibaseDatabaseInitException e = assertThrows(LiquibaseDatabaseInitException.class, this::start);
        // The exact text is the listener's prefix plus the driver's message, so changing either
        // breaks this assertion.
        assertEquals("Liquibase初始化liquibaseDataSource数据源出错: No suitable driver found for jdbc:unknown:main",
                e.getMessage());
    }

    @Test
    public void getToolsLiquibaseMigratesAgainAndRendersSuccess() throws Exception {
        start();
        // Databases that the start-up did not touch: only the request can bring them up to date.
        System.setProperty("jdbc.url", h2Url("main-after-start"));
        System.setProperty("stat.jdbc.url", h2Url("stat-after-start"));
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(servletContext);
        context.setConfigLocation("classpath:spring-mvc.xml");
        context.refresh();

        MockMvcBuilders.webAppContextSetup(context).build().perform(get("/tools/liquibase"))
                .andExpect(status().isOk()).andExpect(forwardedUrl("/WEB-INF/views/success.jsp"));
        assertTrue(executedChangelogs("main-after-start").contains("db/test-changelog.xml"));
        // Unlike main at start-up, this database records only the test changelog, with no repair
        // entry.
        assertEquals(Arrays.asList("db/test-changelog.xml"), executedChangelogs("stat-after-start"));
    }
}
