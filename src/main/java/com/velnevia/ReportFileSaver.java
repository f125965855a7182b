/*
 * Called by ReportExecutionJob after rendering, which keeps the id returned by
 * FileFolderDAO.addFile as the request's output_id.
 */
package com.velnevia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers an output file in the repository: its row, its privileges and its folder on disk. The
 * file lies at [pvtFolder]/category/outputPath/name.format below the vdc folder.
 */
public class ReportFileSaver {

    public static int saveFile(String category, String outputPath, String owner, String name, String format,
            String visibility, List<PrivilegeBean> privileges, String pvtFolder, String dc, String vdc)
            throws IOException {
        // Example: pvtFolder /USERX, outputPath /q1/, name Sales and format pdf give a filePath of
        // /USERX, then the REPORTS category, then /q1/Sales.pdf. A null pvtFolder, as for approval
        // output, adds nothing.
        String folder = (pvtFolder != null ? pvtFolder : "") + AppConfig.getCategory(category) + outputPath;
        // Creates any missing parent folders and does nothing when the folder already exists.
        Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + folder));
        Map<String, Object> file = new HashMap<String, Object>();
        file.put("category", category);
        // The folder entry keeps only outputPath; the full relative path is in filePath.
        file.put("folder", outputPath);
        file.put("name", name);
        file.put("format", format);
        file.put("filePath", folder + name + "." + format);
        file.put("owner", owner);
        file.put("visibility", visibility);
        file.put("archived", 0);
        file.put("created_on", Calendar.getInstance().getTime());
        file.put("last_modified", Calendar.getInstance().getTime());
        return DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).addFile(file, privileges);
    }
}
