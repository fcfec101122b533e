package com.ibm.ism.pmbcm.app.generated.interfaces;

/**
 * Marker of the generated relationship name constants.
 */
public interface Relationship {

}
