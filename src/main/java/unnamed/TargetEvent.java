package unnamed;

/**
 * A change of an action's target; type 1 means the target was removed.
 */
public class TargetEvent {
   private final Object source;
   /**
    * Only type 1, removed, has a stated meaning; the constructor accepts any int.
    */
   private final int eventType;

   public TargetEvent(Object source, int eventType) {
      this.source = source;
      this.eventType = eventType;
   }

   public int getEventType() {
      return this.eventType;
   }

   public Object getSource() {
      return this.source;
   }
}
