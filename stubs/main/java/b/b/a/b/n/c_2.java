// Stand-in for the Play services task failure listener (OnFailureListener).
package b.b.a.b.n;

public interface c_2 {
    void a(Exception e);
}
