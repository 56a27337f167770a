/*
 * On web application start-up, builds two Liquibase entry changelogs under the base directory from
 * classpath templates, then runs all changelogs through LiquibaseHelper. Each template is copied
 * line by line: lines containing include are kept only when their file attribute names a classpath
 * resource, and every other line is copied unchanged. The entry files must exist before the run,
 * since main-1 and main-2 are resolved from basePath on disk. Any failure propagates out of
 * contextInitialized as LiquibaseDatabaseInitException.
 */
package cn.com.pelrara.liquibase.listener;

import cn.com.pelrara.liquibase.LiquibaseHelper;
import cn.com.pelrara.liquibase.exception.LiquibaseDatabaseInitException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
/**
 * 项目在容器中启动时对liquibase进行初始化操作
 * 1.从模板文件copy一份liquibase入口文件,只保留classpath中存在的include文件
 * 2.之后执行liquibase入口文件
 */
public class PelraraLiquibaseListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        String basePath = LiquibaseHelper.getBasePath(servletContextEvent.getServletContext());
        createLiquibaseEntryFile(basePath, LiquibaseHelper.CHANGE_LOG, LiquibaseHelper.TEMPLATE_FILE_PATH);
        createLiquibaseEntryFile(basePath, LiquibaseHelper.STAT_CHANGE_LOG, LiquibaseHelper.STAT_TEMPLATE_FILE_PATH);
        LiquibaseHelper.executeMultipleLiquibaseChangelog(basePath);
    }

    /**
     * Nothing is undone on shutdown; the generated entry files stay on disk.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

    }

    private void createLiquibaseEntryFile(String basePath, String changeLog, String templateFilePath) {
        File dir = new File(basePath);
        // mkdir creates only the last directory; if a parent is missing too, createNewFile below
        // fails and is wrapped.
        if(!dir.exists()){
            dir.mkdir();
        }
        String newEntryFilePath = basePath + File.separator + changeLog;
        File entryFile = createEmptyFile(newEntryFilePath);
        writeToLiquibaseEntryFile(entryFile, templateFilePath);
    }

    private File createEmptyFile(String newEntryFilePath) {
        File entryFile = new File(newEntryFilePath);
        try {
            // Returns false without error when the file already exists; the FileWriter later
            // truncates it, so both entry files are rewritten on every start.
            entryFile.createNewFile();
        } catch (Exception e) {
            throw new LiquibaseDatabaseInitException(String.format("创建liquibase入口文件失败: %s", e.getMessage()));
        }
        return entryFile;
    }

    private void writeToLiquibaseEntryFile(File file, String templateFilePath) {
        BufferedWriter bufferedWriter = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            // A missing template gives a null stream, and the InputStreamReader constructor then
            // throws NullPointerException, which the catch below wraps.
            InputStream templateStream = this.getClass().getResourceAsStream(templateFilePath);
            InputStreamReader templateReader = new InputStreamReader(templateStream);
            bufferedReader = new BufferedReader(templateReader);
            String lineContent;
            while((lineContent = bufferedReader.readLine()) != null){
                // A line containing include is dropped when it has no file="..." attribute or
                // names an absent resource, e.g. <include file="db/a.xml"/> survives only if
                // /db/a.xml is on the classpath.
                if(isIncludeFileTag(lineContent)){
                    if(resourceFileExist(lineContent)){
                        bufferedWriter.write(lineContent);
                        bufferedWriter.newLine();
                    }
                }else{
                    bufferedWriter.write(lineContent);
                    bufferedWriter.newLine();
                }
            }
        } catch (Exception e) {
            throw new LiquibaseDatabaseInitException(String.format("读取liquibase模板文件%s失败: %s",templateFilePath, e.getMessage()));
        } finally {
            try {
                if(bufferedWriter != null){
                    // Closing the writer flushes its buffered lines to the entry file.
                    bufferedWriter.close();
                }
                if(bufferedReader != null){
                    bufferedReader.close();
                }
            } catch (IOException e) {
                throw new LiquibaseDatabaseInitException(String.format("关闭liquibase模板文件%s失败: %s",templateFilePath, e.getMessage()));
            }
        }
    }

    private boolean resourceFileExist(String lineContent) {
        // The capture stops at the quote that closes file="...", e.g. <include file="db/a.xml"/>
        // gives db/a.xml.
        final String CHANGE_LOG_FILE_REGEX = ".*file=\"([^\"]*)\".*";
        Pattern pattern = Pattern.compile(CHANGE_LOG_FILE_REGEX);
        Matcher matcher = pattern.matcher(lineContent);
        if(matcher.find()){
            // The slash prefix makes Class.getResource resolve from the classpath root instead of
            // this class's package.
            return this.getClass().getResource("/" + matcher.group(1)) != null;
        }
        return false;
    }

    private boolean isIncludeFileTag(String lineContent) {
        // Any line containing the substring include counts, so XML comments or other tags that
        // mention it also go through the file check.
        return (lineContent != null && lineContent.contains("include"));
    }
}
