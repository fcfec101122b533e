/*
 * Stand-in for Maximo's psdi.configure.UpgConstants (Maximo is the host program and is not
 * shipped here). Nothing of it is used by this project but the type.
 */
package psdi.configure;

public interface UpgConstants {

}
