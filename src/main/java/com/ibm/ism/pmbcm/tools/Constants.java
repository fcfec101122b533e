package com.ibm.ism.pmbcm.tools;

/**
 * Common interface of the tools and their extensions.
 */
public interface Constants {

}
