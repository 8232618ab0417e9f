package com.lorsalix.mps;

/** Signal sent by the Controler when all modules have
    been terminated, and the controler is about
    to unload the Controler thread.  The Source
    field is the Controler (module). 
*/

public class MPSSignal_Finished
       extends MPSSignal
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSSignal_Finished.java,v 1.6 2007/02/08 19:23:22 rroe Exp $";

  public static final String TerminatedWhatString =
  "terminated";

///////////////////////////////////////////
// constructor
///////////////////////////////////////////

  public MPSSignal_Finished(Object source)
  {
    // The fixed what lets receivers test isWhat(TerminatedWhatString) rather than check the class.
    super(source, TerminatedWhatString);
  }

} // End class
