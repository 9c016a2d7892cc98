package unnamed;

/**
 * Told when the target of an action, such as an installed file, changes.
 */
public interface TargetListener {
   /**
    * Implementations read getEventType, where 1 means the target was removed.
    */
   void targetChanged(TargetEvent event);
}
