/*
 * Stand-in for Maximo's DropBackup tool (Maximo is the host program and is not shipped here).
 * The ConfigDB stand-in keeps no backup tables, so there is nothing to drop.
 */
package psdi.configure;

import java.util.HashMap;

public class DropBackup {

	public void setup(HashMap<String, String> params) {
	}

	public void process() throws Exception {
		System.out.println("DropBackup: no backup tables to drop");
	}
}
