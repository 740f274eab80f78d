/*
 * Stand-in for the outside type whose instance TaskCallback's continuation constructor takes and
 * does not keep.
 */
package g1;

public class b_2 {
}
