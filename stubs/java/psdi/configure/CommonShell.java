/*
 * Stand-in for Maximo's psdi.configure.CommonShell (Maximo is the host program and is not
 * shipped here): only the member this project calls.
 */
package psdi.configure;

import java.sql.Connection;

public class CommonShell {

	/**
	 * Maximo rewrites a statement for SQL Server here; the stand-in database is no SQL Server,
	 * so the statement is returned as it is.
	 */
	public static String reformatForSqlsvr(Connection con, String sql) throws Exception {
		return sql;
	}
}
