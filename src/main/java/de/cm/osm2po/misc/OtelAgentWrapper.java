/*
 * Gives the job tracing spans and long-valued meters over the OpenTelemetry API of a Java agent,
 * and falls back to no-ops when that API is unavailable. init stores the global OpenTelemetry, a
 * tracer and a meter in static fields that every other method reads. Before a successful init,
 * spans are NOOP_SPAN, executors stay unwrapped and meters build no instrument. startSpan makes
 * the new span current until end(), and each meter creates its instrument lazily on the first set
 * after init. Attributes are passed as flat key/value string varargs and converted by
 * toOtelAttribs.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.metrics.ObservableLongGauge;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Expect an OTEL agent set as java command line parameter
 * <p>
 * {@code -javaagent:<pathTo>/opentelemetry-javaagent.jar}
 */
public class OtelAgentWrapper {

    /**
     * Null until init succeeds; each factory and meter tests the field it needs for null to choose
     * the no-op path.
     */
    private static OpenTelemetry otel;
    private static Tracer otelTracer;
    private static Meter otelMeter;
    private static Log log;

    private OtelAgentWrapper() {}

    /**
     * Stateless, so one instance serves every caller whenever tracing is off.
     */
    public static final SpanWrapper NOOP_SPAN = new NoOpSpan();

    /**
     * Initialize OTEL instrumentation
     *
     * @param config the config used by the job
     */
    public static void init(Config config) {
        final var serviceName = config.getProperty("otel.service.name", "osm2po");
        log = config.getLog();
        // The service name becomes the instrumentation scope name of both the tracer and the
        // meter, and defaults to osm2po.
        init(serviceName, log);
    }

    /**
     * Initialize OTEL instrumentation
     *
     * @param serviceName name of the service
     * @param log         the log used by the job
     */
    public static void init(String serviceName, Log log) {
        // Any Throwable, including linkage errors, is caught so the job keeps running; fields not
        // yet assigned stay null and their features stay off. The warning goes to the log
        // parameter.
        try {
            // the open telemetry agent
            // has to be set using the
            // -javaagent:<pathTo>/opentelemetry-javaagent.jar
            otel = GlobalOpenTelemetry.get();
            otelTracer = otel.getTracer(serviceName);
            otelMeter = otel.getMeter(serviceName);
        } catch (Throwable t) {
            log.warn("OTEL disabled. Set -javaagent:<pathTo>/opentelemetry-javaagent.jar");
        }
    }

    /**
     * Ensure the OTEL agent can trace the spans across the threads, in case of manually executor usage. This approach
     * can avoid scenarios where the trace is lost when multiple threads are involved in processing tasks.
     *
     * @param executor the java executor
     * @return the potentially wrapped executor
     */
    public static Executor wrapExecutor(Executor executor) {
        // Otherwise each submitted task is wrapped to run with the Context current at submission,
        // so spans it starts join the caller's trace.
        if (null == otel) {
            return executor;
        }
        return Context.taskWrapping(executor);
    }


    /**
     * Reads alternating key, value: fewer than two entries give empty attributes, and an odd
     * trailing key is dropped, e.g. {"a","1","b"} yields {a=1}.
     */
    private static Attributes toOtelAttribs(String[] kvPairs) {
        if (null == kvPairs || kvPairs.length < 2) {
            return Attributes.empty();
        }
        final var builder = Attributes.builder();
        for (int i = 1; i < kvPairs.length; i += 2) {
            builder.put(kvPairs[i - 1], kvPairs[i]);
        }
        return builder.build();
    }

    /**
     * Names must match SpanKind constants, since startSpan maps them by name.
     */
    public enum SpanKindWrapper {
        CLIENT, SERVER, INTERNAL
    }

    /**
     * set depends on the class: Counter adds to a sum, MaxGauge keeps the largest value until the
     * next collection, Histogram records one sample. Only MaxGauge overrides close.
     */
    public interface LongMeter {
        void set(long value, String... kvPairs);

        default void close() {
        }
    }


