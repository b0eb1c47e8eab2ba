package callbacks;

/**
 * Marks an activity of this app. Nothing calls through it, so it declares no member.
 */
public interface ActivityCallbacks {
}
