/*
 * Defines a message with a name, three string lists (tags, aliases and labels), an am info field,
 * a dc detail field and bitField0. Its dynamicMethod dispatches through
 * ModelInfoSwitchMap.mapping, with fixed answers for cases 6 and 7. The default instance is
 * registered in tk.zzcjt at class load.
 */
package app.protos.ml;

import b.b.a.b.i.f.am;
import b.b.a.b.i.f.dc;
import b.b.a.b.i.f.el;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.qm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class ModelInfo extends tk<ModelInfo, ModelInfo.Builder> implements fm {
  public static final ModelInfo DEFAULT_INSTANCE;
  public static volatile pm<ModelInfo> parser;
  public int bitField0;
  public el<String> labels;
  public am info;
  public String name;
  public dc detail;
  public el<String> tags;
  public el<String> aliases;

  public ModelInfo() {
    this.name = "";
    // All three lists begin as the one qm.EMPTY_LIST object, read once into a local and assigned
    // to each, so a new instance allocates no lists; info and detail stay null.
    qm el = qm.EMPTY_LIST;
    this.tags = el;
    this.aliases = el;
    this.labels = el;
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    switch (ModelInfoSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new ModelInfo();
      case 2:
        return new Builder(null);
      case 3:
        Object[] objects = new Object[]{
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<ModelInfo> parser = ModelInfo.parser;
        if (parser == null) {
          synchronized (ModelInfo.class) {
            parser = ModelInfo.parser;
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              ModelInfo.parser = parser;
            }
          }
        }
        return parser;
      case 6:
        // Case 6 always reports 1 and case 7 stores nothing, because this class keeps no memoized
        // initialization byte.
        return (byte) 1;
      case 7:
        return null;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    DEFAULT_INSTANCE = new ModelInfo();
    tk.zzcjt.put(ModelInfo.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends tk.b_2<ModelInfo, Builder> implements fm {

    public Builder(ModelInfoSwitchMap map) {
      super(ModelInfo.DEFAULT_INSTANCE);
    }

  }

}
