package valvovo;

import javafx.beans.property.SimpleStringProperty;

/**
 * This class represents a two-element tuple, each element being of String type: an anchor and an element
 *
 */
public final class TaskPair {

   /**
    * Both elements start as "" so getters never return null for a blank pair.
    */
   private final SimpleStringProperty first = new SimpleStringProperty(""), second = new SimpleStringProperty("");

   /** Constructor for a blank anchor/element pair */
   public TaskPair () {
      this("", "");
   }

    /** Constructor for pair with an anchor and an element */
    public TaskPair (String anchor, String element) {
       // The anchor is set only here; there is no setter for it.
       first.set(anchor);
       setSecond(element);
   }

    /** Return the anchor of the current TaskPair 
     * @return String */
    public final String getFirst() { return first.get(); }
   
    /** Set the element of the current TaskPair 
     * @param value the Element */
    public final void setSecond(String value) { second.set(value); }

    /** Return the element of the current TaskPair 
     * @return String */
    public final String getSecond() { return second.get(); }
}
