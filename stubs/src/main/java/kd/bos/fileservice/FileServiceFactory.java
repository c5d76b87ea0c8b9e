// Stand-in for the host platform's file service factory: one local folder, named by the setting hbss.files.
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(System.getProperty("hbss.files", "target/files")).toAbsolutePath().normalize());
    }
}
