package unnamed;

import java.io.IOException;
import java.security.SignatureException;

/**
 * Signs the executable of an app bundle.
 */
public abstract class CodeSigner {
   /**
    * Both fields are set through the setters before sign is called; otherwise they stay null.
    */
   protected String identifier;
   protected String executableName;

   public void setIdentifier(String identifier) {
      this.identifier = identifier;
   }

   public void setExecutableName(String executableName) {
      this.executableName = executableName;
   }

   /**
    * Signs the executable in the given Contents/MacOS folder.
    */
   public abstract void sign(String macOsPath) throws SignatureException, IOException;
}
