package com.ibm.ism.pmbcm.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import psdi.configure.CommonShell;
import psdi.script.AutoUpgradeTemplate;

/**
 * Base class for auto upgrade scripts whose database master modification rules
 * differ from those of base Maximo.
 *
 *      1) The "sameasNPcolumns" array is not supported; validationChecks() fails if it is set.
 *
 *      2) newNPColumns holds new non-persistent columns. Like newPColumns, their attribute
 *          numbers are assigned after the highest attribute number below 990 of the table.
 *
 *      3) colsNewNPTables holds columns of new non-persistent tables. Entries of four values
 *          in newPColumns, newNPColumns, colsNewPTables and colsNewNPTables have their
 *          sameas information updated.
 *
 *      4) Tables in newPTables are created together with a sequence (except on SQL Server).
 *
 *      5) Helper methods are provided to add MAXMENU rows and to reorder menu
 *          positions and subpositions.
 */
public class PmpAutoUpgradeTemplate extends AutoUpgradeTemplate
{
	
	/**
	 * Only fixSameAs reads this array, and it uses only entries of exactly four values.
	 */
	protected String[][] colsNewNPTables = null;
    /**
     * Each entry starts with table name and column name. fixAttributeno reads the highest
     * attribute number again whenever an entry's table name differs from the one before it.
     */
    protected String[][] newNPColumns = null;
	/**************************************************************************
	* CONSTRUCTOR
	**************************************************************************/
	public PmpAutoUpgradeTemplate(Connection con) throws Exception
	{
		super(con);
	}

	public PmpAutoUpgradeTemplate(Connection con, PrintStream ps) throws Exception
	{
		super(con, ps);
	}

    public PmpAutoUpgradeTemplate(Connection con, HashMap params, PrintStream ps) throws Exception
    {
        super(con, params, ps);
    }
	/**************************************************************************
	* OVERRIDABLE INTERFACE
	**************************************************************************/

	/**
	 * Get the default value entry from SYNONYMDOMAIN for DOMAINID = ELEMENTTYPE and MAXVALUE = OPTION.
	 */
	protected String getOptionElementTypeConstant() throws Exception
	{
		return getElementTypeConstant("OPTION");
	}

	/**
	 * Get the default value entry from SYNONYMDOMAIN for DOMAINID = ELEMENTTYPE and MAXVALUE = HEADER.
	 */
	protected String getHeaderElementTypeConstant() throws Exception
	{
		return getElementTypeConstant("HEADER");
	}

	/**
	 * Get the default value entry from SYNONYMDOMAIN for DOMAINID = ELEMENTTYPE and MAXVALUE = SEP.
	 */
	protected String getSepElementTypeConstant() throws Exception
	{
		return getElementTypeConstant("SEP");
	}

	/**
	 * Get the default value entry from SYNONYMDOMAIN for DOMAINID = ELEMENTTYPE and MAXVALUE = APP.
	 */
	protected String getAppElementTypeConstant() throws Exception
	{
		return getElementTypeConstant("APP");
	}

	/**
	 * Get the default value entry from SYNONYMDOMAIN for DOMAINID = ELEMENTTYPE and MAXVALUE = MODULE.
	 */
	protected String getModuleElementTypeConstant() throws Exception
	{
		return getElementTypeConstant("MODULE");
	}

	/**
	 * Get the default value entry from SYNONYMDOMAIN for DOMAINID = ELEMENTTYPE and the given MAXVALUE.
	 */
	protected String getElementTypeConstant(String type) throws Exception
	{
		// Returns the VALUE of the synonym marked as default, which can differ from the MAXVALUE
		// passed in.
		return util.selectString("select value from synonymdomain where domainid = 'ELEMENTTYPE' and maxvalue = '" + type + "' and defaults = " +sYes);
	}

