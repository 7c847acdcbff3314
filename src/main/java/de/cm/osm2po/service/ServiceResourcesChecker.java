/*
 * Contract for limiting how many heavy requests run at once. A successful checkResources is to be
 * matched by a call to resourcesReleased.
 */
package de.cm.osm2po.service;

/**
 * Heavy requests call checkResources first; it throws when too many run at once.
 */
public interface ServiceResourcesChecker {

    void checkResources() throws Exception;

    void resourcesReleased();

    /**
     * @return the heavy requests running now
     */
    int countHeavyRequests();
}
