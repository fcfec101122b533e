package com.ibm.ism.pmbcm.service;

import java.util.Properties;

/**
 * Handed in by a caller of ImportObject that knows where its Maximo settings are.
 */
public interface MaximoResolver {

    /**
     * @return the Maximo settings, at least mxe.db.driver, mxe.db.url, mxe.db.user and mxe.db.password
     */
    public Properties getMaximoProperties() throws Exception;

}