	/**
	 * Inserts a visible row into MAXMENU, taking the id from the maxmenuseq sequence.
	 * Empty optional values are stored as null.
	 */
	protected void menuAddRow(String menutype,
							  String moduleapp,
							  String elementtype,
							  String keyvalue,
							  String position,
							  String subposition,
							  String tabdisplay,
							  String headerdesc,
							  String url,
							  String image,
							  String accesskey
							  ) throws Exception
	{
		// Optional values that are null or empty become the unquoted SQL literal null, and the
		// rest are quoted. Of these, only tabdisplay is upper-cased.
		tabdisplay = (tabdisplay == null || tabdisplay.equals("")) ? "null" : "'" + tabdisplay.toUpperCase() + "'";
		headerdesc = (headerdesc == null || headerdesc.equals("")) ? "null" : "'" + headerdesc + "'";
		url = (url == null || url.equals("")) ? "null" : "'" + url + "'";
		image = (image == null || image.equals("")) ? "null" : "'" + image + "'";
		accesskey = (accesskey == null || accesskey.equals("")) ? "null" : "'" + accesskey + "'";

		// DB2 uses the "nextval for" syntax
		String nextval = (dbIn == 3 ? "nextval for maxmenuseq" : "maxmenuseq.nextval");
		StringBuffer buff = new StringBuffer();
		buff.append("insert into maxmenu (menutype, moduleapp, elementtype, keyvalue, position, subposition, maxmenuid, ");
		buff.append("visible, tabdisplay, headerdescription, url, image, accesskey) values (");
		// menutype, moduleapp, elementtype and keyvalue are required, since a null throws
		// NullPointerException. They are stored upper-cased, which matches the upper-cased lookups
		// in the menuGet methods.
		buff.append("'" + menutype.toUpperCase() + "',");
		buff.append("'" + moduleapp.toUpperCase() + "',");
		buff.append("'" + elementtype.toUpperCase() + "',");
		buff.append("'" + keyvalue.toUpperCase() + "',");
		// position and subposition go in unquoted, so they must be numeric strings such as those
		// the menuGet methods return.
		buff.append(position + ",");
		buff.append(subposition + ",");
		buff.append(nextval + ",");
		buff.append(sYes + ",");
		buff.append(tabdisplay + ",");
		buff.append(headerdesc + ",");
		buff.append(url + ",");
		buff.append(image + ",");
		buff.append(accesskey + ")");

		String sql = buff.toString();
		// The echoed statement is the form before any SQL Server reformatting.
		out.println("sql = " + sql);

		// The sequence syntax above is chosen by dbIn, while this reformatting is keyed on
		// util.dbOut.
		if (util.dbOut == 2)
			sql = CommonShell.reformatForSqlsvr(con, sql);
		executeSql(sql);
	}

