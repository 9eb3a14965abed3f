/*
 * Defines a report as a list of sections, each carrying a label, a list of samples, a list of
 * string tags and a version. Each sample holds three long fields named for start, end and duration
 * plus a float weight. All three classes follow one scheme: a static block registers a default
 * instance by class, builders start from that default, and dynamicMethod maps operation codes
 * through the shared ReportSwitchMap table. Each class creates its parser once, lazily, and reuses
 * it. Lists start as the shared empty list.
 */
package app.protos.ml;

import b.b.a.b.i.f.el;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.qm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class Report extends tk<Report, Report.ReportBuilder> implements fm {
    public static final Report defaultInstance;
    public static volatile pm<Report> parser;
    public el<ReportSection> sections;

    static {
        Report report = new Report();
        defaultInstance = report;
        tk.zzcjt.put(Report.class, report);
    }

    public Report() {
        // Sections start on the same static empty list as every other Report, including the
        // default instance.
        this.sections = (el<ReportSection>) (el) qm.EMPTY_LIST;
    }

    /**
     * The argument is ignored; case 2 passes null, and the builder starts from Report's default
     * instance.
     */
    public static final class ReportBuilder extends tk.b_2<Report, ReportBuilder> implements fm {
        public ReportBuilder(ReportSwitchMap c1) {
            super(Report.defaultInstance);
        }
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // Codes below 1 fail on the array index before any case runs, and a mapped value outside 1
        // to 7 throws UnsupportedOperationException.
        switch (ReportSwitchMap.mapping[i - 1]) {
            case 1:
                return new Report();
            case 2:
                return new ReportBuilder(null);
            case 3:
                // ReportSection.class is the only non-string element of this field table.
                return new tm(defaultInstance, "", new Object[]{"", ReportSection.class});
            case 4:
                return defaultInstance;
            case 5:
                pm<Report> pmVar = parser;
                if (pmVar == null) {
                    // Locking on Report.class and re-reading inside the lock means racing callers
                    // all receive the one parser stored in the volatile field.
                    synchronized (Report.class) {
                        pmVar = parser;
                        if (pmVar == null) {
                            tk.a_2 created = new tk.a_2<>(defaultInstance);
                            parser = created;
                            pmVar = created;
                        }
                    }
                }
                return pmVar;
            // Reports keep no initialization state: case 6 always answers 1 and case 7 ignores its
            // argument.
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class ReportSection extends tk<ReportSection, ReportSection.ReportSectionBuilder> implements fm {
        public static final ReportSection defaultInstance;
        public static volatile pm<ReportSection> parser;
        public int bitField;
        public String label = "";
        public el<ReportSample> items;
        public el<String> tags;
        public long version;

        static {
            ReportSection reportSection = new ReportSection();
            defaultInstance = reportSection;
            tk.zzcjt.put(ReportSection.class, reportSection);
        }

        /**
         * Both lists start on the shared empty list, so no list of the section's own is created
         * here.
         */
        public ReportSection() {
            this.tags = (el<String>) (el) qm.EMPTY_LIST;
            this.items = (el<ReportSample>) (el) qm.EMPTY_LIST;
        }

        public static final class ReportSectionBuilder extends tk.b_2<ReportSection, ReportSectionBuilder> implements fm {
            public ReportSectionBuilder(ReportSwitchMap c1) {
                super(ReportSection.defaultInstance);
            }
        }

        @Override
        public final Object dynamicMethod(int i, Object obj, Object obj2) {
            // Uses the same ReportSwitchMap as Report and ReportSample, so one table governs all
            // three classes.
            switch (ReportSwitchMap.mapping[i - 1]) {
                case 1:
                    return new ReportSection();
                case 2:
                    return new ReportSectionBuilder(null);
                case 3:
                    // ReportSample.class is the only non-string element of this table.
                    return new tm(defaultInstance, "", new Object[]{"", "", "", "", ReportSample.class, ""});
                case 4:
                    return defaultInstance;
                case 5:
                    pm<ReportSection> pmVar = parser;
                    if (pmVar == null) {
                        synchronized (ReportSection.class) {
                            pmVar = parser;
                            if (pmVar == null) {
                                tk.a_2 created = new tk.a_2<>(defaultInstance);
                                parser = created;
                                pmVar = created;
                            }
                        }
                    }
                    return pmVar;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    public static final class ReportSample extends tk<ReportSample, ReportSample.ReportSampleBuilder> implements fm {
        public static final ReportSample defaultInstance;
        public static volatile pm<ReportSample> parser;
        public int bitField;
        /**
         * All four fields start at zero in new instances and in the default.
         */
        public long duration;
        public long endTime;
        public long startTime;
        public float weight;

        static {
            ReportSample reportSample = new ReportSample();
            defaultInstance = reportSample;
            // Registered under ReportSample.class so class lookups return this default.
            tk.zzcjt.put(ReportSample.class, reportSample);
        }

        public static final class ReportSampleBuilder extends tk.b_2<ReportSample, ReportSampleBuilder> implements fm {
            public ReportSampleBuilder(ReportSwitchMap c1) {
                super(ReportSample.defaultInstance);
            }
        }

        @Override
        public final Object dynamicMethod(int i, Object obj, Object obj2) {
            // Same mapping table as the enclosing Report, so a code resolves identically for all
            // three classes.
            switch (ReportSwitchMap.mapping[i - 1]) {
                case 1:
                    return new ReportSample();
                case 2:
                    return new ReportSampleBuilder(null);
                case 3:
                    // Unlike the section table, this one has no class element.
                    return new tm(defaultInstance, "", new Object[]{"", "", "", "", ""});
                case 4:
                    return defaultInstance;
                case 5:
                    pm<ReportSample> pmVar = parser;
                    if (pmVar == null) {
                        synchronized (ReportSample.class) {
                            pmVar = parser;
                            if (pmVar == null) {
                                tk.a_2 created = new tk.a_2<>(defaultInstance);
                                parser = created;
                                pmVar = created;
                            }
                        }
                    }
                    return pmVar;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }
}
