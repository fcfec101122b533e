package com.ibm.ism.pmbcm.app.generated.interfaces;

/**
 * Marker of the generated MBO name constants.
 */
public interface MboId {

}
