// Does the designer's and IA's part for FileAssociationAction: associates a file extension with
// an existing application in the Windows registry, and prints the status.
// PATH=stubs/bin:$PATH IA_REGISTRY=<folder> java -Dia.platform=Windows -cp target/classes \
//     AssociateFile <extension> <ProgID> <application> [mime type] [type name]

import com.zerog.ia.installer.IAStatus;
import com.zerog.ia.installer.actions.FileAssociationAction;

public class AssociateFile {
    public static void main(String[] args) {
        if (args.length < 3 || args.length > 5) {
            System.err.println("usage: AssociateFile <extension> <ProgID> <application> [mime type] [type name]");
            System.exit(2);
        }
        FileAssociationAction action = new FileAssociationAction();
        action.setUseInstalledFile(false);
        action.setExistingFilePath(args[2]);
        action.setExtension(args[0]);
        action.setProgID(args[1]);
        action.setMimeType(args.length > 3 ? args[3] : "");
        action.setFriendlyTypeName(args.length > 4 ? args[4] : "");
        action.setCreatedBy("AssociateFile");
        action.setTimeStamp(String.valueOf(System.currentTimeMillis()));
        IAStatus status = action.installSelf();
        System.out.println("status " + status.getCode() + (status.getMessage().isEmpty() ? "" : ": " + status.getMessage()));
    }
}
