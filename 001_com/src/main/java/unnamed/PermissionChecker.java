package unnamed;

import com.zerog.util.ZGUtil;

/**
 * Whether the user running the installer holds a permission. The permission that actions
 * require (Action.REQUIRED_PERMISSION) is administrator rights.
 */
public class PermissionChecker {
   public static boolean hasPermission(String permission) {
      if (ZGUtil.WIN32) {
         String groups = RegistryAccess.execute("whoami", "/groups");
         return groups != null && groups.contains("S-1-5-32-544");
      }
      String userId = RegistryAccess.execute("id", "-u");
      return userId != null && userId.trim().equals("0");
   }
}
