/*
 * Describes one downloadable resource by name, id, version and checksum, together with its
 * completion state and a local file.
 */
package com.lorlabex.giftstore.model;

import java.io.File;

public class ResourceVersion {

    public File localFile;
    public String md5;
    public String name;
    public String id;
    public String version;
    public boolean complete;

    /**
     * Builds the path from name inside the given directory, independent of localFile.
     */
    public File resolveFile(File zipDir){
        return new File(zipDir, this.name);
    }

    @Override
    public String toString() {
        return "ResourceVersion{" +
                "version='" + version + '\'' +
                ", name='" + name + '\'' +
                ", md5='" + md5 + '\'' +
                ", id='" + id + '\'' +
                ", localFile=" + localFile +
                ", isComplete=" + complete +
                '}';
    }
}
