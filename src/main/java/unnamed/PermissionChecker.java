package unnamed;

import com.zerog.util.ZGUtil;

import java.util.regex.Pattern;

/**
 * Whether the user running the installer holds a permission. The permission that actions
 * require (Action.REQUIRED_PERMISSION) is administrator rights.
 */
public class PermissionChecker {
   /**
    * The argument is not consulted: Windows checks the Administrators group, other systems for
    * user id 0.
    */
   public static boolean hasPermission(String permission) {
      if (ZGUtil.WIN32) {
         String groups = RegistryAccess.execute("whoami", "/groups");
         // an Administrators group marked deny-only (no elevation under user account control) gives no rights
         return groups != null && Pattern.compile("S-1-5-32-544(?![^\\r\\n]*deny only)").matcher(groups).find();
      }
      String userId = RegistryAccess.execute("id", "-u");
      return userId != null && userId.trim().equals("0");
   }
}
