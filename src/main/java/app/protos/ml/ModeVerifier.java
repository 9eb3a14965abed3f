/*
 * Accepts an int exactly when RunConfig.Mode.forNumber returns a constant, that is, 0 to 3.
 */
package app.protos.ml;

import b.b.a.b.i.f.yk;

public final class ModeVerifier implements yk {
  public static final yk INSTANCE = new ModeVerifier();

  @Override
  public final boolean isInRange(int number) {
    return RunConfig.Mode.forNumber(number) != null;
  }

}
