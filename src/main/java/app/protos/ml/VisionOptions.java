/*
 * Defines an options message with float, boolean, int and message-typed fields, tracked by
 * bitField0, plus static setters for three of the message fields. Each setter rejects a null
 * message or value before changing anything, then stores the value and sets one presence bit in
 * bitField0. dynamicMethod and class-load registration follow the same pattern as the other
 * messages, with a memoized initialization byte.
 */
package app.protos.ml;

import b.b.a.b.i.f.da;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.g9;
import b.b.a.b.i.f.i5;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.r2;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class VisionOptions extends tk<VisionOptions, VisionOptions.Builder> implements fm {
  public static final VisionOptions DEFAULT_INSTANCE;
  public static volatile pm<VisionOptions> parser;
  public float scale;
  public int bitField0;
  public float threshold;
  public boolean useCache;
  public g9 ruleset;
  public i5 options;
  public da model;
  public boolean verbose;
  public r2 config;
  public boolean trackObjects;
  public boolean useGpu;
  /**
   * maxResults starts at -1 instead of the Java default of 0.
   */
  public int maxResults = -1;
  public boolean enabled;
  public int priority;

  public VisionOptions() {
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    switch (VisionOptionsSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new VisionOptions();
      case 2:
        return new Builder(null);
      case 3:
        Object[] objects = new Object[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<VisionOptions> parser = VisionOptions.parser;
        if (parser == null) {
          synchronized (VisionOptions.class) {
            parser = VisionOptions.parser;
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              VisionOptions.parser = parser;
            }
          }
        }
        return parser;
      case 6:
        return memoizedIsInitialized;
      case 7:
        memoizedIsInitialized = arg0 == null ? (byte) 0 : 1;
        return null;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public byte memoizedIsInitialized = 2;

  static {
    DEFAULT_INSTANCE = new VisionOptions();
    tk.zzcjt.put(VisionOptions.class, DEFAULT_INSTANCE);
  }

  public static void setConfig(VisionOptions msg, r2 value) {
    if (msg == null) {
      // throw null raises NullPointerException, so a null msg fails before value is examined.
      throw null;
    } else {
      // getClass() is called only so that a null value throws NullPointerException before msg is
      // modified.
      value.getClass();
      msg.config = value;
      // Bit 1 marks config, setModel uses 4 and setRuleset uses 16, so setting config and then
      // model on a fresh message leaves bitField0 at 5.
      msg.bitField0 |= 1;
    }
  }

  public static void setRuleset(VisionOptions msg, g9 value) {
    if (msg == null) {
      throw null;
    } else {
      value.getClass();
      msg.ruleset = value;
      msg.bitField0 |= 16;
    }
  }

  public static void setModel(VisionOptions msg, da value) {
    if (msg == null) {
      throw null;
    } else {
      value.getClass();
      msg.model = value;
      msg.bitField0 |= 4;
    }
  }

  public static final class Builder extends tk.b_2<VisionOptions, Builder> implements fm {

    public Builder() {
      super(VisionOptions.DEFAULT_INSTANCE);
    }

    /**
     * Both constructors do the same thing; the argument is ignored.
     */
    public Builder(VisionOptionsSwitchMap map) {
      super(VisionOptions.DEFAULT_INSTANCE);
    }

  }

}
