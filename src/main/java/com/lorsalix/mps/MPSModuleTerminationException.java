package com.lorsalix.mps;

/**
 * An exception class used to indicate that the module has been terminated.
 * 
 * <P>
 * Note that this class is a {@link RuntimeException} so it can be generically
 * caught without being declared.
 */
public class MPSModuleTerminationException extends RuntimeException {

  /**
   * Fixed so that serialized instances stay compatible when the class is recompiled.
   */
  private static final long   serialVersionUID = -4518256762453679131L;
  public static final String version_string    = "$Id: MPSModuleTerminationException.java,v 1.4 2007/02/08 19:23:22 rroe Exp $";

  /**
   * Constructor of <code>MPSModuleTerminationException</code>.
   */
  public MPSModuleTerminationException() {
    super();
  }
  
  /**
   * Constructor of <code>MPSModuleTerminationException</code>.
   * @param message a message explaining the reason this exception was thrown.
   */
  public MPSModuleTerminationException(String message) {
    super(message);
  }
  
  /**
   * Constructor of <code>MPSModuleTerminationException</code>.
   * @param message a message explaining the reason this exception was thrown.
   * @param cause the reason this exception was thrown.
   */
  public MPSModuleTerminationException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * Constructor of <code>MPSModuleTerminationException</code>.
   * @param cause the reason this exception was thrown.
   */
  public MPSModuleTerminationException(Throwable cause) {
    // As for any RuntimeException, the message defaults to the cause's toString, or null without a
    // cause.
    super(cause);
  }

}
