/*
 * Runs one SQL statement at a time on a JDBC Statement, while a helper thread polls the
 * statement's warning chain once a second and logs new warnings and a progress tick. execute logs
 * the SQL, clears old warnings, starts the listener and runs the statement. It then interrupts and
 * joins the listener, whose final pass logs warnings raised near the end.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.logging.Log;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementExcecutor {
    private final Log log;
    private final Log.Level logLevel;
    private final Statement statement;
    private Thread swlThread;

    public StatementExcecutor(final Statement statement, final Log log, final Log.Level logLevel) {
        this.statement = statement;
        this.log = log;
        this.logLevel = logLevel;
    }

    public StatementExcecutor(final Statement statement, final Log log) {
        this(statement, log, log.getLogLevel());
    }

    /**
     * Synchronized because swlThread is per-call state; only one statement runs at a time.
     * Returns true when the statement ran without an error.
     */
    public final synchronized boolean execute(final String sql) {
        boolean execOk = false;
        try {
            log.log("DB " + Utils.TS() + " " + sql, logLevel, null);
            // Clears earlier warnings so the listener's chain holds only this statement's
            // warnings.
            statement.clearWarnings();
            swlThread = new Thread(new StatementWarningsListener());
            swlThread.start();
            statement.execute(sql);
            execOk = true;
        } catch (Exception e) {
            log.error(e);
        } finally {
            try {
                // The interrupt ends the listener's sleep, and its handler logs warnings raised
                // since the last poll; join makes that finish before execute returns.
                swlThread.interrupt();
                swlThread.join();
            } catch (Exception e) {
                log.error(e);
            }
        }

        return execOk;
    }

    private class StatementWarningsListener implements Runnable {

        @Override
        public void run() {
            SQLWarning lastWarning = null;
            try {
                while (true) {
                    lastWarning = logNexts(lastWarning);
                    Thread.sleep(1000);
                    log.progress("Tick " + (System.currentTimeMillis() / 1000L));
                }
            } catch (InterruptedException ie) {
                logNexts(lastWarning);
            } catch (Throwable t) {
                log.error(t);
            }
        }
    }


    private SQLWarning logNexts(SQLWarning lastW) {

        try {
            // lastW is a cursor into the chain: null starts at the head, otherwise logging resumes
            // after the last warning already logged, so each poll logs only new ones.
            SQLWarning nextW = (lastW == null) ? statement.getWarnings() : lastW.getNextWarning();
            while (null != nextW) {
                lastW = nextW;
                log.log("DB " + Utils.TS() + " " + lastW.getMessage(), logLevel, null);
                nextW = lastW.getNextWarning();
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return lastW;
    }

}
