package a;

/**
 * A screen's controller that is handed the container showing it.
 */
public interface ScreenAware {

    void setScreenParent(ScreenController screenParent);
}
