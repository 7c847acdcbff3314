/*
 * Tracks the quota of one API key. It holds constraints (calls allowed per interval, interval
 * length in ms, expiry in epoch ms) and monitoring state (current window, call and misuse
 * counters, last call time, status). Constraints come from direct values, from another RateLimit
 * or from a CSV line, and each update reports whether anything changed so the caller can then call
 * resetMonitoring. validate runs once per request and moves the status through the Status values.
 * penalizeDdos pushes the window end out, and writeToStream/readFromStream persist the whole state
 * in one fixed field order.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Handles API-Key restrictions. See RateLimit.Status for validation results.
 */
public class RateLimit implements Var<RateLimit> {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it parses and
     * formats in the default time zone.
     */
    private static final ThreadLocal<DateFormat> DF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    public static enum Status {
        UNKNOWN, SERVICEDOWN, INITIAL, VALID, RATELIMIT, EXPIRED, FORBIDDEN, DDOS, ERROR;
    }

    /* Expires at the beginning of unix epoch */
    public static final long VALIDTHRU_1970 = 0;

    /**
     * Expires at the beginning of year 2100 in the default time zone.<br>
     * Be sure to fetch a new key before this day.
     */
    public static final long VALIDTHRU_2100 = VT_2100();

    /**
     * Parses 2100-01-01 at midnight in the default time zone; the literal below is kept only when
     * parsing throws.
     */
    private static final long VT_2100() {
        // fallback if parsing fails
        long vt2100 = 4_102_441_200_000L;
        try {
            vt2100 = DF.get().parse("2100-01-01").getTime();
        } catch (ParseException e) {
            // keep fallback
        }
        return vt2100;
    }

    //////////////////////////////////////////
    //                                      //
    //         INSTANCE  PART               //
    //                                      //
    //////////////////////////////////////////

    private boolean declared;

    private long created = System.currentTimeMillis();

    private int limit;

    /**
     * Length of the counting window in milliseconds; zero or less disables the window, so validate
     * marks every call VALID.
     */
    private long interval;

    /**
     * Expiry as epoch milliseconds; a call made after this moment is EXPIRED.
     */
    private long expires;

    private long lastCall;

    private long intervalStart;

    private long intervalEnd;

    /**
     * Calls counted while VALID; the call that pushes it past limit inside the window switches the
     * status to RATELIMIT.
     */
    private long limitCounter;

    /**
     * Counts rejected calls: forbidden, expired, over the limit or made while blocked. It is
     * cleared only when a new window opens or monitoring is reset; RateLimiter treats ten or more
     * as DDOS.
     */
    private long malCounter;

    /**
     * Stays INITIAL until the first validate, which also opens the first window at that moment.
     */
    private Status status = Status.INITIAL;

    public RateLimit() {
        super();
    }

    public RateLimit(boolean declared, int limit, long interval, long expires) {
        this();
        updateConstraints(declared, limit, interval, expires);
        resetMonitoring();
    }

    public RateLimit(boolean declared, String csv) {
        this();
        updateConstraintsCsv(declared, csv);
        resetMonitoring();
    }

    /**
     * Starts a fresh window at the current time and clears both counters; status is left
     * untouched, so callers pair this with a constraint update.
     */
    public final void resetMonitoring() {
        long now = System.currentTimeMillis();
        moveInterval(now);
        lastCall = now;
        limitCounter = 0L;
        malCounter = 0L;
    }

    /**
     * Returns true only if at least one value differs. A changed key that already left INITIAL is
     * set back to VALID, which lifts a RATELIMIT or DDOS block, but counters and window stay until
     * resetMonitoring.
     */
    public final boolean updateConstraints(boolean declared, int limit, long interval, long expires) {
        boolean modified = declared != this.declared || limit != this.limit || interval != this.interval || expires != this.expires;
        if (modified) {
            if (Status.INITIAL != status) {
                status = Status.VALID;
            }
            this.declared = declared;
            this.limit = limit;
            this.interval = interval;
            this.expires = expires;
        }
        return modified;
    }

    /**
     * Copies limit, interval and expiry from rl, but takes declared from the argument; a null rl
     * changes nothing and returns false.
     */
    public final boolean updateConstraints(boolean declared, RateLimit rl) {
        if (null == rl) {
            return false;
        }
        return updateConstraints(declared, rl.limit, rl.interval, rl.expires);
    }

    /**
     * Update constraints from csv
     *
     * @param csv A line with following pattern: '[0..n],[0..n],[yyyy-MM-dd]' Example: "2, 1, 2100-01-01"
     * @return True if modified, else false.
     */
    public final boolean updateConstraintsCsv(boolean declared, String csv) {
        try {
            int limit = 0;
            long interval = 0L;
            long expires = 0L;
            // Fields beyond the third are ignored, and missing trailing fields keep their zero
            // defaults.
            String[] params = csv.split(",");
            for (int i = 0; i < params.length; i++) {
                switch (i) {
                    case 0:
                        limit = Integer.parseInt(params[i].trim());
                        break;
                    case 1:
                        // The CSV gives the interval in seconds and it is stored in milliseconds,
                        // so "2, 1, 2100-01-01" yields 1000.
                        interval = Long.parseLong(params[i].trim()) * 1000L;
                        break;
                    case 2:
                        expires = DF.get().parse(params[i].trim()).getTime();
                        break;
                    default:
                        break;
                }
            }
            // Without a date the key runs until 2100: "1" gives limit 1, interval 0 and expiry
            // VALIDTHRU_2100.
            if (0 == expires && params.length < 4) {
                expires = VALIDTHRU_2100;
            }
            return updateConstraints(declared, limit, interval, expires);
        } catch (Exception e) {
            throw new IllegalArgumentException(csv);
        }
    }

