// Stand-in for the host platform: only what the module calls.
package kd.bos.dataentity;

public class Tuple<A, B> {
    public A item1;
    public B item2;

    private Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A a, B b) {
        return new Tuple<>(a, b);
    }
}
