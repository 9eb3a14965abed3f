/*
 * Fills, once on first use of the class, a table as long as the array from tk.g_2.a(): indices 0
 * to 6 map to 6, 7, 3, 1, 2, 4 and 5.
 */
package app.protos.ml;

import b.b.a.b.i.f.tk;

public final class ItemListSwitchMap {
  /**
   * Unassigned entries stay 0.
   */
  public static final int[] mapping = new int[tk.g_2.a().length];

  static {
    try {
      mapping[3] = 1;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      mapping[4] = 2;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      mapping[2] = 3;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      mapping[5] = 4;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      mapping[6] = 5;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      mapping[0] = 6;
    } catch (NoSuchFieldError ignored) {
    }

    try {
      mapping[1] = 7;
    } catch (NoSuchFieldError ignored) {
    }

  }

}
