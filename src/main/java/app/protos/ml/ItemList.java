/*
 * Defines a list message holding Item entries, plus the nested Item message with a label, a tags
 * list, a flag and bitField0. Both classes follow the same pattern: dynamicMethod maps an index
 * through ItemListSwitchMap.mapping to a case that creates an instance or builder, builds a tm
 * descriptor, returns the static default, or lazily creates the parser. Each class registers its
 * own DEFAULT_INSTANCE in tk.zzcjt at class load.
 */
package app.protos.ml;

import b.b.a.b.i.f.el;
import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.qm;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;

public final class ItemList extends tk<ItemList, ItemList.Builder> implements fm {
  public static final ItemList DEFAULT_INSTANCE;
  public static volatile pm<ItemList> parser;
  public el<Item> items;

  public ItemList() {
    // Every new ItemList starts out pointing at the one shared qm.EMPTY_LIST object, so fresh
    // instances share it until items is reassigned.
    this.items = (el) qm.EMPTY_LIST;
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
    switch (ItemListSwitchMap.mapping[methodToInvoke - 1]) {
      case 1:
        return new ItemList();
      case 2:
        return new Builder(null);
      case 3:
        // Next to its string entry, the descriptor array names Item.class, the element type
        // declared for items.
        Object[] objects = new Object[]{
            "",
            Item.class
        };
        return new tm(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        pm<ItemList> parser = ItemList.parser;
        if (parser == null) {
          synchronized (ItemList.class) {
            parser = ItemList.parser;
            // The second null check under the class lock keeps two threads that both saw null from
            // each creating a parser, and the volatile field publishes the finished object.
            if (parser == null) {
              parser = new tk.a_2<>(DEFAULT_INSTANCE);
              ItemList.parser = parser;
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
    DEFAULT_INSTANCE = new ItemList();
    tk.zzcjt.put(ItemList.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends tk.b_2<ItemList, Builder> implements fm {

    public Builder(ItemListSwitchMap map) {
      super(ItemList.DEFAULT_INSTANCE);
    }

  }

  public static final class Item extends tk<Item, Item.Builder> implements fm {
    public static final Item DEFAULT_INSTANCE;
    public static volatile pm<Item> parser;
    public String label;
    public int bitField0;
    public el<String> tags;
    public boolean flag;

    public Item() {
      // label starts non-null, and tags starts at the same qm.EMPTY_LIST object that
      // ItemList.items uses.
      this.label = "";
      this.tags = (el) qm.EMPTY_LIST;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
      // Item reads ItemListSwitchMap.mapping, the same table as the outer class, so changing that
      // table changes both dispatches.
      switch (ItemListSwitchMap.mapping[methodToInvoke - 1]) {
        case 1:
          return new Item();
        case 2:
          return new Builder(null);
        case 3:
          Object[] objects = new Object[]{
              "",
              "",
              "",
              ""
          };
          return new tm(DEFAULT_INSTANCE, "", objects);
        case 4:
          return DEFAULT_INSTANCE;
        case 5:
          pm<Item> parser = Item.parser;
          if (parser == null) {
            synchronized (Item.class) {
              parser = Item.parser;
              if (parser == null) {
                parser = new tk.a_2<>(DEFAULT_INSTANCE);
                Item.parser = parser;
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
      DEFAULT_INSTANCE = new Item();
      tk.zzcjt.put(Item.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends tk.b_2<Item, Builder> implements fm {

      /**
       * The argument is ignored, so every builder starts from Item.DEFAULT_INSTANCE.
       */
      public Builder(ItemListSwitchMap map) {
        super(Item.DEFAULT_INSTANCE);
      }

    }

  }

}
