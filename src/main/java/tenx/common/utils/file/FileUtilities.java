package tenx.common.utils.file;

import java.io.File;
import java.io.IOException;

public class FileUtilities
{
	private FileUtilities()
	{

	}

	/**
	 * The folder part of a path, or null when it has none.
	 */
	public static String getParent(String path)
	{
		return new File(path).getParent();
	}

	public static String getFilename(String path)
	{
		return new File(path).getName();
	}

	/**
	 * Creates parentFolder and its missing parents, then the empty file fileName in it unless
	 * fileName is null.
	 */
	public static File createNewFile(String parentFolder, String fileName) throws IOException
	{
		File folder = new File(parentFolder == null ? "." : parentFolder);
		if (!folder.isDirectory() && !folder.mkdirs())
		{
			throw new IOException("Could not create folder " + folder);
		}
		if (fileName == null)
		{
			return folder;
		}
		File file = new File(folder, fileName);
		file.createNewFile();
		return file;
	}
}
