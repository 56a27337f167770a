/*
 * Runs four Liquibase changelogs in a fixed order: a repair log and then the main log against the
 * liquibaseDataSource bean, then the same pair against liquibaseStatDataSource. The beans come
 * from one Spring context built from classpath liquibase-datasource.xml; all four runs share it,
 * and it is destroyed in finally. Each run skips a META-INF changelog that is absent from the
 * classpath, opens one connection, resolves files through the classpath, the context class loader
 * and the base directory, and closes the connection. Failures become
 * LiquibaseDatabaseInitException, except exceptions on the stat source whose message contains
 * stat.jdbc, which are only logged.
 */
package cn.com.pelrara.liquibase;

import cn.com.pelrara.liquibase.exception.LiquibaseDatabaseInitException;

import java.net.URL;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class LiquibaseHelper {

	private static Logger logger = Logger.getLogger(LiquibaseHelper.class);

	private static final String LIQUIBASE_STAT_DATASOURCE = "liquibaseStatDataSource";

	public static final String PRE_REPAIR_CHANGE_LOG = "/META-INF/resources/repair-liquibase-db-changelog.xml";
	public static final String CHANGE_LOG = "main-1-db-changelog.xml";
	public static final String STAT_PRE_REPAIR_CHANGE_LOG = "/META-INF/resources/stat-repair-liquibase-db-changelog.xml";
	public static final String STAT_CHANGE_LOG = "main-2-db-changelog.xml";
	public static final String TEMPLATE_FILE_PATH = "/META-INF/resources/template-changelog.xml";
	public static final String STAT_TEMPLATE_FILE_PATH = "/META-INF/resources/stat-template-changelog.xml";

	/**
	 * Synchronized on the class, so two callers never run the changelogs at once. The first catch
	 * rethrows LiquibaseDatabaseInitException unchanged, so only other exceptions are wrapped.
	 */
	public static synchronized void executeMultipleLiquibaseChangelog(String basePath) {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("classpath*:liquibase-datasource.xml");
		try {
			executeChangeLog(basePath, PRE_REPAIR_CHANGE_LOG, "liquibaseDataSource", ctx);
			executeChangeLog(basePath, CHANGE_LOG, "liquibaseDataSource", ctx);
			executeChangeLog(basePath, STAT_PRE_REPAIR_CHANGE_LOG, LIQUIBASE_STAT_DATASOURCE, ctx);
			executeChangeLog(basePath, STAT_CHANGE_LOG, LIQUIBASE_STAT_DATASOURCE, ctx);
		} catch (LiquibaseDatabaseInitException le) {
			throw le;
		} catch (Exception e) {
			throwLiquibaseException(String.format("Liquibase执行SQL出错: %s", e.getMessage()));
		} finally {
			ctx.destroy();
			ctx = null;
		}
	}

	private static void executeChangeLog(String basePath, String changeLog, String liquibaseDataSource,
			ClassPathXmlApplicationContext ctx) {
		// Names without META-INF, such as CHANGE_LOG, always pass this check and are found by
		// Liquibase through its resource accessors.
		if (fileNotFound(changeLog)) {
			logger.warn(String.format("未找到文件:%s", changeLog));
			return;
		}
		// Liquibase gets the path without its leading slash, e.g.
		// /META-INF/resources/repair-liquibase-db-changelog.xml becomes
		// META-INF/resources/repair-liquibase-db-changelog.xml; fileNotFound needs the slashed
		// form, so the strip comes after that check.
		if (changeLog.startsWith("/")) {
			changeLog = changeLog.replaceFirst("/", "");
		}
		final long startTime = System.currentTimeMillis();
		// getDataSource runs before the try, so a missing bean is always fatal, even for the stat
		// source.
		DataSource dataSource = getDataSource(liquibaseDataSource, ctx);
		final long dataSourceReadyTime = System.currentTimeMillis();
		logger.debug(String.format("初始化数据源%s耗时%f秒", liquibaseDataSource,
				retainTwoDecimal((dataSourceReadyTime - startTime) / 1000.0)));
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			executeSingleLiquibaseChangelog(basePath, changeLog, connection);
			final long finishTime = System.currentTimeMillis();
			logger.debug(String.format("执行%s结束，耗时%f秒", changeLog,
					retainTwoDecimal((finishTime - dataSourceReadyTime) / 1000.0)));
		} catch (Exception e) {
			// a missing statistics database is tolerated
			if (corruptedBecauseOfStatDataSourceNotFound(liquibaseDataSource, e)) {
				// Returning still runs the finally block, so a connection that was opened is
				// closed.
				return;
			} else {
				throwLiquibaseException(
						String.format("Liquibase初始化%s数据源出错: %s", liquibaseDataSource, e.getMessage()));
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					// An exception thrown here replaces any exception the try block was already
					// propagating.
					throwLiquibaseException(String.format("Liquibase数据源%s关闭异常: %s",
							liquibaseDataSource, e.getMessage()));
				}
			}
		}
	}

	/**
	 * Only names containing META-INF are checked; a leading slash is added because
	 * Class.getResource reads slash-less names relative to this class's package.
	 */
	private static boolean fileNotFound(String changeLog) {
		if (changeLog != null && changeLog.contains("META-INF")) {
			if (!changeLog.startsWith("/")) {
				changeLog = "/" + changeLog;
			}
			URL resource = LiquibaseHelper.class.getResource(changeLog);
			if (resource == null) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Scales, rounds and divides back, e.g. 1.2345 gives round(123.45) = 123, then 1.23.
	 */
	private static double retainTwoDecimal(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/**
	 * basePath is the directory where the listener writes the generated entry files main-1 and
	 * main-2, so the file-system accessor is what finds them.
	 */
	private static void executeSingleLiquibaseChangelog(String basePath, String changeLog, Connection connection)
			throws LiquibaseException {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		ResourceAccessor threadClassLoaderAccessor = new ClassLoaderResourceAccessor(contextClassLoader);
		ResourceAccessor classLoaderAccessor = new ClassLoaderResourceAccessor();
		ResourceAccessor fileSystemAccessor = new FileSystemResourceAccessor(basePath);
		Database database = DatabaseFactory.getInstance()
				.findCorrectDatabaseImplementation(new JdbcConnection(connection));
		Liquibase liquibase = new Liquibase(changeLog, new CompositeResourceAccessor(
				classLoaderAccessor, fileSystemAccessor, threadClassLoaderAccessor), database);
		liquibase.update("");
	}

	/**
	 * True only for the stat source with a message naming stat.jdbc; such errors are then logged
	 * as a warning and swallowed.
	 */
	private static boolean corruptedBecauseOfStatDataSourceNotFound(String liquibaseDataSource, Exception e) {
		if (LIQUIBASE_STAT_DATASOURCE.equals(liquibaseDataSource) && noStatDatabaseInJdbcProperties(e.getMessage())) {
			logger.warn("现场没有配置统计库，忽略统计库连接错误");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs at error level before throwing, so every wrapped failure also appears in the log.
	 */
	private static void throwLiquibaseException(String errMsg) {
		logger.error(errMsg);
		throw new LiquibaseDatabaseInitException(errMsg);
	}

	private static DataSource getDataSource(String liquibaseDataSource, ClassPathXmlApplicationContext ctx) {
		DataSource dataSource = null;
		try {
			// A missing bean or one that is not a DataSource both throw inside the try and are
			// wrapped.
			dataSource = (DataSource) ctx.getBean(liquibaseDataSource);
		} catch (Exception e) {
			throwLiquibaseException(String.format("Liquibase获取%s数据源出错: %s", liquibaseDataSource, e.getMessage()));
		}
		return dataSource;
	}

	private static boolean noStatDatabaseInJdbcProperties(String message) {
		// A null message never counts as a missing stat database.
		return message != null && message.contains("stat.jdbc");
	}

	public static String getBasePath(ServletContext ctx) {
		// No separator is added, so the path is correct only when getRealPath("/") ends in one,
		// e.g. /srv/app/ gives /srv/app/liquibase.
		return ctx.getRealPath("/") + "liquibase";
	}
}
