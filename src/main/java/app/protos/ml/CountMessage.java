/*
 * Defines a message with two int fields, size and bitField0, whose generic operations all go
 * through dynamicMethod: the caller's index minus one selects an entry of
 * CountMessageSwitchMap.mapping, and that entry picks the case. The static block builds
 * DEFAULT_INSTANCE at class load and stores it in tk.zzcjt keyed by CountMessage.class. Builder
 * always starts from that default, and the parser is created at most once per class.
 */
package app.protos.ml;

import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class CountMessage extends tk<CountMessage, CountMessage.Builder> implements fm {
  public static final CountMessage DEFAULT_INSTANCE;
  public static volatile pm<CountMessage> parser;
  public int bitField0;
  public int size;

  public CountMessage() {
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    // An index of 0, or one larger than the mapping array's length, throws
    // ArrayIndexOutOfBoundsException before any case is chosen.
    switch (CountMessageSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new CountMessage();
      case 2:
        return new Builder(null);
      case 3:
        Object[] objects = new Object[]{
            "",
            ""
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<CountMessage> parser = CountMessage.parser;
        if (parser == null) {
          synchronized (CountMessage.class) {
            parser = CountMessage.parser;
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              CountMessage.parser = parser;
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

  static {
    DEFAULT_INSTANCE = new CountMessage();
    tk.zzcjt.put(CountMessage.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends tk.b_2<CountMessage, Builder> implements fm {

    public Builder(CountMessageSwitchMap map) {
      super(CountMessage.DEFAULT_INSTANCE);
    }

  }

}