    /**
     * Creates a new tracing span with the specified name and kind
     *
     * @param spanName trace span name
     * @param spanKind trace span kind. Available values: CLIENT, SERVER, INTERNAL
     * @return an instance of a span object
     */
    public static SpanWrapper startSpan(String spanName, SpanKindWrapper spanKind) {
        if (null == otelTracer) {
            return NOOP_SPAN;
        }

        SpanBuilder spanBuilder = otelTracer.spanBuilder(spanName);
        // E.g. SERVER maps to SpanKind.SERVER; a constant with no SpanKind counterpart makes
        // valueOf throw IllegalArgumentException.
        spanBuilder.setSpanKind(SpanKind.valueOf(spanKind.name()));
        Span span = spanBuilder.startSpan();
        // The new span becomes current on this thread until its end(), so currentSpan() and spans
        // started meanwhile on this thread see it as the active span.
        OtelSpan otelSpan = new OtelSpan(span);
        otelSpan.scope = span.makeCurrent();
        return otelSpan;
    }

    public static SpanWrapper currentSpan() {
        if (null == otel) {
            return NOOP_SPAN;
        }
        // Wraps the span current on this thread, or an invalid span if there is none; no scope is
        // attached, so end() on it only ends the span.
        return new OtelSpan(Span.current());
    }

    /**
     * Every method returns this, so chains like startSpan(...).setAttribute(...).setOk(true) run
     * unchanged with tracing off.
     */
    private static final class NoOpSpan implements SpanWrapper {

        @Override
        public SpanWrapper setAttribute(final String key, final Object value) {
            return this;
        }

        @Override
        public SpanWrapper setAttribute(final String key, final long value) {
            return this;
        }

        @Override
        public SpanWrapper setOk(final boolean ok) {
            return this;
        }

        @Override
        public SpanWrapper addEvent(final Object value) {
            return this;
        }

        @Override
        public SpanWrapper addEvent(final String key, final Object value) {
            return this;
        }

        @Override
        public SpanWrapper recordException(final Throwable t) {
            return this;
        }

        @Override
        public void end() {

        }
    }

    private static final class OtelSpan implements SpanWrapper {

        private Span otelSpan;
        /**
         * Set only by startSpan. Closing it in end() restores the context current before the span
         * started, so end() belongs on the starting thread.
         */
        private Scope scope;

        public OtelSpan(final Span otelSpan) {
            Objects.requireNonNull(otelSpan);
            this.otelSpan = otelSpan;

        }

        @Override
        public final SpanWrapper setAttribute(final String key, final Object value) {
            // Stored as a string via toString, so value must be non-null; the long overload keeps
            // numbers numeric.
            otelSpan.setAttribute(key, value.toString());
            return this;
        }

        @Override
        public final SpanWrapper setAttribute(final String key, final long value) {
            otelSpan.setAttribute(key, value);
            return this;
        }

        @Override
        public final SpanWrapper setOk(final boolean ok) {
            otelSpan.setStatus(ok ? StatusCode.OK : StatusCode.ERROR);
            return this;
        }

        @Override
        public final SpanWrapper addEvent(final Object value) {
            otelSpan.addEvent(value.toString());
            return this;
        }

        @Override
        public final SpanWrapper addEvent(final String key, final Object value) {
            // Gives an event named key carrying one string attribute under the same key, e.g.
            // addEvent("rows", 42) yields event rows with rows="42".
            otelSpan.addEvent(key, Attributes.of(AttributeKey.stringKey(key), value.toString()));
            return this;
        }

        @Override
        public final SpanWrapper recordException(final Throwable t) {
            otelSpan.recordException(t);
            return this;
        }

        @Override
        public final void end() {
            otelSpan.end();
            if (scope != null) {
                scope.close();
            }
        }
    }


    public interface SpanWrapper {
        SpanWrapper setAttribute(String key, Object value);

        SpanWrapper setAttribute(String key, long value);

        SpanWrapper setOk(boolean ok);

        SpanWrapper addEvent(Object value);

        SpanWrapper addEvent(String key, Object value);

        SpanWrapper recordException(Throwable t);

        void end();

    }

