// Stand-in for the Play services task success listener (OnSuccessListener).
package b.b.a.b.n;

public interface d_2<TResult> {
    void a(TResult result);
}
