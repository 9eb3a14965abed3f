/*
 * Defines a message with an enum-backed mode, an int count and bitField0, together with the Mode
 * enum, whose four constants carry the numbers 0 to 3. The descriptor array includes
 * Mode.internalValueMap(), which is the ModeVerifier singleton and accepts only the numbers
 * Mode.forNumber recognizes. Default instance and parser handling match the other messages here.
 */
package app.protos.ml;

import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;
import b.b.a.b.i.f.wk;
import b.b.a.b.i.f.yk;

public final class RunConfig extends tk<RunConfig, RunConfig.Builder> implements fm {
  public static final RunConfig DEFAULT_INSTANCE;
  public static volatile pm<RunConfig> parser;
  public int bitField0;
  public int mode;
  public int count;

  public RunConfig() {
    // The default mode is 2, which forNumber maps to LOWEST_LATENCY, not to DEFAULT (0).
    this.mode = 2;
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    switch (RunConfigSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new RunConfig();
      case 2:
        return new Builder(null);
      case 3:
        Object[] objects = new Object[]{
            "",
            "",
            Mode.internalValueMap(),
            ""
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<RunConfig> parser = RunConfig.parser;
        if (parser == null) {
          synchronized (RunConfig.class) {
            parser = RunConfig.parser;
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              RunConfig.parser = parser;
            }
          }
        }
        return parser;
      case 6:
        return (byte) 1;
      case 7:
        return null;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public enum Mode implements wk {
    DEFAULT(0),
    LOWEST_ENERGY(1),
    LOWEST_LATENCY(2),
    DEBUG_CPU_ONLY(3);

    public final int value;

    Mode(int value) {
      this.value = value;
    }

    /**
     * Any number outside 0 to 3, such as 4 or -1, yields null rather than an exception, and
     * ModeVerifier turns that null into false.
     */
    public static Mode forNumber(int value) {
      switch (value) {
        case 0:
          return DEFAULT;
        case 1:
          return LOWEST_ENERGY;
        case 2:
          return LOWEST_LATENCY;
        case 3:
          return DEBUG_CPU_ONLY;
        default:
          return null;
      }
    }

    public static yk internalValueMap() {
      return ModeVerifier.INSTANCE;
    }

    @Override
    public final int getNumber() {
      return value;
    }

    @Override
    public final String toString() {
      // The text shows the class name, the identity hash in hex, the number and the constant name,
      // for example number=2 name=LOWEST_LATENCY for the default mode.
      return "<" + RunConfig.Mode.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " number="
          + value + " name=" + name() + ">";
    }
  }

  static {
    DEFAULT_INSTANCE = new RunConfig();
    tk.zzcjt.put(RunConfig.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends tk.b_2<RunConfig, Builder> implements fm {

    public Builder(RunConfigSwitchMap map) {
      super(RunConfig.DEFAULT_INSTANCE);
    }

  }

}
