package lib.camera.protocol.model.file;

/**
 * A file or folder on a camera's storage that is browsed as a file tree (an OTG camera's card).
 */
public interface VirtualFile {

    boolean isDirectory();

    String getName();

    boolean hasNoDate();

    long getLastModified();

    long getLength();
}
