/*
 * Runs registered ShutdownAware callbacks in list order when the JVM shuts down; the constructor
 * registers the instance as a hook, so each instance adds one hook.
 */
package de.cm.osm2po;

import de.cm.osm2po.logging.Log;

import java.util.Date;
import java.util.LinkedList;

public final class ShutdownHookSequence implements Runnable {
	
	public interface ShutdownAware {
		void shutDown();
	}
	
	private final LinkedList<ShutdownAware> shutdownList = new LinkedList<>();

	private Log log;
	
    public ShutdownHookSequence(Log log) {
    	this.log = log;
    	Runtime.getRuntime().addShutdownHook(new Thread(this));
	}
    
    @Override
    public void run() {
        log.info("TERMSIG received. Starting Shutdown Sequence at " + new Date());
        // A failing callback is logged and the rest still run; entries added with addFirst run
        // before earlier ones.
        for (ShutdownAware sa : shutdownList) {
        	try {
				sa.shutDown();
			}
        	catch (Throwable t) {
				log.fatal(t);
			}
        }
    }

    public void clear() {
    	shutdownList.clear();
    }
    
	public void addFirst(ShutdownAware sa) {
		shutdownList.addFirst(sa);
	}
    
	public void addLast(ShutdownAware sa) {
		shutdownList.addLast(sa);
	}
	
}
