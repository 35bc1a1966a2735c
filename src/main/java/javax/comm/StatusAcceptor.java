package javax.comm;

/**
 * Interface for an object to accept status messages.
 */
public interface StatusAcceptor {  
  /**
   * Receives notification that a status message has been generated. 
   *
   * @param message textual description of what status information has occurred.
   */
  public void statusMsg(String message);
}