    public final boolean isDeclared() {
        return declared;
    }

    public final long getAge() {
        return System.currentTimeMillis() - created;
    }

    public final long getIdle() {
        return System.currentTimeMillis() - lastCall;
    }

    public final long getMalCounter() {
        return malCounter;
    }

    public final long getIntervalEnd() {
        return intervalEnd;
    }

    public final long getExpires() {
        return expires;
    }

    public final long getLimitCounter() {
        return limitCounter;
    }

    public final Status getStatus() {
        return status;
    }

    public final void decreaseLimitCounter() {
        if (limitCounter > 0L) {
            --limitCounter;
        }
    }

    private final void moveInterval(long now) {
        intervalStart = now;
        intervalEnd = now + interval;
    }

    /**
     * Modifies status and counters
     */
    public final void validate() {
        long now = System.currentTimeMillis();
        lastCall = now;
        if (Status.INITIAL == status) {
            status = Status.VALID;
            moveInterval(now);
        }
        // Checks run in this order: no positive limit means FORBIDDEN, a passed expiry means
        // EXPIRED, and a non-positive interval means unlimited calls. FORBIDDEN and EXPIRED add to
        // malCounter on each call.
        if (limit <= 0) {
            malCounter += 1L;
            status = Status.FORBIDDEN;
        } else if (lastCall > expires) {
            malCounter += 1L;
            status = Status.EXPIRED;
        } else if (interval <= 0L) {
            // limit without timebox
            status = Status.VALID;
        } else if (Status.VALID != status) {
            // A blocked key (RATELIMIT, DDOS, or after FORBIDDEN/EXPIRED) recovers only once the
            // window end has passed; until then each call adds to malCounter.
            if (now > intervalEnd) {
                // new interval found
                status = Status.VALID;
                limitCounter = 1L;
                malCounter = 0L;
                moveInterval(now);
            } else {
                malCounter += 1L;
            }
        } else if (++limitCounter > limit) {
            if (now < intervalEnd) {
                // ratelimit reached
                status = Status.RATELIMIT;
                malCounter += 1;
            } else {
                // new interval found
                status = Status.VALID;
                limitCounter = 1L;
                malCounter = 0L;
                moveInterval(now);
            }
        }
    }

    /**
     * Punish ddos attacks by moving time-barriers to the future.
     *
     * @param penalty Delay time in ms.
     */
    public final void penalizeDdos(long penalty) {
        // Since validate keeps a non-VALID key blocked until intervalEnd, adding the penalty
        // lengthens the block, and repeated penalties add up.
        status = Status.DDOS;
        intervalEnd += penalty;
    }

    @Override
    public String toString() {
        // Prints status, limit, interval in seconds and expiry date, e.g. VALID [2|1|2100-01-01].
        return status + " [" + limit + '|' + (interval / 1000L) + '|' + DF.get().format(new Date(expires)) + ']';
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Field order must match readFromStream exactly; status is stored by ordinal, so
        // reordering the Status constants changes how existing backups are read.
        outStream.writeByte(declared ? (byte) 1 : (byte) 0);
        VarNum.writeUnsigned(created, outStream);
        VarNum.writeUnsigned(limit, outStream);
        VarNum.writeUnsigned(interval, outStream);
        VarNum.writeUnsigned(expires, outStream);
        VarNum.writeUnsigned(intervalStart, outStream);
        VarNum.writeUnsigned(intervalEnd, outStream);
        VarNum.writeUnsigned(lastCall, outStream);
        VarNum.writeUnsigned(limitCounter, outStream);
        VarNum.writeUnsigned(malCounter, outStream);
        VarNum.writeUnsigned(status.ordinal(), outStream);
    }

    @Override
    public RateLimit readFromStream(InStream inStream) {
        declared = 0 != inStream.readByte();
        created = VarNum.readUnsigned(inStream);
        limit = (int) VarNum.readUnsigned(inStream);
        interval = VarNum.readUnsigned(inStream);
        expires = VarNum.readUnsigned(inStream);
        intervalStart = VarNum.readUnsigned(inStream);
        intervalEnd = VarNum.readUnsigned(inStream);
        lastCall = VarNum.readUnsigned(inStream);
        limitCounter = VarNum.readUnsigned(inStream);
        malCounter = VarNum.readUnsigned(inStream);
        status = Status.values()[(int) VarNum.readUnsigned(inStream)];
        return this;
    }
}
