/*
 * Defines a record holding a growable list of entries, with Entry as a nested record of a name and
 * a long value. The static helpers addEntry and setName are the only methods here that change a
 * record. addEntry swaps in a mutable list when the current one is not modifiable, and setName
 * records a presence bit before storing the name. Each class registers a default instance by class
 * and answers operation codes through dynamicMethod, and both route their codes through the same
 * PayloadSwitchMap table.
 */
package app.protos.ml;

import b.b.a.b.i.f.el;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.qm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class Payload extends tk<Payload, Payload.PayloadBuilder> implements fm {
    public static final Payload defaultInstance;
    public static volatile pm<Payload> parser;
    public el<Entry> entries;

    static {
        Payload payload = new Payload();
        defaultInstance = payload;
        tk.zzcjt.put(Payload.class, payload);
    }

    public Payload() {
        // Every new Payload, including the default, points at the same static empty list, so
        // nothing may add to it directly; addEntry checks modifiability first.
        this.entries = (el<Entry>) (el) qm.EMPTY_LIST;
    }

    public static void addEntry(Payload payload, Entry entry) {
        if (payload == null) {
            throw new NullPointerException();
        }
        // Throws NullPointerException for a null entry before the list is touched, so a failed
        // call leaves the payload unchanged.
        entry.getClass();
        // Replace the shared immutable list with a mutable copy before adding.
        if (!payload.entries.isModifiable()) {
            payload.entries = tk.mutableCopy(payload.entries);
        }
        payload.entries.add(entry);
    }

    public static final class PayloadBuilder extends tk.b_2<Payload, PayloadBuilder> implements fm {
        public PayloadBuilder() {
            super(Payload.defaultInstance);
        }

        /**
         * Same effect as the no-argument constructor; the argument is ignored, which is why case 2
         * can pass null.
         */
        public PayloadBuilder(PayloadSwitchMap c1) {
            super(Payload.defaultInstance);
        }
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        switch (PayloadSwitchMap.mapping[i - 1]) {
            case 1:
                return new Payload();
            case 2:
                return new PayloadBuilder(null);
            case 3:
                // The field table lists Entry.class as its only non-string element.
                return new tm(defaultInstance, "", new Object[]{"", Entry.class});
            case 4:
                return defaultInstance;
            case 5:
                pm<Payload> pmVar = parser;
                if (pmVar == null) {
                    synchronized (Payload.class) {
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

    public static final class Entry extends tk<Entry, Entry.EntryBuilder> implements fm {
        public static final Entry defaultInstance;
        public static volatile pm<Entry> parser;
        public int bitField;
        public String name = "";
        public long value;

        static {
            Entry entry = new Entry();
            defaultInstance = entry;
            tk.zzcjt.put(Entry.class, entry);
        }

        public static void setName(Entry entry, String value) {
            if (entry == null) {
                throw new NullPointerException();
            }
            // A null value throws NullPointerException here, before the bit or the name changes.
            value.getClass();
            // OR-ing sets bit 0x1 and keeps any other bits; repeated calls leave it set, so 0x0
            // becomes 0x1 and stays 0x1.
            entry.bitField |= 0x1;
            entry.name = value;
        }

        public Entry() {
        }

        public static final class EntryBuilder extends tk.b_2<Entry, Entry.EntryBuilder> implements fm {
            public EntryBuilder() {
                super(Entry.defaultInstance);
            }

            public EntryBuilder(PayloadSwitchMap c1) {
                super(Entry.defaultInstance);
            }
        }

        @Override
        public final Object dynamicMethod(int i, Object obj, Object obj2) {
            // Entry reuses Payload's mapping table, so both classes read the same code
            // translations, and changing that table affects both.
            switch (PayloadSwitchMap.mapping[i - 1]) {
                case 1:
                    return new Entry();
                case 2:
                    return new EntryBuilder(null);
                case 3:
                    return new tm(defaultInstance, "", new Object[]{"", "", ""});
                case 4:
                    return defaultInstance;
                case 5:
                    pm<Entry> pmVar = parser;
                    if (pmVar == null) {
                        synchronized (Entry.class) {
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
