/*
 * Unchecked exception carrying only a message, raised for Liquibase setup failures.
 */
package cn.com.pelrara.liquibase.exception;

@SuppressWarnings("serial")
public class LiquibaseDatabaseInitException extends RuntimeException {

	public LiquibaseDatabaseInitException(String msg) {
		super(msg);
	}
}
