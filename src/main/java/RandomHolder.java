import java.util.Random;

/**
 * Shared Random source.
 */
public interface RandomHolder {
    /**
     * Fields in an interface are implicitly static and final, so there is a single shared
     * instance.
     */
    Random random = new Random();
}
