// Stand-in for Firebase's remote config value: the string and its source (0 static, 1 default, 2 remote).
package b.b.b.q.m;

public final class o {
    public final String a;
    public final int b;

    public o(String value, int source) {
        a = value;
        b = source;
    }
}
