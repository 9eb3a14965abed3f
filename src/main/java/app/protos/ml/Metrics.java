/*
 * Defines a small record holding a count and a ratio, following the same scheme as the other
 * records: a default instance registered by class, builders that start from it and a parser
 * created once on demand.
 */
package app.protos.ml;

import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class Metrics extends tk<Metrics, Metrics.MetricsBuilder> implements fm {
    public static final Metrics defaultInstance;
    public static volatile pm<Metrics> parser;
    public int bitField;
    public long count;
    /**
     * Starts at 0.5f rather than the float default, so a fresh instance and the registered default
     * both carry 0.5f.
     */
    public float ratio = 0.5f;

    static {
        // Registering under Metrics.class lets lookups by class find the same object that builders
        // start from.
        Metrics metrics = new Metrics();
        defaultInstance = metrics;
        tk.zzcjt.put(Metrics.class, metrics);
    }

    public static final class MetricsBuilder extends tk.b_2<Metrics, MetricsBuilder> implements fm {
        public MetricsBuilder(MetricsSwitchMap c1) {
            super(Metrics.defaultInstance);
        }
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        switch (MetricsSwitchMap.mapping[i - 1]) {
            case 1:
                return new Metrics();
            case 2:
                return new MetricsBuilder(null);
            case 3:
                return new tm(defaultInstance, "", new Object[]{"", "", ""});
            case 4:
                return defaultInstance;
            case 5:
                pm<Metrics> pmVar = parser;
                if (pmVar == null) {
                    synchronized (Metrics.class) {
                        pmVar = parser;
                        if (pmVar == null) {
                            tk.a_2 created = new tk.a_2<>(defaultInstance);
                            parser = created;
                            pmVar = created;
                        }
                    }
                }
                return pmVar;
            // Unlike DeviceInfo, this record keeps no flag: case 6 always answers 1 and case 7
            // changes nothing.
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
