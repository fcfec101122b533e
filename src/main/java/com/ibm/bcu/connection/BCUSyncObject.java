/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.bcu.connection;

class BCUSyncObject {

}
