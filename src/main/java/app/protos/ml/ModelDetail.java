/*
 * Defines a message with a payload object, a kind int, a values list of v1 entries and bitField0.
 * Unlike the simpler messages here, it keeps a memoized initialization byte. dynamicMethod routes
 * through ModelDetailSwitchMap.mapping, and the default instance is created and registered in
 * tk.zzcjt at class load.
 */
package app.protos.ml;

import b.b.a.b.i.f.el;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.qm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class ModelDetail extends tk<ModelDetail, ModelDetail.Builder> implements fm {
  public static final ModelDetail DEFAULT_INSTANCE;
  public static volatile pm<ModelDetail> parser;
  public Object payload;
  public int bitField0;
  public el<b.b.a.b.i.f.v1> values;
  public int kind;
  public byte memoizedIsInitialized;

  public ModelDetail() {
    this.kind = 0;
    // Case 7 never writes 2, so this starting value marks that no result has been stored yet; case
    // 6 returns whatever is held.
    this.memoizedIsInitialized = 2;
    this.values = (el) qm.EMPTY_LIST;
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    switch (ModelDetailSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new ModelDetail();
      case 2:
        return new Builder(null);
      case 3:
        Object[] objects = new Object[]{
            "",
            "",
            "",
            "",
            b.b.a.b.i.f.v1.class
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<ModelDetail> parser = ModelDetail.parser;
        if (parser == null) {
          synchronized (ModelDetail.class) {
            parser = ModelDetail.parser;
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              ModelDetail.parser = parser;
            }
          }
        }
        return parser;
      case 6:
        return memoizedIsInitialized;
      case 7:
        // A null arg0 stores 0 and any other value stores 1. For example, passing a non-null
        // object makes a later case 6 return 1 instead of the starting 2.
        memoizedIsInitialized = arg0 == null ? (byte) 0 : 1;
        return null;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    DEFAULT_INSTANCE = new ModelDetail();
    tk.zzcjt.put(ModelDetail.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends tk.b_2<ModelDetail, Builder> implements fm {

    public Builder(ModelDetailSwitchMap map) {
      super(ModelDetail.DEFAULT_INSTANCE);
    }

  }

}
