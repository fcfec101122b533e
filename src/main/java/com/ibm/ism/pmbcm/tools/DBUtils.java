package com.ibm.ism.pmbcm.tools;

import com.ibm.ism.pmbcm.service.MaximoResolver;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Opens the Maximo database connection the tools work on.
 */
public class DBUtils implements Constants {

	public static Connection getConnection() throws Exception {
		return getConnection(null);
	}

	/*
	 * the connection from the settings mxe.db.driver, mxe.db.url, mxe.db.user and mxe.db.password,
	 * taken from the resolver when one is given, else from maximo.properties on the classpath
	 */
	public static Connection getConnection(MaximoResolver maximoResolver) throws Exception {
		Properties props;
		if (maximoResolver != null) {
			props = maximoResolver.getMaximoProperties();
		} else {
			props = new Properties();
			InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("maximo.properties");
			if (in == null) {
				throw new Exception("maximo.properties not found on the classpath");
			}
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		Class.forName(props.getProperty("mxe.db.driver"));
		Connection c = DriverManager.getConnection(props.getProperty("mxe.db.url"),
				props.getProperty("mxe.db.user"), props.getProperty("mxe.db.password"));
		c.setAutoCommit(false);
		return c;
	}
}
