package com.ibm.ism.pmbcm.app.generated.interfaces;

/**
 * Marker of the generated attribute name constants.
 */
public interface Attribute {

}
