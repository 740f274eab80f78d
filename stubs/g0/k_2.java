/*
 * Stand-in for the secure-storage plugin's authentication callback (outside code no registry
 * serves): i on success with the authentication result, j on failure.
 */
package g0;

public interface k_2 {
    void i(Object result);

    void j(Exception error);
}