	/**
	 * This method will return a position (Integer as a string) following the
	 * position of the row for the parameter keyvalue.
     *
     * If the row is not found, the returned value will be one greater than the
     * maximum position.
	 */
	protected String menuGetPositionAfterExistingRow (String menutype, String app, String elementtype, String keyvalue) throws Exception
	{
		// Example: the row is at 3 and positions 3, 4, 5 and 7 are taken, so 6 is returned. A row
		// at a position counts as taken whatever its elementtype.
		String[] foundPos = menuGetPositionAndSub(menutype, app, elementtype, keyvalue);
		String newPos = null;

		if (foundPos[0] == null || foundPos[0].equals("")) // if row not found
		{
			// With the row missing, the new entry goes after every position of this
			// menutype/moduleapp.
			newPos = util.selectString("select max(position) + 1 from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + app.toUpperCase() + "'");
		}
		else
		{
			out.println("foundPos[0] = " + foundPos[0]);
			newPos = menuGetNextPosition(menutype, app, foundPos[0]);
		}
		return newPos;
	}

	/**
	 * This method will return the position and a free subposition (Integers as strings)
     * following the subposition of the row for the parameter keyvalue.
     *
     * If the row was not found or its subposition is empty or "0", the position will be
     * one greater than the maximum position and the subposition will be "0".
	 */
	protected String[] menuGetSubPositionAfterExistingRow (String menutype, String app, String elementtype, String keyvalue) throws Exception
	{
		// The found row's position is kept and only the subposition moves. Example: the row is at
		// position 4, subposition 2, and subpositions 2 and 3 are taken there, giving {"4", "4"}.
		String[] foundPos = menuGetPositionAndSub(menutype, app, elementtype, keyvalue);
		String[] newPosArray = {"",""};
		String newPos = null;

		boolean append = false;
		if (foundPos[0] == null || foundPos[0].equals(""))	 // if row not found
		{
			append = true;
		}
		else
		{
			out.println("foundPos[0] = " + foundPos[0]);
			// A subposition that is empty or 0 is treated like a missing row, so the entry gets a
			// new top-level position with subposition 0.
			if (foundPos[1] == null || foundPos[1].equals("") || foundPos[1].equals("0"))	 // if sub is null or "0"
			{
				append = true;
			}
			else
			{
				out.println("foundPos[1] = " + foundPos[1]);
				newPos = menuGetNextSubPosition(menutype, app, foundPos[0], foundPos[1]);
				newPosArray[0]=foundPos[0];
				newPosArray[1]=newPos;
			}
		}
		if(append)
		{
			newPos = util.selectString("select max(position) + 1 from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + app.toUpperCase() + "'");
			newPosArray[0]=newPos;
			newPosArray[1]="0";
		}
		return newPosArray;
	}

	/**
	 * This method will return a free position (Integer as a string) below the
     * position of the row for the parameter keyvalue. If the row is not found or
     * no free position above 0 exists, one greater than the maximum position is returned.
	 */
	protected String menuGetPositionBeforeExistingRow (String menutype, String app, String elementtype, String keyvalue) throws Exception
	{
		String[] foundPos = menuGetPositionAndSub(menutype, app, elementtype, keyvalue);
		String newPos = null;
		boolean append = false;
		if (foundPos[0] == null || foundPos[0].equals("")) // if row not found
		{
			append = true;
		}
		else
		{
			out.println("foundPos[0] = " + foundPos[0]);
			// Example: the row is at 5, positions 5 and 4 are taken and 3 is free, so 3 is
			// returned. If 1 to 5 are all taken, null comes back and the entry is appended after
			// the maximum.
			newPos = menuGetPreviousPosition(menutype, app, foundPos[0]);
			if (newPos == null)
				append = true;
		}
		if (append)
			newPos = util.selectString("select max(position) + 1 from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + app.toUpperCase() + "'");
		return newPos;
	}

	/**
	 * This method will reorder menu postions for the given menutype/moduleapp, adding the
     * number of the value passed for spacing variable betwen the menu postions.
     * The value of spacing must be greater than 1, otherwise nothing is reordered.
     *
	 * To be used with care!
	 */
	protected void reorderMenuPositions(String menutype, String moduleapp, int spacing) throws Exception
	{
		out.println("Enter PmpAutoUpgradeTemplate.reorderMenuPositions()");

		// With a spacing below 2 there is no gap between positions, and with 0 every row would get
		// the same position.
		if (spacing < 2)
		{
			out.println("Menu position spacing must be greater than one - menu position reorder not performed");
			return;
		}
		ArrayList updateSqlList1 = new ArrayList();
		ArrayList updateSqlList2 = new ArrayList();
		Statement s = null;
		String selectSql = ("select maxmenuid, position from maxmenu"
							+ " where menutype = '" + menutype.toUpperCase() + "'"
							+ " and moduleapp = '" + moduleapp.toUpperCase() + "'"
							+ " order by position");
		out.println("selectSql = " + selectSql);
		try
		{
			// lastPosition -1 marks the first row. This holds only while stored positions are not
			// negative.
			int lastPosition = -1;
			int lastCount = -1;
			int tempCount = 1;
			s = con.createStatement();
			ResultSet rs = s.executeQuery(selectSql);
			while (rs.next())
			{
				int maxmenuid = rs.getInt(1);
				int position = rs.getInt(2);
				// Rows sharing an old position keep sharing the new one. Example with spacing 10:
				// old positions 1, 1, 3, 7 become 10, 10, 20, 30.
				if (lastPosition < 0)
					lastCount = spacing;
				else if (lastPosition != position)
					lastCount += spacing;
				int newPosition = lastCount;
				lastPosition = position;
				// Each row moves to its own temporary moduleapp (temp1, temp2, ...) before its
				// position changes, so no two rows of this moduleapp share a position while
				// positions are being rewritten.
				String updateSql = "update maxmenu set moduleapp = 'temp" + Integer.toString(tempCount++) + "' where maxmenuid = " + maxmenuid;
				updateSqlList1.add(updateSql);
				updateSql = "update maxmenu set position = " + newPosition + " where maxmenuid = " + maxmenuid;
				updateSqlList1.add(updateSql);
				updateSql = "update maxmenu set moduleapp = '" + moduleapp.toUpperCase() + "' where maxmenuid = " + maxmenuid;
				updateSqlList2.add(updateSql);
			}
		}
		finally
		{
			// Closing the statement also closes its ResultSet.
			if (s != null)
				s.close();
		}
		// All renames and position updates run before any row returns to its moduleapp. Running
		// the lists in another order would bring rows back while others still hold their old
		// positions.
		for (int i = 0; i < updateSqlList1.size(); i++)
		{
			String updateSql = (String) updateSqlList1.get(i);
			executeSql(updateSql);
		}
		for (int i = 0; i < updateSqlList2.size(); i++)
		{
			String updateSql = (String) updateSqlList2.get(i);
			executeSql(updateSql);
		}

		out.println("Exit PmpAutoUpgradeTemplate.reorderMenuPositions()");
	}

	/**
	 * This method will reorder menu subpostions for the given menutype/moduleapp,
     * adding the number of the value passed for spacing variable betwen the subposition.
     * The value of spacing must be greater than 1, otherwise nothing is reordered.
     *
     * Only the positions of HEADER rows are considered; within each of them the
     * non-HEADER rows are reordered.
     *
     * To be used with care!
	 */
	protected void reorderMenuSubPositions(String menutype, String moduleapp, int spacing) throws Exception
	{
		out.println("Enter PmpAutoUpgradeTemplate.reorderMenuSubPositions()");

		if (spacing < 2)
		{
			out.println("Menu subposition spacing must be greater than one - menu subposition reorder not performed");
			return;
		}
		// collect header positions so each subposition range is reordered separately
		ArrayList positionNumList = new ArrayList();
		Statement s = null;
		// the elementtype for headers are not reordered
		String headerConstant = getHeaderElementTypeConstant();
		// Only positions that hold a HEADER row are visited. Rows at any other position keep their
		// subpositions.
		String selectSql = ("select position from maxmenu"
							+ " where menutype = '" + menutype.toUpperCase() + "'"
							+ " and moduleapp = '" + moduleapp.toUpperCase() + "'"
							+ " and elementtype = '" + headerConstant + "'");
		out.println("selectSql = " + selectSql);
		try
		{
			s = con.createStatement();
			ResultSet rs = s.executeQuery(selectSql);
			while (rs.next())
			{
				int position = rs.getInt(1);
				positionNumList.add(new Integer(position));
			}
		}
		finally
		{
			if (s != null)
				s.close();
		}

		ArrayList updateSqlList1 = new ArrayList();
		ArrayList updateSqlList2 = new ArrayList();
		// Each header position is renumbered on its own, starting again at spacing.
		for (int i = 0; i < positionNumList.size(); i++)
		{
			Integer posObj = (Integer) positionNumList.get(i);
			String selectSql2 = ("select maxmenuid, subposition from maxmenu"
								 + " where menutype = '" + menutype.toUpperCase() + "'"
								 + " and moduleapp = '" + moduleapp.toUpperCase() + "'"
                                 + " and elementtype != '" + headerConstant + "'"
								 + " and position = " + posObj
								 + " order by subposition");
			out.println("selectSql2 = " + selectSql2);
			try
			{
				int lastPosition = -1;
				int lastCount = -1;
				// tempCount starts again at 1 for each header position, so temporary moduleapp
				// names repeat across positions.
				int tempCount = 1;
				s = con.createStatement();
				ResultSet rs = s.executeQuery(selectSql2);
				while (rs.next())
				{
					int maxmenuid = rs.getInt(1);
					// This variable holds the row's subposition. Rows with equal subpositions get
					// equal new ones.
					int position = rs.getInt(2);
					if (lastPosition < 0)
						lastCount = spacing;
					else if (lastPosition != position)
						lastCount += spacing;
					int newPosition = lastCount;
					lastPosition = position;
					String updateSql = "update maxmenu set moduleapp = 'temp" + Integer.toString(tempCount++) + "' where maxmenuid = " + maxmenuid;
					updateSqlList1.add(updateSql);
					updateSql = "update maxmenu set subposition = " + newPosition + " where maxmenuid = " + maxmenuid;
					updateSqlList1.add(updateSql);
					updateSql = "update maxmenu set moduleapp = '" + moduleapp.toUpperCase() + "' where maxmenuid = " + maxmenuid;
					updateSqlList2.add(updateSql);
				}
			}
			finally
			{
				if (s != null)
					s.close();
			}
		}

		// This is the same two-phase order as in reorderMenuPositions: every rename and update
		// across all header positions runs before any restore.
		for (int i = 0; i < updateSqlList1.size(); i++)
		{
			String updateSql = (String) updateSqlList1.get(i);
			executeSql(updateSql);
		}
		for (int i = 0; i < updateSqlList2.size(); i++)
		{
			String updateSql = (String) updateSqlList2.get(i);
			executeSql(updateSql);
		}

		out.println("Exit PmpAutoUpgradeTemplate.reorderMenuSubPositions()");
	}


	/**************************************************************************
	* PROTECTED METHODS
	**************************************************************************/

	@Override
	protected void validationChecks() throws Exception 
	{
		out.println();
		out.println("ATTENTION: You are using the base class " + PmpAutoUpgradeTemplate.class.getName() + ".");
		out.println("The database master script modification rules are different than those for base Maximo - see JavaDocs for details.");
		out.println();
		// This is checked before the parent checks, so a set sameasNPcolumns stops the run with
		// this message.
		if (sameasNPcolumns != null) 
		{
			throw new Exception("Use of array \"sameasNPcolumns\" is not supported by base class " + PmpAutoUpgradeTemplate.class.getName());
		}

		// validations checks from parent
		super.validationChecks();
	}


    /**
     * Fixes attribute no's for new columns and renumbers the attributes of changed views
     */
    protected void fixAttributeno() throws Exception
    {
        // Numbering starts above the highest attributeno below 990, and attributes at 990 or above
        // are neither counted nor moved. Example: if the highest below 990 is 42, two new columns
        // get 43 and 44.
        String lastTbname = "";
        int maxColno = 0;

        // (1) new persistent columns
        if (newPColumns != null)
        {
            for (int xx = 0; xx < newPColumns.length; xx++)
            {
                String[] values = newPColumns[xx];
                String tbname = values[0];
                String name = values[1];

                // The maximum is read from the database only when the table name changes from the
                // previous entry. Within a run of one table it is counted up locally.
                if (!tbname.equals(lastTbname))
                {
                    maxColno = util.getMaxColno(tbname, false, "attributeno < 990");
                    lastTbname = tbname;
                }

                maxColno++;
                colnoUpdateSub(tbname, name, maxColno);
            }
        }

        // (2) new non-persistent columns
        lastTbname = "";
        // This is reset so the first non-persistent entry always reads its table's maximum afresh,
        // even when it names the last persistent table.
        maxColno = 0;
        if (newNPColumns != null)
        {
            for (int xx = 0; xx < newNPColumns.length; xx++)
            {
                String[] values = newNPColumns[xx];
                String tbname = values[0];
                String name = values[1];

                if (!tbname.equals(lastTbname))
                {
                    maxColno = util.getMaxColno(tbname, false, "attributeno < 990");
                    lastTbname = tbname;
                }

                maxColno++;
                colnoUpdateSub(tbname, name, maxColno);
            }
        }

        // (3) changed Views
        if (changeViews != null)
        {
            for (int xx = 0; xx < changeViews.length; xx++)
            {
                String viewname = changeViews[xx];
                // View attributes are renumbered 1, 2, 3, ... in the map's key order, and only
                // those whose number differs are updated. Example: 1, 2, 4, 5 becomes 1, 2, 3, 4,
                // which changes two rows.
                maxColno = 0;

                TreeMap viewAttrs = (TreeMap) util.getAttributeMeta(viewname, true, false, false, false, true, viewname).get("$MAXATTRIBUTES");
                for (Iterator i = viewAttrs.keySet().iterator(); i.hasNext();)
                {
                    Object key = i.next();
                    HashMap attrInfo = (HashMap) viewAttrs.get(key);
                    String attrName = (String) attrInfo.get("ATTRIBUTENAME");
                    String currColno = (String) attrInfo.get("ATTRIBUTENO");
                    maxColno++;
                    // ATTRIBUTENO must be a numeric string; null or anything else throws
                    // NumberFormatException.
                    if (maxColno != new Integer(currColno).intValue())
                    {
                        colnoUpdateSub(viewname, attrName, maxColno);
                    }
                }
            }
        }
    }


	/**
	 * Modifies sameas for entries with four values in:
	 * 		new non-persistent columns
 	 * 		new persistent columns
 	 * 		columns of new persistent and non-persistent tables
	 */
	protected void fixSameAs() throws Exception
	{
		// Only entries with exactly four values are passed on; entries of any other length are
		// skipped without a message.
		if (newNPColumns != null)
		{
			for (int i = 0; i < newNPColumns.length; i++)
			{
				String[] values = newNPColumns[i];
				if (values.length == 4)
				{
					sameasUpdateSub(values[0], values[1], values[2], values[3]);
				}
			}
		}

		if (newPColumns != null)
		{
			for (int i = 0; i < newPColumns.length; i++)
			{
				String[] values = newPColumns[i];
				if (values.length == 4)
				{
					sameasUpdateSub(values[0], values[1], values[2], values[3]);
				}
			}
		}

		if (colsNewPTables != null)
		{
			for (int i = 0; i < colsNewPTables.length; i++)
			{
				String[] values = colsNewPTables[i];
				if (values.length == 4)
				{
					sameasUpdateSub(values[0], values[1], values[2], values[3]);
				}
			}
		}

		if (colsNewNPTables != null)
		{
			for (int i = 0; i < colsNewNPTables.length; i++)
			{
				String[] values = colsNewNPTables[i];
				if (values.length == 4)
				{
					sameasUpdateSub(values[0], values[1], values[2], values[3]);
				}
			}
		}
	}


	/**
	 * Adds the native columns for the entries of newPColumns.
	 */
	protected void nativeAddSameasColumns() throws Exception
	{
		// Only newPColumns get native columns; no native column is added for newNPColumns.
		if (newPColumns == null)
            return;

		for (int i = 0; i < newPColumns.length; i++)
		{
			String[] values = newPColumns[i];
			String tbname = values[0];
			String name = values[1];
			nativeAddColumnSub(tbname, name);
		}
	}

	/**
	 * Adds a native column to the table.
     * This method requires the column's metadata to already exist.
	 */
	protected void nativeAddColumnSub(String tbname, String name) throws Exception
	{
		HashMap colInfo = null;

		try
		{
			// Attribute names are looked up upper-cased.
			TreeMap coltree = util.getAttributeMeta(tbname.toUpperCase(), false, true, false, false, false, null);
			TreeMap temp = (TreeMap) coltree.get("$MAXATTRIBUTES");
			colInfo = (HashMap) temp.get(name.toUpperCase());
			if (colInfo == null)
			{
				throw new Exception("Count not retrieve metadata for " + tbname + " " + name + ".");
			}
		}
		catch (Exception e)
		{
			// Any failure of the lookup, including a missing entry, ends in this same message.
			throw new Exception("Count not retrieve metadata for " + tbname + " " + name + ".");
		}

		// columns that already exist natively are skipped
		if (!util.nativeColumnExists(tbname, name))
		{
			// Because existing native columns are skipped, this step can run again without a
			// duplicate alter.
			String colname = (String) colInfo.get("COLUMNNAME");
			if (colname == null || colname.trim().length() <= 0)
			{
				out.println("Table " + tbname + " does not have a COLUMNNAME attribute for column " + name + ", do not run alter table statement");
			}
			else
			{
				String sql = "alter table " + tbname.toLowerCase() + " add ";
				sql += util.buildColumnLine(colInfo, true, true, false);
				executeSql(sql);
			}
		}
	}


	/**
	 * Sameas tables are not created.
	 */
	protected void nativeCreateSameasTables() throws Exception
	{
	}


	/**
	 * Creates the tables in newPTables together with their sequences.
	 */
	protected void nativeCreateOtherTables() throws Exception
	{
		if (newPTables == null) return;

		for (int xx = 0; xx < newPTables.length; xx++)
		{
			String tbname = newPTables[xx];
			// The sequence is created right after its table, so a failure in the table step stops
			// before the sequence is made.
			nativeCreateTableSub(tbname);
			nativeCreateTableSequence(tbname);
		}
	}

	/**
	 * Generate a sequence when creating a new table (not on SQL Server)
	 */
	protected void nativeCreateTableSequence(String tbname) throws Exception
	{
		// dbIn 2 is SQL Server here, as the class doc notes, and no sequence is created there.
		if (dbIn != 2)
		{
			// Example: table MYTAB gets sequence mytabseq, the same naming pattern as maxmenuseq
			// for MAXMENU.
			String sql = "create sequence " + tbname.toLowerCase() + "seq nocycle nomaxvalue order";
			executeSql(sql);
		}
	}

	/**************************************************************************
	* PRIVATE METHODS
	**************************************************************************/

    /**
	 * Return the position and subposition (Integers as strings) of the row for the
     * parameter keyvalue, empty strings if the row is not found.
	 */
	private String[] menuGetPositionAndSub(String menutype, String moduleapp, String elementtype, String keyvalue) throws Exception
	{
		// Empty strings, not null, signal a missing row.
		String[] posArray = {"",""};
		String sqlfrag = " from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + moduleapp.toUpperCase()
							+ "' and elementtype = '" + elementtype.toUpperCase() + "' and keyvalue = '" + keyvalue.toUpperCase() + "'";
		// Existence is checked first, so a missing row yields empty strings without querying
		// position and subposition.
		if (!util.rowFound("select 1" + sqlfrag)) return posArray;
		posArray[0] = util.selectString("select position" + sqlfrag);
		posArray[1] = util.selectString("select subposition" + sqlfrag);
		return posArray;
	}

    /**
     * Return the first free position greater than the parameter position if a row
     * exists at that position, otherwise return the parameter position passed.
     */
	private String menuGetNextPosition(String menutype, String moduleapp, String position) throws Exception
	{
		// The walk always ends, since only finitely many positions are taken. Example: with 3, 4
		// and 5 taken, starting at 3 gives 6.
		int posInt = new Integer(position);
		String sqlfrag = "select 1 from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + moduleapp.toUpperCase() + "' and position = ";
		if (!util.rowFound(sqlfrag + posInt)) return position;
		while (util.rowFound(sqlfrag + (++posInt))) {}
		return new Integer(posInt).toString();
	}

    /**
	 * If no row exists at the given position, return the position itself.
     * Otherwise return the nearest free position below it as a string,
     * or null if there is none above 0.
	 */
	private String menuGetPreviousPosition(String menutype, String moduleapp, String position) throws Exception
	{
		int posInt = new Integer(position);
		String sqlfrag = "select 1 from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + moduleapp.toUpperCase() + "' and position = ";
		if (!util.rowFound(sqlfrag + posInt)) return position;
		// The walk stops at 0, so a position of 0 or below is never returned; null then tells the
		// caller to append.
		while (--posInt != 0 && util.rowFound(sqlfrag + posInt)) {}
		String posStr = null;
		if (posInt > 0) posStr = new Integer(posInt).toString();
		return posStr;
	}

    /**
     * Return the first free subposition greater than the parameter subposition if a row
     * exists at that subposition, otherwise return the parameter position passed.
     */
	private String menuGetNextSubPosition(String menutype, String moduleapp, String position, String subposition) throws Exception
	{
		int subposInt = new Integer(subposition);
		String sqlfrag = "select 1 from maxmenu where menutype = '" + menutype.toUpperCase() + "' and moduleapp = '" + moduleapp.toUpperCase()
							+ "' and position = " + position
							+ " and subposition = ";

		if (!util.rowFound(sqlfrag + subposition)) return position;
		// Walks up from the found subposition to the first one not taken at this position.
		while (util.rowFound(sqlfrag + (++subposInt))) {}
		return new Integer(subposInt).toString();
	}

}
