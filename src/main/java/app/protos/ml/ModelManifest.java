/*
 * Defines a large message of twenty-one typed fields plus bitField0, built on tk.c_2, and a
 * parseFrom that turns a byte array into a finished instance. parseFrom obtains a message from
 * dynamicMethod, merges the bytes into it through the schema rm.INSTANCE returns, makes it
 * immutable and then checks isInitialized. Decoding failures surface as zzxc, thrown unchecked
 * through rethrow. Cases 6 and 7 of dynamicMethod read and write the memoized initialization byte.
 */
package app.protos.ml;

import b.b.a.b.i.f.a6;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.g6;
import b.b.a.b.i.f.i7;
import b.b.a.b.i.f.ik;
import b.b.a.b.i.f.ka;
import b.b.a.b.i.f.oi;
import b.b.a.b.i.f.oj;
import b.b.a.b.i.f.pa;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.q3;
import b.b.a.b.i.f.rm;
import b.b.a.b.i.f.s8;
import b.b.a.b.i.f.s9;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;
import b.b.a.b.i.f.uh;
import b.b.a.b.i.f.wa;
import b.b.a.b.i.f.wm;
import b.b.a.b.i.f.y6;
import b.b.a.b.i.f.z2;
import b.b.a.b.i.f.z9;

import com.google.android.gms.internal.firebase_ml.zzxc;
import com.google.android.gms.internal.firebase_ml.zzzp;

import java.io.IOException;

public final class ModelManifest extends tk.c_2<ModelManifest, ModelManifest.Builder> implements fm {
  public static final ModelManifest DEFAULT_INSTANCE;
  public static volatile pm<ModelManifest> parser;
  public g6 schema;
  public long timestamp;
  public uh signature;
  public i7 outputs;
  public b.b.a.b.i.f.m1 weights;
  public int version;
  public b.b.a.b.i.f.r1 metadata;
  public int bitField0;
  public z9 target;
  public boolean isQuantized;
  public wa notes;
  public ka inputs;
  public a6 stats;
  public s9 extras;
  public b.b.a.b.i.f.d2 calibration;
  public ManifestLimits limits;
  public s8 source;
  public pa runtime;
  public oi options;
  public q3 features;
  public ManifestHeader header;
  public z2 labels;

  public ModelManifest() {
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // T is erased, so the cast does nothing and the original throwable leaves unchanged; the
    // RuntimeException return type lets callers write throw rethrow(t).
    throw (T) t;
  }

  public static ModelManifest parseFrom(byte[] data, ik extensionRegistry) {
    try {
      tk defaultInstance = ModelManifest.DEFAULT_INSTANCE;
      // A null data array fails here with NullPointerException, which the outer catch passes on
      // unchanged.
      int length = data.length;
      // Index 4 is passed straight to dynamicMethod, so the case that supplies the message depends
      // on ModelManifestSwitchMap.mapping[3].
      tk message = (tk) defaultInstance.dynamicMethod(4, null, null);
      try {
        wm messageSchema = rm.INSTANCE.schemaFor(message);
        messageSchema.mergeFrom(message, data, 0, length, new oj(extensionRegistry));
        messageSchema.makeImmutable(message);
        // A nonzero memoizedHashCode after makeImmutable aborts the parse with a plain
        // RuntimeException, which is not converted to zzxc.
        if (message.memoizedHashCode != 0) {
          throw new RuntimeException();
        }
      } catch (IOException e) {
        // An IOException whose cause is already a zzxc is rethrown as that cause; any other
        // becomes a new zzxc that carries only the message.
        if (e.getCause() instanceof zzxc) {
          throw (zzxc) e.getCause();
        }
        throw new zzxc(e.getMessage());
      } catch (IndexOutOfBoundsException e) {
        throw zzxc.truncatedMessage();
      }
      // If isInitialized returns false, the merged message is discarded and a zzxc built from a
      // new zzzp's message is thrown instead.
      if (!message.isInitialized()) {
        RuntimeException e = new zzzp();
        throw new zzxc(e.getMessage());
      }
      return (ModelManifest) message;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    switch (ModelManifestSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new ModelManifest();
      case 2:
        return new Builder(null);
      case 3:
        // Unlike the other entries, the eighth is the object returned by y6.internalGetVerifier(),
        // not a string.
        Object[] objects = new Object[]{
            "", "", "", "", "", "", "", y6.internalGetVerifier(), "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<ModelManifest> parser = ModelManifest.parser;
        if (parser == null) {
          synchronized (ModelManifest.class) {
            parser = ModelManifest.parser;
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              ModelManifest.parser = parser;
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
    DEFAULT_INSTANCE = new ModelManifest();
    tk.zzcjt.put(ModelManifest.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends tk.d_2<ModelManifest, Builder> implements fm {

    public Builder(ModelManifestSwitchMap map) {
      super(ModelManifest.DEFAULT_INSTANCE);
    }

  }

}
