/*
 * Contract for request filters that are set up by their configuration index. A filter can claim a
 * request before the handlers and sees the outcome after the response is written.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Config;

/**
 * Filters see each request before the handlers (preHandle returns true to claim it) and after the
 * response was written.
 */
public interface ServiceFilter {

    /**
     * @param filterIndex the i of service.filter.[i].class, for settings under service.filter.[i].
     */
    void init(Config config, int filterIndex);

    boolean preHandle(ServiceRequest serviceRequest) throws Exception;

    /**
     * handled tells the filter whether a handler or filter produced the response.
     */
    void postHandle(ServiceRequest serviceRequest, ServiceResponse serviceResponse, boolean handled);

    void shutDown();
}
