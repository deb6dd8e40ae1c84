import java.util.Random;

/**
 * Static shared Random.
 */
public interface SharedRandom {
    /**
     * Implicitly static and final; a single Random is shared by everything that implements or
     * references this interface.
     */
    Random random = new Random();
}
