/*
 * Keeps an in-memory map from key strings to RateLimit entries and answers per-request checks
 * against it. validate picks an entry by trying eight candidate keys built from the anonymous key,
 * user key and endpoint, and it creates per-client copies of "$"-prefixed template entries on
 * demand. After start, a background thread calls refreshLiveMap every refreshInterval ms to drop
 * idle undeclared entries and sync declared ones from a keystore (a Props object or a file). Every
 * backupInterval rounds, that thread writes the map to the backup file if a refresh changed it,
 * and restoreLiveMap reloads the file at start. Map access is synchronized on the instance, and
 * close stops the thread and writes a final backup.
 */
package de.cm.osm2po.service.security;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.TS;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RateLimiter {

    /**
     * Number of rejected calls on one entry from which validate penalizes it as DDOS.
     */
    private static final int DDOS_THRESHOLD = 10;

    /**
     * Default number of refresh rounds between backups.
     */
    private static final int BACKUP_INTERVAL = 10;

    private static final String LOGPREFIX = "RLC ";

    private Map<String, RateLimit> liveMap;

    private Log log;

    private File keystoreFile;

    private File backupFile;

    private Props internalKeystore;


    private Thread refreshRunnerThread;

    /**
     * Last keystore timestamp applied; it also gates rereading the keystore file.
     */
    private long lastKeystoreModified;

    private long refreshInterval;

    /**
     * Milliseconds without a call after which an undeclared entry may be dropped.
     */
    private long maxIdle;

    private int backupInterval;

    //////////////////////////////////////////
    //                                      //
    //         INSTANCE  PART               //
    //                                      //
    //////////////////////////////////////////

    public RateLimiter(Log log) {
        if (null == log) {
            log = Log.empty();
        }
        this.log = log;
        // Defaults: refresh every 60 s, back up after 10 refreshes, and drop undeclared entries
        // after 5 min idle. Without a backup file, backups only log a warning, and without a
        // keystore nothing is synced.
        this.refreshInterval = 60L * 1000L;
        this.backupInterval = BACKUP_INTERVAL;
        this.maxIdle = 5L * 60L * 1000L;
        this.internalKeystore = null;
        this.keystoreFile = null;
        this.backupFile = null;
    }

    public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle) {
        this(log);
        this.backupFile = backupFile;
        if (this.backupFile != null) {
            this.log.info(LOGPREFIX + "BackupFile: " + this.backupFile.getAbsolutePath());
        }
        this.refreshInterval = refreshInterval;
        // backupTrigger counts refresh rounds, not milliseconds; a value of zero makes the
        // runner's modulo throw ArithmeticException, which ends the thread.
        this.backupInterval = backupTrigger;
        this.maxIdle = maxIdle;
    }

    public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle, Props keystore) {
        this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
        // refreshLiveMap uses this in-memory keystore instead of a keystore file.
        internalKeystore = keystore;
    }

    public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle, File keystoreFile) {
        this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
        if (null == keystoreFile) {
            // The default file name is resolved against the working directory.
            keystoreFile = new File("apikeys.txt");
            this.log.error(LOGPREFIX + "KeyStoreFile not set. Using Default");
        }
        this.keystoreFile = keystoreFile;
        this.log.info(LOGPREFIX + "KeyStoreFile: " + this.keystoreFile.getAbsolutePath());
        if (!this.keystoreFile.isFile()) {
            this.log.error(LOGPREFIX + "KeyStoreFile not created yet");
        }
    }

    public final synchronized RateLimiter start() {
        if (refreshRunnerThread != null) {
            log.fatal(LOGPREFIX + getClass().getSimpleName() + " cannot be started twice. Call shutdown() first");
        } else {
            liveMap = new HashMap<String, RateLimit>();
            // Catch-all template: csv "1" means limit 1, interval 0 and expiry in 2100, so
            // validate marks every call through it VALID. A backup that opens successfully
            // replaces the whole map, this entry included.
            liveMap.put("$", new RateLimit(true, "1"));
            restoreLiveMap();
            // The thread starts after the restore, so its first refresh already sees the restored
            // entries.
            refreshRunnerThread = new Thread(new RefreshRunner());
            refreshRunnerThread.start();
        }
        return this;
    }

    private class RefreshRunner implements Runnable {
        @Override
        public void run() {
            try {
                int n = 0;
                boolean needsBackup = false;
                for (; ; ) {
                    // needsBackup accumulates over rounds, so a change in any refresh since the
                    // last backup is saved at the next backupInterval-th round.
                    needsBackup |= refreshLiveMap();
                    ++n;
                    if (n % backupInterval == 0) {
                        n = 0;
                        if (needsBackup) {
                            needsBackup = false;
                            backupLiveMap();
                        }
                    }
                    // An interrupt during this sleep, or one set while refreshing, which fires at
                    // the next sleep, ends the loop quietly.
                    Thread.sleep(refreshInterval);
                }
            } catch (InterruptedException ie) {
                log.info(LOGPREFIX + "INTERRUPT " + getClass().getSimpleName() + " " + TS());
                // suppress exception on shutdown
            } catch (Throwable t) {
                // Any other failure is logged and ends the thread, so no further refreshes or
                // periodic backups happen.
                log.error(t);
            }
        }
    }

    public final void close() {
        try {
            log.info(LOGPREFIX + "SHUTDOWN " + getClass().getSimpleName() + " " + TS());
            // Joining waits for the runner to finish, so the final backup cannot interleave with a
            // refresh; if start was never called, the null thread throws and the error is only
            // logged.
            refreshRunnerThread.interrupt();
            refreshRunnerThread.join();
            synchronized (this) {
                backupLiveMap();
                liveMap.clear();
            }
            refreshRunnerThread = null;
        } catch (Throwable t) {
            log.error(t);
        }
    }

    
    /**
     * Builds the "anon;user;endpoint" line that validate(String) splits; nulls become empty parts,
     * which map back to null there. E.g. ("a", null, "/r") gives "a;;/r".
     */
    public final static String validationParamsToString(String anonKey, String userKey, String endpoint) {
        if (null == anonKey) {
            anonKey = "";
        }
        if (null == userKey) {
            userKey = "";
        }
        if (null == endpoint) {
            endpoint = "";
        }
        return anonKey + ';' + userKey + ';' + endpoint;
    }


    
    public final synchronized String validate(String key) {
        if (null == key) {
            return RateLimit.Status.FORBIDDEN.name();
        }
        // split drops trailing empty parts, so "a;;" yields one element and the other slots stay
        // null; blank parts also become null.
        String[] ks = key.split(";");
        String[] ps = {null, null, null};
        for (int i = 0; i < ks.length && i < ps.length; i++) {
            String k = ks[i].trim();
            if (k.length() > 0) {
                ps[i] = k;
            }
        }
        // An empty or missing anonymous part reaches the three-argument validate as null, which
        // returns ERROR.
        return validate(ps[0], ps[1], ps[2]).name();
    }


    
    public final synchronized RateLimit.Status validate(String anonKey, String userKey, String endpoint) {
        if (null == anonKey) {
            return RateLimit.Status.ERROR;
        }
        String key;
        String foundKey = null;
        // The first candidate present in the map wins. The order is user and anonymous keys ending
        // in $, then each key plus endpoint, then the endpoint template, the bare keys, and
        // finally the catch-all "$". A null userKey or endpoint is concatenated as the text
        // "null".
        for (int priority = 0; priority < 8; priority++) {
            key = null;
            switch (priority) {
                case 0:
                    key = userKey + '$';
                    break;
                case 1:
                    key = anonKey + '$';
                    break;
                case 2:
                    key = userKey + '$' + endpoint;
                    break;
                case 3:
                    key = anonKey + '$' + endpoint;
                    break;
                case 4:
                    key = '$' + endpoint;
                    break;
                case 5:
                    key = userKey;
                    break;
                case 6:
                    key = anonKey;
                    break;
                case 7:
                    key = "$";
                    break;
                default:
                    break;
            }
            if (liveMap.containsKey(key)) {
                foundKey = key;
                break;
            }
        }
        if (null == foundKey) {
            // no match: register anonKey without constraints
            foundKey = anonKey;
            // A default RateLimit has limit 0, so validate marks it FORBIDDEN and each further
            // call adds to its malCounter; this path is reached only when no "$" entry exists.
            liveMap.put(foundKey, new RateLimit());
        } else if (foundKey.startsWith("$")) {
            RateLimit tempLimit = liveMap.get('$' + endpoint);
            if (tempLimit != null) {
                foundKey = anonKey + '$' + endpoint;
            } else {
                tempLimit = liveMap.get("$");
                if (tempLimit != null) {
                    foundKey = anonKey;
                }
            }
            if (!liveMap.containsKey(foundKey)) {
                // new key in map - copy template ratelimit
                RateLimit anonRateLimit = new RateLimit();
                // The copy is undeclared, so refreshLiveMap drops it after maxIdle without calls
                // once its window has ended, and the keystore removal pass skips it.
                anonRateLimit.updateConstraints(false, tempLimit);
                anonRateLimit.resetMonitoring();
                liveMap.put(foundKey, anonRateLimit);
                log.info(LOGPREFIX + "KEY ADDED [" + foundKey + "] " + anonRateLimit + " " + TS());
            }
        }
        RateLimit rateLimit = liveMap.get(foundKey);
        // Logged once per declared entry, before its first validate moves it out of INITIAL.
        if (rateLimit.isDeclared() && RateLimit.Status.INITIAL == rateLimit.getStatus()) {
            log.message(LOGPREFIX + "FIRST CALL [" + foundKey + "] " + rateLimit + " " + TS());
        }
        // constraints checking, move timebox, change status and counters
        rateLimit.validate();
        RateLimit.Status status = rateLimit.getStatus();
        if (status != RateLimit.Status.VALID) {
            long malCounter = rateLimit.getMalCounter();
            // From the tenth rejected call on, each rejection pushes the window end 10 s further
            // out, keeping the key blocked. The ALERT level is used only at exactly the threshold;
            // later rejections log as warnings.
            if (malCounter >= DDOS_THRESHOLD) {
                rateLimit.penalizeDdos(10_000);
                Log.Level logLevel = (DDOS_THRESHOLD == malCounter ? Log.Level.ALERT : Log.Level.WARN);
                log.log(LOGPREFIX + "KEY DDOS (" + DF(malCounter) + ") [" + foundKey + "] " + rateLimit + " " + TS(), logLevel, null);
            } else if (RateLimit.Status.EXPIRED == status) {
                log.warn(LOGPREFIX + "KEY EXPIRED [" + foundKey + "] " + rateLimit + " " + TS());
            } else if (RateLimit.Status.RATELIMIT == status) {
                log.warn(LOGPREFIX + "KEY RATELIMIT REACHED [" + foundKey + "] " + rateLimit + " " + TS());
            } else if (RateLimit.Status.FORBIDDEN == status) {
                log.warn(LOGPREFIX + "KEY UNAUTHORIZED [" + foundKey + "] " + rateLimit + " " + TS());
            }
        }
        // The status is read again rather than reusing the local one, so a key penalized just
        // above is reported as DDOS.
        return rateLimit.getStatus();
    }


    
    private synchronized boolean refreshLiveMap() {
        boolean modified = false;

        // Keys are collected first and removed after the loops, because removing from a HashMap
        // while iterating its entrySet throws ConcurrentModificationException.
        List<String> expiredKeyList = new ArrayList<String>();

        log.progress(LOGPREFIX + "REFRESH [" + liveMap.size() + "] " + TS());

        for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
            String key = entry.getKey();
            RateLimit rl = entry.getValue();
            // An undeclared entry is dropped only when it has been idle beyond maxIdle and its
            // window end, including any DDOS penalty, has passed; declared entries never expire
            // this way.
            if (!rl.isDeclared() && rl.getIdle() > maxIdle && System.currentTimeMillis() > rl.getIntervalEnd()) {
                expiredKeyList.add(key);
            }
        }

        Props keystore = internalKeystore;

        if (null == keystore && keystoreFile != null) {
            // external File as keystore
            try {
                // The file is reread only when its modification time is newer than the last
                // applied timestamp; after a read failure nothing is applied and the next round
                // retries.
                if (keystoreFile.lastModified() > lastKeystoreModified) {
                    try (InputStream is = new FileInputStream(keystoreFile)) {
                        keystore = new Props(true);
                        keystore.load(is);
                    }
                }
            } catch (Exception e) {
                keystore = null;
                log.error(LOGPREFIX + "KEYSTORE SYNC FAILED '" + keystoreFile + "'");
            }
        }

        if (keystore != null) {
            long lastUpdate = keystore.getLastModified();
            // A keystore is applied only if its reported modification time is later than the one
            // applied before.
            if (lastKeystoreModified < lastUpdate) {
                lastKeystoreModified = lastUpdate;
                String val = null;
                for (String key : keystore) {
                    if ('.' == key.charAt(0)) {
                        continue;
                    }
                    try {
                        // The raw value is stored first, so the error log below shows it if
                        // getProperty fails.
                        val = keystore.getRawProperty(key);
                        val = keystore.getProperty(key);
                        RateLimit rateLimit = liveMap.get(key);
                        if (null == rateLimit) {
                            // New keystore keys enter as declared entries built from their CSV
                            // value; a malformed value throws IllegalArgumentException, which is
                            // logged, and that key is left out.
                            rateLimit = new RateLimit(true, val);
                            liveMap.put(key, rateLimit);
                            log.info(LOGPREFIX + "KEYSTORE CREATED [" + key + "] " + rateLimit + " " + TS());
                            modified = true;
                        } else if (rateLimit.updateConstraintsCsv(true, val)) {
                            rateLimit.resetMonitoring();
                            log.info(LOGPREFIX + "KEYSTORE UPDATED [" + key + "] " + rateLimit + " " + TS());
                            modified = true;
                        }
                    } catch (Exception e) {
                        log.error(LOGPREFIX + "KEYSTORE KEY '" + key + "=" + val + "'");
                    }
                }
                for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
                    String key = entry.getKey();
                    RateLimit rateLimit = entry.getValue();
                    // Declared entries whose key has vanished from the keystore are removed;
                    // undeclared copies are left to the idle rule.
                    if (rateLimit.isDeclared() && !keystore.containsKey(key)) {
                        log.info(LOGPREFIX + "KEYSTORE REMOVED [" + key + "] " + rateLimit + " " + TS());
                        expiredKeyList.add(key);
                    }
                }
            }
        }

        int nRemove = expiredKeyList.size();
        if (nRemove > 0) {
            int i = 0;
            for (String key : expiredKeyList) {
                RateLimit rateLimit = liveMap.remove(key);
                log.info(LOGPREFIX + "KEY REMOVED(" + (++i) + "/" + nRemove + ") [" + key + "] " + rateLimit + " " + TS());
                modified = true;
            }
        }

        return modified;
    }


    
    private synchronized void backupLiveMap() {
        if (null == backupFile) {
            log.warn(LOGPREFIX + "BACKUP disabled! " + TS());
            return;
        }
        log.info(LOGPREFIX + "BACKUP [" + liveMap.size() + "] " + TS());
        boolean logData = log.isEnabled(Log.Level.DATA);
        OutStream outStream = null;
        try {
            // The stream holds key/RateLimit pairs back to back with no count or header, and
            // restoreLiveMap reads pairs until end of file.
            outStream = new OutStreamDisk(backupFile);
            for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
                String key = entry.getKey();
                RateLimit rateLimit = entry.getValue();
                if (logData) {
                    log.data(LOGPREFIX + "BACKUP " + key + ":" + rateLimit + "/" + rateLimit.getIdle() + "/" + rateLimit.getAge());
                }
                new VarString(key).writeToStream(outStream);
                rateLimit.writeToStream(outStream);
            }
            outStream.close();
        } catch (Exception e) {
            // After a failure the file may be left partly written; the stream is still closed.
            log.error(e);
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ce) {
                    // the failure is logged above
                }
            }
        }
    }


    
    private synchronized void restoreLiveMap() {
        if (null == backupFile) {
            return;
        }
        log.info(LOGPREFIX + "RESTORING " + TS());
        InStream inStream = null;
        try {
            inStream = new InStreamDisk(backupFile);
            // The map is cleared only after the file has opened, so a missing backup keeps the
            // entries put in by start; entries read before a later failure stay in the map.
            liveMap.clear();
            while (!inStream.isEof()) {
                String key = new VarString().readFromStream(inStream).toString();
                RateLimit val = new RateLimit().readFromStream(inStream);
                log.debug(LOGPREFIX + "RESTORED " + val + " [" + key + "] ");
                liveMap.put(key, val);
            }
            inStream.close();
            log.info(LOGPREFIX + "RESTORED [" + liveMap.size() + "] " + TS());
        } catch (Exception e) {
            log.warn(LOGPREFIX + "RESTORE FAILED '" + backupFile + "'");
            if (inStream != null) {
                inStream.close();
            }
        }
    }
}
