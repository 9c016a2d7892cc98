package com.adobe.utils;

import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Folder operations of the custom code actions.
 */
public class CopyUtils
{
    /**
     * Deletes a folder tree; does nothing when it is absent.
     */
    public static void deleteDir(String path)
    {
        // Delegates to the recursive walk, which deletes children before their parent.
        delete(new File(path));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        // listFiles returns null for plain files and absent paths. A symbolic link to a folder is
        // removed as a link and never followed, so files outside the tree are left alone.
        if (children != null && !Files.isSymbolicLink(file.toPath()))
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        // Runs after the children, so a folder is already empty here. The result is ignored, so a
        // file that cannot be deleted is skipped without notice.
        file.delete();
    }

    /**
     * Copies a folder tree, logging what fails.
     */
    public static void copyFolder(String from, String to, InstallerProxy ip)
    {
        copy(new File(from), new File(to));
    }

    private static void copy(File from, File to)
    {
        try
        {
            if (from.isDirectory())
            {
                // An existing target folder is merged into rather than replaced; files in it with
                // the same name are overwritten.
                to.mkdirs();
                for (String child : from.list())
                {
                    copy(new File(from, child), new File(to, child));
                }
            }
            else
            {
                // Modification time and other attributes are copied along with the content.
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        catch (IOException e)
        {
            IASys.out.println("Could not copy " + from + " to " + to + ": " + e.getMessage());
        }
    }
}
