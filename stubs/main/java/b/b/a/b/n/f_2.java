// Stand-in for the Play services Task (the pending result of an ML Kit detection). Its one implementation is a0.
package b.b.a.b.n;

public abstract class f_2<TResult> {
}