    public static LongMeter createCounter(String name) {
        return new Counter(name);
    }

    public static final class Counter implements LongMeter {
        private final String name;

        private LongCounter meter;

        private Counter(final String name) {
            this.name = name;
        }

        /**
         * Builds and caches the instrument once otelMeter exists; while it is null this returns
         * false, and later calls retry, so values set before init are dropped.
         */
        private boolean initOk() {
            if (null == meter) {
                if (null == otelMeter) {
                    return false;
                }
                meter = otelMeter.counterBuilder(name).build();
            }
            return true;
        }

        @Override
        public void set(final long value, final String... kvPairs) {
            if (initOk()) {
                // Sums per attribute set, e.g. set(3,"type","way") then set(2,"type","way") totals
                // 5 for type=way.
                meter.add(value, toOtelAttribs(kvPairs));
            }
        }

    }

    public static LongMeter createMaxGauge(String name) {
        return new MaxGauge(name);
    }

    /**
     * Reports at each collection the largest value set since the previous one; set and the SDK
     * callback share max and attributes under this instance's lock.
     */
    public static final class MaxGauge implements LongMeter {
        private final String name;

        private ObservableLongGauge meter;

        private long max = Long.MIN_VALUE;
        /**
         * Attributes of the latest set after init, not necessarily of the call that produced max.
         */
        private Attributes attributes;

        private MaxGauge(final String name) {
            this.name = name;
        }

        private boolean initOk() {
            if (null == meter) {
                if (null == otelMeter) {
                    return false;
                }
                meter = otelMeter.gaugeBuilder(name)
                                 .ofLongs()
                                 .buildWithCallback(measurement -> {
                                     // Inside the lambda, this is the MaxGauge, so the callback
                                     // takes the same lock as set.
                                     synchronized (this) {
                                         // With no set since the last report, 0 is reported. E.g.
                                         // set(5), set(9), set(3) report 9, and then 0 at the next
                                         // collection, since both fields reset below.
                                         final var value = Long.MIN_VALUE == max ? 0 : max;
                                         if (null == attributes) {
                                             measurement.record(value);
                                         } else {
                                             measurement.record(value, attributes);
                                         }
                                         max = Long.MIN_VALUE;
                                         attributes = null;
                                     }
                                 });
            }
            return true;
        }


        @Override
        public void set(final long value, final String... kvPairs) {
            // max is tracked even before init, so those values count toward the first report. The
            // lock is taken after init, as the SDK calls back under a lock that it takes there too.
            final boolean initOk = initOk();
            synchronized (this) {
                if (value > max) {
                    max = value;
                }
                if (initOk) {
                    attributes = toOtelAttribs(kvPairs);
                }
            }
        }

        @Override
        public void close() {
            if (meter != null) {
                // Closing unregisters the callback; with meter null, the next set builds a new
                // gauge.
                meter.close();
                meter = null;
            }
        }
    }

    public static LongMeter createHistogram(String name, long... buckets) {
        // Boxed, because Arrays.asList on a long[] would give a one-element List<long[]>.
        final var bucks = new Long[buckets.length];
        for (int i = 0; i < buckets.length; i++) {
            bucks[i] = buckets[i];
        }
        return new Histogram(name, bucks);
    }

    public static final class Histogram implements LongMeter {
        private final String name;

        private final List<Long> bucketBoundaries;

        private LongHistogram meter;

        private Histogram(final String name, final Long[] buckets) {
            this.name = name;
            this.bucketBoundaries = Arrays.asList(buckets);
        }

        private boolean initOk() {
            if (null == meter) {
                if (null == otelMeter) {
                    return false;
                }
                // Boundaries are advice to the SDK: with 10, 100 the buckets are up to 10, over 10
                // up to 100, and over 100.
                meter = otelMeter.histogramBuilder(name).ofLongs()
                                 .setExplicitBucketBoundariesAdvice(bucketBoundaries)
                                 .build();
            }
            return true;
        }

        @Override
        public void set(final long value, final String... kvPairs) {
            if (initOk()) {
                meter.record(value, toOtelAttribs(kvPairs));
            }
        }


    }

}
